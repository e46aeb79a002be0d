package com.mineza.endpoint.tools_mcp.configuration;

import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorSharedConfiguration;

import lombok.NoArgsConstructor;

/**
 * Inherits everything from HttpProxyEndpointConnectorSharedConfiguration.
 */
@NoArgsConstructor
public class ToolsMcpEndpointConnectorSharedConfiguration extends HttpProxyEndpointConnectorSharedConfiguration {
}
