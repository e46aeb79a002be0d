/*
 * Carries the settings of an HTTP tools endpoint connector: the target, a group name, a tools
 * specification and upstream authentication. Lombok generates the accessors, both constructors and
 * a builder.
 */
package com.mineza.endpoint.tools_http.configuration;

import com.mineza.endpoint.tools_mcp.configuration.UpstreamAuthConfig;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorConfiguration;
import io.gravitee.secrets.api.annotation.Secret;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ToolsHttpEndpointConnectorConfiguration implements EndpointConnectorConfiguration {

    public static final String ATTRIBUTE_PREFIX = "gravitee.attributes.endpoint.toolshttp";

    @Secret
    private String target;
    private String groupName;
    private ToolsHttpSpecificationConfig specification;
    private UpstreamAuthConfig upstreamAuth;
}
