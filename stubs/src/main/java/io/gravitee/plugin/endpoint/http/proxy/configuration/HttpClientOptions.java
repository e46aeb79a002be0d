// Stand-in for the gateway host's HTTP-proxy endpoint: HTTP client timeouts, in milliseconds.
package io.gravitee.plugin.endpoint.http.proxy.configuration;

import lombok.Data;

@Data
public class HttpClientOptions {

    private long connectTimeout = 3000;
    private long readTimeout = 10000;
}
