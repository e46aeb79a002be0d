/*
 * Builds the Anthropic mappers once and hands out a request mapper and response mappers for each
 * endpoint kind. Chat completions use the surface-aware request mapper with dual response mapping.
 * Count-tokens reuses the chat request mapping from a second mapper. Responses, embeddings and any
 * other endpoint get a not-implemented request mapper and a direct passthrough for the response.
 */
package com.mineza.endpoint.llm_proxy.mapper.anthropic;

import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMappers;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.chat_completion.AnthropicChatCompletionRequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.chat_completion.AnthropicChatCompletionResponseMapper;
import com.mineza.endpoint.llm_proxy.utils.Pair;

import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.deployment.DeploymentSurface;

/**
 * Resolves the request and response mappers for each endpoint of an Anthropic upstream.
 */
public class AnthropicMapperTable {

    private final AnthropicChatCompletionRequestMapper chatRequestMapper;
    /**
     * Built with the single-argument constructor, so it is not given the surface passed to this
     * table.
     */
    private final AnthropicChatCompletionRequestMapper countTokensRequestMapper;
    private final AnthropicChatCompletionResponseMapper chatResponseMapper;

    public AnthropicMapperTable(LlmBridge bridge) {
        // Defaults the deployment surface to DIRECT.
        this(bridge, DeploymentSurface.DIRECT);
    }

    public AnthropicMapperTable(LlmBridge bridge, DeploymentSurface surface) {
        this.chatRequestMapper = new AnthropicChatCompletionRequestMapper(bridge, surface);
        this.countTokensRequestMapper = new AnthropicChatCompletionRequestMapper(bridge);
        this.chatResponseMapper = new AnthropicChatCompletionResponseMapper(bridge);
    }

    /**
     * The switch expression has no default branch, so adding an Endpoint constant stops
     * compilation here until it is mapped.
     */
    public Pair<RequestMapper, ResponseMappers> resolve(ParameterHelper.Endpoint endpointType) {
        return switch (endpointType) {
            case CHAT_COMPLETIONS_PATH -> new Pair<>(
                chatRequestMapper,
                ResponseMappers.dual(chatResponseMapper)
            );
            case RESPONSES_PATH, EMBEDDINGS_PATH -> new Pair<>(
                RequestMapper.notImplemented(),
                ResponseMappers.direct(ResponseMapper.directPassthrough())
            );
            case COUNT_TOKENS -> {
                // Same mapping as chat, but with the path set by the mapping cleared.
                RequestMapper countTokensMapper = (ctx, p) -> {
                    RequestMapper.Result rs = countTokensRequestMapper.mapQuery(ctx, p);
                    // Only an Update is rewritten; any other result is returned exactly as the
                    // delegate produced it.
                    if (rs instanceof RequestMapper.Result.Update u) {
                        return u.withPath(null);
                    }
                    return rs;
                };
                // The count-tokens response goes through the direct passthrough, not the chat
                // response mapper.
                yield new Pair<>(countTokensMapper, ResponseMappers.direct(ResponseMapper.directPassthrough()));
            }
            case OTHER -> new Pair<>(
                RequestMapper.notImplemented(),
                ResponseMappers.direct(ResponseMapper.directPassthrough())
            );
        };
    }
}
