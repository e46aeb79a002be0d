/*
 * Builds the MCP proxy connector from the two configuration strings. A missing shared
 * configuration is read as an empty object, and each connector gets its own HTTP client factory on
 * the deployment's Vert.x instance.
 */
package com.mineza.endpoint.mcp_proxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.endpoint.mcp_proxy.configuration.MCPProxyEndpointConnectorConfiguration;
import com.mineza.endpoint.mcp_proxy.configuration.MCPProxyEndpointConnectorConfigurationEvaluator;
import com.mineza.endpoint.mcp_proxy.configuration.MCPProxyEndpointConnectorSharedConfiguration;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorFactory;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.plugin.endpoint.http.proxy.client.HttpClientFactory;
import io.vertx.core.Vertx;

import java.io.UncheckedIOException;

/**
 * Creates the MCP proxy endpoint: binds its configuration, evaluates it once at deployment so an
 * invalid one fails there, and keeps the evaluator for the per-request evaluation.
 */
public class MCPProxyEndpointConnectorFactory implements EndpointConnectorFactory<MCPProxyEndpointConnector> {

    /**
     * Reused across calls with its default settings; Jackson's ObjectMapper is thread-safe once
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public MCPProxyEndpointConnector createConnector(DeploymentContext deploymentContext, String configuration, String sharedConfiguration) {
        try {
            var config = MAPPER.readValue(configuration, MCPProxyEndpointConnectorConfiguration.class);
            // Endpoints with no shared configuration still get a non-null object with default
            // fields.
            var shared = MAPPER.readValue(sharedConfiguration == null ? "{}" : sharedConfiguration, MCPProxyEndpointConnectorSharedConfiguration.class);
            var evaluator = new MCPProxyEndpointConnectorConfigurationEvaluator(config);
            evaluator.evalNow(deploymentContext);
            // The new factory belongs to this connector alone and is closed by its doStop.
            return new MCPProxyEndpointConnector(evaluator, shared, new HttpClientFactory(deploymentContext.getComponent(Vertx.class)));
        } catch (JsonProcessingException e) {
            // Only JSON errors are wrapped here; anything the evaluation throws propagates
            // unchanged.
            throw new UncheckedIOException("Invalid MCP proxy endpoint configuration", e);
        }
    }
}
