// Stand-in for the gateway host's HTTP-proxy endpoint: the configuration its endpoints share.
package io.gravitee.plugin.endpoint.http.proxy.configuration;

import io.gravitee.common.http.HttpHeader;

import java.util.List;

import lombok.Data;

@Data
public class HttpProxyEndpointConnectorSharedConfiguration {

    private HttpClientOptions httpOptions = new HttpClientOptions();

    private SslOptions sslOptions;
    private HttpProxyOptions proxyOptions;

    /** Headers every endpoint of the group sends upstream; values may be templates. */
    private List<HttpHeader> headers;
}
