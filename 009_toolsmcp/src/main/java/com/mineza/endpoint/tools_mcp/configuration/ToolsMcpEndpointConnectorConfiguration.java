/*
 * Holds one endpoint's settings for the tools MCP connector: its target, a group name, upstream
 * authentication settings and protocol version values, with Lombok generating accessors,
 * constructors and a builder.
 */
package com.mineza.endpoint.tools_mcp.configuration;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorConfiguration;
import io.gravitee.secrets.api.annotation.Secret;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ToolsMcpEndpointConnectorConfiguration implements EndpointConnectorConfiguration {

    /**
     * Endpoint attributes prefix.
     */
    public static final String ATTRIBUTE_PREFIX = "gravitee.attributes.endpoint.toolsmcp";

    @Secret
    private String target;

    private String groupName;

    private UpstreamAuthConfig upstreamAuth;

    private String protocolVersion;
    /**
     * Null unless set, since neither constructor nor builder gives it a default.
     */
    private List<String> supportedProtocolVersions;
}
