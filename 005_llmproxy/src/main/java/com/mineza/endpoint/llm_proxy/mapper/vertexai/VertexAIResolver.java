/*
 * Resolves mappers for a Vertex AI provider by delegating to the Gemini or the Anthropic resolver,
 * chosen by the configured publisher, then wraps the request mapper in a path rewriter built from
 * the same configuration. prefetch can first fetch a GCP service-account access token and store it
 * in the context as an internal attribute; if that fetch fails, the request fails with a 502.
 */
package com.mineza.endpoint.llm_proxy.mapper.vertexai;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.Authentication;
import com.mineza.endpoint.llm_proxy.configuration.VertexAIProviderConfiguration;
import com.mineza.endpoint.llm_proxy.connector.GcpAccessTokenProvider;
import com.mineza.endpoint.llm_proxy.mapper.ProviderMapperResolver;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.GeminiResolver;
import com.mineza.endpoint.llm_proxy.utils.Pair;

import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.reactivex.rxjava3.core.Completable;

import org.jspecify.annotations.Nullable;

/**
 * Thin resolver for the Vertex AI provider. Dispatches to one of:
 *
 * <ul>
 *   <li>{@link GeminiResolver} for Google models</li>
 *   <li>{@link VertexAIAnthropicResolver} for Claude-on-Vertex-AI</li>
 * </ul>
 *
 * and wraps the resulting request mapper in a {@link VertexAIPathRewriter}.
 */
public class VertexAIResolver implements ProviderMapperResolver {

    private final VertexAIProviderConfiguration config;
    /**
     * May be null, in which case prefetch completes at once and no token attribute is set.
     */
    private final @Nullable GcpAccessTokenProvider gcpTokenProvider;

    private final GeminiResolver geminiResolver = new GeminiResolver();
    private final VertexAIAnthropicResolver anthropicResolver = new VertexAIAnthropicResolver();

    public VertexAIResolver(VertexAIProviderConfiguration config, @Nullable GcpAccessTokenProvider gcpTokenProvider) {
        this.config = config;
        this.gcpTokenProvider = gcpTokenProvider;
    }

    @Override
    public Completable prefetch(HttpExecutionContext ctx) {
        if (gcpTokenProvider == null) {
            return Completable.complete();
        }
        // Any error from the token fetch becomes an interruption with status 502 and key
        // GCP_AUTHENTICATION_ERROR, and its message carries the cause's message. The token is
        // stored as a side effect, and only completion is passed on.
        return gcpTokenProvider
            .getAccessToken()
            .doOnSuccess(token -> ctx.putInternalAttribute("service_account.access_token", token))
            .ignoreElement()
            .onErrorResumeNext(e ->
                Completable.error(
                    new InterruptionFailureException(
                        new ExecutionFailure(502)
                            .key("GCP_AUTHENTICATION_ERROR")
                            .message("GCP service account authentication failed: " + e.getMessage())
                    )
                )
            );
    }

    @Override
    public Pair<RequestMapper, ResponseMapper> resolve(
        Authentication authentication,
        HttpExecutionContext ctx,
        JsonNode requestPayload
    ) {
        Pair<RequestMapper, ResponseMapper> result;
        // Calling equals on the literal is null-safe, so a null or any non-anthropic publisher
        // takes the Gemini branch.
        if ("anthropic".equals(config.getPublisher())) {
            result = anthropicResolver.resolve(authentication, ctx, requestPayload);
            // The rewriter wraps the mapper that already holds the body adapter. Its Anthropic
            // path uses the target model and the stream flag of the payload given to mapQuery, not
            // those of the adapted body.
            result = result.mapFirst(mapper -> new VertexAIPathRewriter(mapper, config, "anthropic"));
        } else {
            result = geminiResolver.resolve(authentication, ctx, requestPayload);
            result = result.mapFirst(mapper -> new VertexAIPathRewriter(mapper, config, "google"));
        }
        return result;
    }
}
