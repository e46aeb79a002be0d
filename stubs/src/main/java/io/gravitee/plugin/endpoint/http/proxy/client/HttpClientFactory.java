// Stand-in for the gateway host's HTTP-proxy endpoint: builds, once, the Vert.x HTTP client its
// connector calls upstream with.
package io.gravitee.plugin.endpoint.http.proxy.client;

import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorSharedConfiguration;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;

public class HttpClientFactory {

    private final Vertx vertx;
    private HttpClient httpClient;

    public HttpClientFactory(Vertx vertx) {
        this.vertx = vertx;
    }

    /**
     * Of the shared configuration, this stub applies only the connect timeout and ignores the TLS
     * and proxy settings, which the gateway's endpoint client factory applies.
     */
    public synchronized HttpClient getOrBuildHttpClient(HttpProxyEndpointConnectorSharedConfiguration sharedConfiguration) {
        if (httpClient == null) {
            HttpClientOptions options = new HttpClientOptions();
            if (sharedConfiguration != null && sharedConfiguration.getHttpOptions() != null) {
                options.setConnectTimeout((int) sharedConfiguration.getHttpOptions().getConnectTimeout());
            }
            httpClient = vertx.createHttpClient(options);
        }
        return httpClient;
    }

    public synchronized void close() {
        if (httpClient != null) {
            httpClient.close();
            httpClient = null;
        }
    }
}
