package com.mineza.endpoint.llm_proxy.configuration;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The LLM proxy endpoint: which provider it calls at which URL, the models it serves and how
 * requested names are governed, and its upstream credentials.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LLMProxyEndpointConnectorConfiguration implements EndpointConnectorConfiguration {

    private String target;
    private Provider provider;

    @Builder.Default
    private List<Model> models = new ArrayList<>();

    @Builder.Default
    private ModelGovernance modelGovernance = new ModelGovernance();

    @Builder.Default
    private Authentication authentication = new NoneAuthentication();

    /** The {@code anthropic-version} header sent to Anthropic. */
    @Builder.Default
    private String anthropicVersion = "2023-06-01";

    /** Project, location and publisher, for Vertex AI. */
    private VertexAIProviderConfiguration vertexAI;
}
