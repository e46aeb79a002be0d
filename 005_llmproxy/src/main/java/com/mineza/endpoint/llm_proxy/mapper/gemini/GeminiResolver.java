/*
 * Picks the Gemini request and response mapper pair for an incoming call, based on the endpoint
 * that ParameterHelper.endpoint derives from the execution context. Every call builds fresh mapper
 * instances, so no mapper object is shared between requests. The authentication and request
 * payload parameters are accepted but not read here.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.Authentication;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.ProviderMapperResolver;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.chat_completion.GeminiChatCompletionRequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.chat_completion.GeminiChatCompletionResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.embeddings.GeminiEmbeddingsRequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.embeddings.GeminiEmbeddingsRespDirectMapper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.responses.GeminiResponseRequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.responses.GeminiResponseResponseMapper;
import com.mineza.endpoint.llm_proxy.utils.Pair;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import lombok.CustomLog;

@CustomLog
public class GeminiResolver implements ProviderMapperResolver {

    @Override
    public Pair<RequestMapper, ResponseMapper> resolve(
        final Authentication authentication,
        final HttpExecutionContext ctx,
        final JsonNode requestPayload
    ) {
        // This switch expression has no default branch, so its cases must cover every endpoint
        // constant, and adding a constant means adding a case here.
        return switch (ParameterHelper.endpoint(ctx)) {
            case CHAT_COMPLETIONS_PATH -> new Pair<>(new GeminiChatCompletionRequestMapper(), new GeminiChatCompletionResponseMapper());
            case EMBEDDINGS_PATH -> new Pair<>(new GeminiEmbeddingsRequestMapper(), new GeminiEmbeddingsRespDirectMapper());
            case RESPONSES_PATH -> new Pair<>(new GeminiResponseRequestMapper(), new GeminiResponseResponseMapper());
            // Unrecognised endpoints get a request mapper that reports the call as not
            // implemented, and an anonymous DirectMode response mapper that relies only on the
            // interface's default behaviour.
            case OTHER -> new Pair<>(RequestMapper.notImplemented(), new ResponseMapper.DirectMode() {});
        };
    }
}
