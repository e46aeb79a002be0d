// Stand-in for the gateway host's plugin mappers: the endpoint's HTTP proxy onto Vert.x proxy options.
package io.gravitee.plugin.mappers;

import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyOptions;
import io.vertx.core.net.ProxyOptions;

public final class HttpProxyOptionsMapper {

    public static final HttpProxyOptionsMapper INSTANCE = new HttpProxyOptionsMapper();

    public ProxyOptions map(HttpProxyOptions options) {
        return options == null || !options.isEnabled() ? null : new ProxyOptions().setHost(options.getHost()).setPort(options.getPort());
    }
}
