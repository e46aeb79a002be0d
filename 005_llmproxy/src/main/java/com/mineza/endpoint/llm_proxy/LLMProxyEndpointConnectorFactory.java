/*
 * Builds an LLM proxy endpoint from the JSON configuration and shared configuration. The
 * configuration gives an HTTP connector for the target URL and credentials, and a mapper resolver
 * chosen by the configured provider. For Vertex AI with a service-account key it also builds a
 * token provider whose token URI is checked by tokenUriAllowed.
 */
package com.mineza.endpoint.llm_proxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mineza.endpoint.llm_proxy.configuration.LLMProxyEndpointConnectorConfiguration;
import com.mineza.endpoint.llm_proxy.configuration.LLMProxyEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.llm_proxy.configuration.ServiceAccountAuthentication;
import com.mineza.endpoint.llm_proxy.connector.GcpAccessTokenProvider;
import com.mineza.endpoint.llm_proxy.connector.LLMConnector;
import com.mineza.endpoint.llm_proxy.mapper.ProviderMapperResolver;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.AnthropicResolver;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.BedrockResolver;
import com.mineza.endpoint.llm_proxy.mapper.gemini.GeminiResolver;
import com.mineza.endpoint.llm_proxy.mapper.openai.OpenAIResolver;
import com.mineza.endpoint.llm_proxy.mapper.vertexai.VertexAIResolver;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorFactory;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.plugin.endpoint.http.proxy.client.HttpClientFactory;
import io.vertx.core.Vertx;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

/**
 * Creates the LLM proxy endpoint: binds its configuration, picks the mapper resolver of the
 * configured provider and joins both to the HTTP connector that calls the provider.
 */
public class LLMProxyEndpointConnectorFactory implements EndpointConnectorFactory<LLMProxyEndpointConnector> {

    @Override
    public LLMProxyEndpointConnector createConnector(DeploymentContext deploymentContext, String configuration, String sharedConfiguration) {
        try {
            var config = JsonTool.OBJECT_MAPPER.readValue(configuration, LLMProxyEndpointConnectorConfiguration.class);
            // A null shared configuration is read as an empty object, so the shared settings keep
            // their defaults instead of failing to bind.
            var shared = JsonTool.OBJECT_MAPPER.readValue(
                sharedConfiguration == null ? "{}" : sharedConfiguration,
                LLMProxyEndpointConnectorSharedConfiguration.class
            );
            Vertx vertx = deploymentContext.getComponent(Vertx.class);
            var connector = new LLMConnector(config.getTarget(), shared, new HttpClientFactory(vertx), config.getAuthentication());
            return new LLMProxyEndpointConnector(config, connector, resolver(config, vertx));
        } catch (JsonProcessingException e) {
            // The parse failure is kept as the cause and rethrown unchecked, because
            // createConnector declares no checked exception.
            throw new UncheckedIOException("Invalid LLM proxy endpoint configuration", e);
        }
    }

    /**
     * A service-account key's token endpoint must be reached over HTTPS, or over plain HTTP on
     * this machine only, so the signed assertion never crosses a network in clear.
     */
    static boolean tokenUriAllowed(String tokenUri) {
        try {
            URI uri = URI.create(tokenUri);
            // An https URI passes without any lookup. An http URI passes only if its host resolves
            // to a loopback address, which may need a DNS lookup. A URI with no host, a malformed
            // URI or an unresolvable host gives false.
            return "https".equals(uri.getScheme())
                || ("http".equals(uri.getScheme()) && uri.getHost() != null && InetAddress.getByName(uri.getHost()).isLoopbackAddress());
        } catch (IllegalArgumentException | UnknownHostException e) {
            return false;
        }
    }

    private static ProviderMapperResolver resolver(LLMProxyEndpointConnectorConfiguration config, Vertx vertx) {
        // The switch has a case for every Provider, so configuration.getProvider() must be set.
        // Both OpenAI kinds share one resolver.
        return switch (config.getProvider()) {
            case OPENAI, OPENAI_COMPATIBLE -> new OpenAIResolver();
            case ANTHROPIC -> new AnthropicResolver(config.getAnthropicVersion());
            case GEMINI -> new GeminiResolver();
            case BEDROCK -> new BedrockResolver();
            // The token provider exists only for service-account authentication; any other
            // authentication gives the resolver null. Vert.x is wrapped as the RxJava 3 type the
            // token provider takes.
            case VERTEX_AI -> new VertexAIResolver(
                config.getVertexAI(),
                config.getAuthentication() instanceof ServiceAccountAuthentication serviceAccount
                    ? new GcpAccessTokenProvider(
                        serviceAccount.getServiceAccountKey(),
                        io.vertx.rxjava3.core.Vertx.newInstance(vertx),
                        LLMProxyEndpointConnectorFactory::tokenUriAllowed
                    )
                    : null
            );
        };
    }
}
