/*
 * Shared MCP proxy endpoint settings, which inherit every field and behaviour of the HTTP proxy
 * shared configuration unchanged.
 */
package com.mineza.endpoint.mcp_proxy.configuration;

import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorSharedConfiguration;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class MCPProxyEndpointConnectorSharedConfiguration extends HttpProxyEndpointConnectorSharedConfiguration {

}
