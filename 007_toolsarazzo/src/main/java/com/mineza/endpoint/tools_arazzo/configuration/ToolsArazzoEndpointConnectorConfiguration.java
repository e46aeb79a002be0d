package com.mineza.endpoint.tools_arazzo.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The Tools Arazzo endpoint: an Arazzo document (JSON or YAML) and the sources it describes, the
 * MCP tools that run its workflows, and how each backend call authenticates.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolsArazzoEndpointConnectorConfiguration implements EndpointConnectorConfiguration {

    private String groupName;
    private String arazzoDocument;

    @Builder.Default
    private List<ArazzoSourceConfig> sources = new ArrayList<>();

    @Builder.Default
    private List<ArazzoToolConfig> tools = new ArrayList<>();

    private ToolsArazzoSpecificationConfig specification;

    @Builder.Default
    private List<StepAuthConfig> stepAuth = new ArrayList<>();

    private boolean includeStepDetails;
}
