// Stand-in for the gateway host's HTTP-proxy endpoint: its per-endpoint configuration.
package io.gravitee.plugin.endpoint.http.proxy.configuration;

import lombok.Data;

@Data
public class HttpProxyEndpointConnectorConfiguration {

    private String target;
}
