// Stand-in for the gateway host's plugin mappers: endpoint TLS settings onto Vert.x TLS options.
package io.gravitee.plugin.mappers;

import io.gravitee.plugin.endpoint.http.proxy.configuration.SslOptions;
import io.vertx.core.net.ClientSSLOptions;

public final class SslOptionsMapper {

    public static final SslOptionsMapper INSTANCE = new SslOptionsMapper();

    public ClientSSLOptions map(SslOptions options) {
        return options == null
            ? null
            : new ClientSSLOptions().setTrustAll(options.isTrustAll()).setHostnameVerificationAlgorithm(options.isHostnameVerifier() ? "HTTPS" : "");
    }
}
