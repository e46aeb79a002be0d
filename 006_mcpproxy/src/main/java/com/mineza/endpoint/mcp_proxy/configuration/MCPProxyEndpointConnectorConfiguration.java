/*
 * Holds the settings of one MCP proxy endpoint, with Lombok generating accessors, a builder and
 * both constructors; ResponseUtils reads its target to find upstream URLs in response text and
 * rewrite them to gateway URLs.
 */
package com.mineza.endpoint.mcp_proxy.configuration;

import com.mineza.endpoint.tools_mcp.configuration.UpstreamAuthConfig;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorConfiguration;
import io.gravitee.secrets.api.annotation.Secret;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MCPProxyEndpointConnectorConfiguration implements EndpointConnectorConfiguration {
    public static final String ATTRIBUTE_PREFIX = "gravitee.attributes.endpoint.mcpproxy";

    @Secret
    private String target;

    private String groupName;
    private String transport;
    private UpstreamAuthConfig upstreamAuth;
    private SpecificationConfig specification;
}
