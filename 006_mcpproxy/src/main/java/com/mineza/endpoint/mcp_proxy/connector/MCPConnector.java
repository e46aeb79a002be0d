/*
 * Reuses the HTTP proxy connector for MCP traffic by turning a bare target URL into its
 * per-endpoint configuration, and passes the shared settings and the client factory straight
 * through.
 */
package com.mineza.endpoint.mcp_proxy.connector;

import com.mineza.endpoint.mcp_proxy.configuration.MCPProxyEndpointConnectorSharedConfiguration;

import io.gravitee.plugin.endpoint.http.proxy.client.HttpClientFactory;
import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorConfiguration;
import io.gravitee.plugin.endpoint.http.proxy.connector.HttpConnector;

public class MCPConnector extends HttpConnector {

    public MCPConnector(String target, MCPProxyEndpointConnectorSharedConfiguration sharedConfiguration, HttpClientFactory httpClientFactory) {
        // The configuration is built in a static helper because Java allows no instance code to
        // run before the super call.
        super(buildHttpProxyEndpointConnectorConfiguration(target), sharedConfiguration, httpClientFactory);
    }

    /**
     * Only the target is set; every other field keeps its default.
     */
    private static HttpProxyEndpointConnectorConfiguration buildHttpProxyEndpointConnectorConfiguration(String target) {
        HttpProxyEndpointConnectorConfiguration httpProxyEndpointConnectorConfiguration = new HttpProxyEndpointConnectorConfiguration();
        httpProxyEndpointConnectorConfiguration.setTarget(target);

        return httpProxyEndpointConnectorConfiguration;
    }

}
