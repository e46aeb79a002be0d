// Stand-in for the gateway host's HTTP-proxy endpoint: TLS settings of the upstream calls.
package io.gravitee.plugin.endpoint.http.proxy.configuration;

import lombok.Data;

@Data
public class SslOptions {

    private boolean trustAll;
    private boolean hostnameVerifier = true;
}
