/*
 * Selects the Anthropic request and response mappers for a Vertex AI call from the request's
 * endpoint, then wraps the chosen request mapper so its bodies suit Vertex AI. The four mappers
 * are static, so one instance of each is shared by every resolve call.
 */
package com.mineza.endpoint.llm_proxy.mapper.vertexai;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.Authentication;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.ProviderMapperResolver;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.chat_completion.AnthropicChatCompletionRequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.chat_completion.AnthropicChatCompletionResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.responses.AnthropicResponseRequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.responses.AnthropicResponseResponseMapper;
import com.mineza.endpoint.llm_proxy.utils.Pair;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

/**
 * Anthropic-on-Vertex-AI mapper resolver. Reuses the standard Anthropic
 * Chat Completion / Responses mappers and wraps the request mapper in an
 * adapter that builds Vertex-AI-flavoured Anthropic request bodies (see
 * {@link VertexAIAnthropicBodyAdapter}).
 */
public class VertexAIAnthropicResolver implements ProviderMapperResolver {

    private static final AnthropicChatCompletionRequestMapper CHAT_REQUEST_MAPPER =
        new AnthropicChatCompletionRequestMapper();
    private static final AnthropicChatCompletionResponseMapper CHAT_RESPONSE_MAPPER =
        new AnthropicChatCompletionResponseMapper();
    private static final AnthropicResponseRequestMapper RESPONSE_REQUEST_MAPPER =
        new AnthropicResponseRequestMapper();
    private static final AnthropicResponseResponseMapper RESPONSE_RESPONSE_MAPPER =
        new AnthropicResponseResponseMapper();

    @Override
    public Pair<RequestMapper, ResponseMapper> resolve(
        Authentication authentication,
        HttpExecutionContext ctx,
        JsonNode requestPayload
    ) {
        // Chat completions and responses endpoints each get their matching Anthropic pair.
        // Embeddings and any other endpoint get a not-implemented request mapper with a direct
        // passthrough response mapper.
        Pair<RequestMapper, ResponseMapper> pair =
            switch (ParameterHelper.endpoint(ctx)) {
                case CHAT_COMPLETIONS_PATH -> new Pair<RequestMapper, ResponseMapper>(
                    CHAT_REQUEST_MAPPER,
                    CHAT_RESPONSE_MAPPER
                );
                case RESPONSES_PATH -> new Pair<>(RESPONSE_REQUEST_MAPPER, RESPONSE_RESPONSE_MAPPER);
                case EMBEDDINGS_PATH, OTHER -> new Pair<RequestMapper, ResponseMapper>(
                    RequestMapper.notImplemented(),
                    ResponseMapper.directPassthrough()
                );
            };
        // Every branch's request mapper is wrapped in the body adapter, the not-implemented one
        // included, and the response mapper stays unwrapped. The adapter only edits an Update
        // result whose payload is an ObjectNode and returns any other result unchanged.
        return pair.mapFirst(VertexAIAnthropicBodyAdapter::new);
    }
}
