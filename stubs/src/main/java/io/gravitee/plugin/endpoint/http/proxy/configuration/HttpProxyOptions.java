// Stand-in for the gateway host's HTTP-proxy endpoint: the HTTP proxy the upstream calls go through.
package io.gravitee.plugin.endpoint.http.proxy.configuration;

import lombok.Data;

@Data
public class HttpProxyOptions {

    private boolean enabled;
    private String host;
    private int port;
}
