/*
 * Turns the endpoint's JSON configuration and optional shared configuration into a
 * ToolsMcpEndpointConnector. From the deployment's Vert.x instance it builds one
 * HttpClientFactory, which serves both the HTTP proxy connector and the endpoint connector, plus
 * an upstream transport client for the target. One UpstreamSessionCache goes to both the
 * capabilities fetcher and the connector, so the sessions the fetcher records are the ones the
 * connector reads. Parse errors surface as UncheckedIOException.
 */
package com.mineza.endpoint.tools_mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;
import com.mineza.endpoint.tools_mcp.configuration.ToolsMcpEndpointConnectorConfiguration;
import com.mineza.endpoint.tools_mcp.configuration.ToolsMcpEndpointConnectorSharedConfiguration;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorFactory;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.plugin.endpoint.http.proxy.client.HttpClientFactory;
import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorConfiguration;
import io.gravitee.plugin.endpoint.http.proxy.connector.HttpConnector;
import io.vertx.core.Vertx;

import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Creates the Tools MCP endpoint: the HTTP connector that forwards MCP traffic, the transport
 * client and the fetcher that open upstream sessions, sharing one session cache.
 */
public class ToolsMcpEndpointConnectorFactory implements EndpointConnectorFactory<ToolsMcpEndpointConnector> {

    @Override
    public ToolsMcpEndpointConnector createConnector(DeploymentContext deploymentContext, String configuration, String sharedConfiguration) {
        try {
            var config = GraviteeCommonMcpUtils.mcpJsonMapper.readValue(configuration, ToolsMcpEndpointConnectorConfiguration.class);
            // A missing shared configuration parses as an empty object, so the shared settings
            // take their defaults instead of failing.
            var shared = GraviteeCommonMcpUtils.mcpJsonMapper.readValue(
                sharedConfiguration == null ? "{}" : sharedConfiguration,
                ToolsMcpEndpointConnectorSharedConfiguration.class
            );
            Vertx vertx = deploymentContext.getComponent(Vertx.class);
            var httpClientFactory = new HttpClientFactory(vertx);
            // The proxy connector takes only the target from this endpoint's configuration.
            // Everything else stays as the no-argument constructor leaves it.
            var target = new HttpProxyEndpointConnectorConfiguration();
            target.setTarget(config.getTarget());
            // The transport takes the RxJava 3 Vert.x wrapper, so the same core instance is
            // wrapped here.
            var transport = UpstreamMcpTransportClient.create(
                io.vertx.rxjava3.core.Vertx.newInstance(vertx),
                deploymentContext.getComponent(Configuration.class),
                config.getTarget(),
                shared
            );
            var cache = new UpstreamSessionCache();
            return new ToolsMcpEndpointConnector(
                config,
                new HttpConnector(target, shared, httpClientFactory),
                httpClientFactory,
                transport,
                new UpstreamCapabilitiesFetcher(cache, transport, versions(config.getSupportedProtocolVersions())),
                cache,
                null
            );
        } catch (JsonProcessingException e) {
            // Only JSON parsing failures are converted. Other runtime failures from building the
            // parts propagate unchanged.
            throw new UncheckedIOException("Invalid Tools MCP endpoint configuration", e);
        }
    }

    /**
     * A null list gives an empty set, and duplicate entries collapse into one version because the
     * result is a Set.
     */
    private static Set<McpProtocolVersion> versions(List<String> supportedProtocolVersions) {
        return supportedProtocolVersions == null
            ? Set.of()
            : supportedProtocolVersions.stream().map(McpProtocolVersion::of).collect(Collectors.toSet());
    }
}
