// Stand-in for the gateway host's node: builds a Vert.x HTTP client from mapped options.
package io.gravitee.node.vertx.client.http;

import io.gravitee.node.api.configuration.Configuration;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.net.ClientSSLOptions;
import io.vertx.core.net.ProxyOptions;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpClient;

import lombok.Builder;

@Builder
public class VertxHttpClientFactory {

    private final Vertx vertx;
    private final Configuration nodeConfiguration;
    private final String defaultTarget;
    private final HttpClientOptions httpOptions;
    private final ClientSSLOptions sslOptions;
    private final ProxyOptions proxyOptions;

    /**
     * This stub ignores defaultTarget and nodeConfiguration, while the gateway's factory takes the
     * client's default host, port and TLS use from defaultTarget.
     */
    public HttpClient createHttpClient() {
        HttpClientOptions options = httpOptions != null ? new HttpClientOptions(httpOptions) : new HttpClientOptions();
        if (sslOptions != null) {
            options.setTrustAll(sslOptions.isTrustAll()).setVerifyHost(!sslOptions.getHostnameVerificationAlgorithm().isEmpty());
        }
        if (proxyOptions != null) {
            options.setProxyOptions(proxyOptions);
        }
        return vertx.createHttpClient(options);
    }
}
