/*
 * Parses the endpoint configuration, JSON or YAML, and assembles a bundle with the Arazzo document
 * under "arazzo" and each source's parsed content under "sources", keyed by source reference. It
 * also collects per-source server URL overrides and a map from tool name to workflow id. The
 * connector then gets a step auth applier whose OAuth client shares one token HTTP caller with the
 * connector, a new engine, and a JDK HTTP client.
 */
package com.mineza.endpoint.tools_arazzo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.mineza.endpoint.tools_arazzo.auth.JdkTokenHttpCaller;
import com.mineza.endpoint.tools_arazzo.auth.OAuthTokenClient;
import com.mineza.endpoint.tools_arazzo.auth.StepAuthApplier;
import com.mineza.endpoint.tools_arazzo.configuration.ArazzoSourceConfig;
import com.mineza.endpoint.tools_arazzo.configuration.ArazzoToolConfig;
import com.mineza.endpoint.tools_arazzo.configuration.ToolsArazzoEndpointConnectorConfiguration;

import io.gravitee.arazzo.wasi.ArazzoEngine;
import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorFactory;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;

import java.io.UncheckedIOException;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates the Tools Arazzo endpoint: the Arazzo document bundled with its sources' content, each
 * tool mapped to its workflow, and the HTTP clients of the backend steps and their token fetches.
 */
public class ToolsArazzoEndpointConnectorFactory implements EndpointConnectorFactory<ToolsArazzoEndpointConnector> {

    /** Reads JSON and YAML alike. */
    private static final YAMLMapper MAPPER = new YAMLMapper();

    @Override
    public ToolsArazzoEndpointConnector createConnector(DeploymentContext deploymentContext, String configuration, String sharedConfiguration) {
        try {
            var config = MAPPER.readValue(configuration, ToolsArazzoEndpointConnectorConfiguration.class);
            ObjectNode bundle = MAPPER.createObjectNode();
            // The document text is parsed as YAML, which also accepts JSON.
            bundle.set("arazzo", MAPPER.readTree(config.getArazzoDocument()));
            ObjectNode sources = bundle.putObject("sources");
            Map<String, String> serverUrlOverrides = new LinkedHashMap<>();
            for (ArazzoSourceConfig source : config.getSources()) {
                // A source with no content still appears in the bundle, as an empty object. A
                // repeated source reference replaces the earlier entry, since set overwrites.
                sources.set(source.getSourceRef(), source.getContent() == null ? MAPPER.createObjectNode() : MAPPER.readTree(source.getContent()));
                // Null, empty and whitespace-only URLs all mean "no override".
                if (source.getServerUrl() != null && !source.getServerUrl().isBlank()) {
                    serverUrlOverrides.put(source.getSourceRef(), source.getServerUrl());
                }
            }
            Map<String, String> toolToWorkflowId = new LinkedHashMap<>();
            for (ArazzoToolConfig tool : config.getTools()) {
                // LinkedHashMap keeps the configured order; a repeated tool name keeps the last
                // workflow id.
                toolToWorkflowId.put(tool.getName(), tool.getWorkflowId());
            }
            // The same caller instance is given to the OAuth token client and to the connector.
            var tokenHttpCaller = new JdkTokenHttpCaller();
            return new ToolsArazzoEndpointConnector(
                config.getGroupName(),
                bundle,
                toolToWorkflowId,
                new StepAuthApplier(config.getStepAuth(), new OAuthTokenClient(tokenHttpCaller)),
                new ArazzoEngine(),
                HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
                tokenHttpCaller,
                serverUrlOverrides,
                config.isIncludeStepDetails()
            );
        } catch (JsonProcessingException e) {
            // Only JSON and YAML parse errors are wrapped here; other exceptions propagate
            // unchanged.
            throw new UncheckedIOException("Invalid Tools Arazzo endpoint configuration", e);
        }
    }
}
