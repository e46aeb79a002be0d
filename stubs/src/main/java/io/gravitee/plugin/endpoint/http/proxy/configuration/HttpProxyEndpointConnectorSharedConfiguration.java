// Stand-in for the gateway host's HTTP-proxy endpoint: the configuration its endpoints share.
package io.gravitee.plugin.endpoint.http.proxy.configuration;

import lombok.Data;

@Data
public class HttpProxyEndpointConnectorSharedConfiguration {

    private HttpClientOptions httpOptions = new HttpClientOptions();
}
