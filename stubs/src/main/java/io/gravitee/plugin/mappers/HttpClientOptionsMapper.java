// Stand-in for the gateway host's plugin mappers: endpoint HTTP options onto Vert.x client options.
package io.gravitee.plugin.mappers;

import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpClientOptions;

public final class HttpClientOptionsMapper {

    public static final HttpClientOptionsMapper INSTANCE = new HttpClientOptionsMapper();

    public io.vertx.core.http.HttpClientOptions map(HttpClientOptions options) {
        return options == null ? null : new io.vertx.core.http.HttpClientOptions().setConnectTimeout((int) options.getConnectTimeout());
    }
}
