/*
 * Picks the Bedrock request and response mapper pair for the endpoint that ParameterHelper reads
 * from the execution context. Each call builds fresh mapper instances. Only the endpoint decides
 * which pair is returned.
 */
package com.mineza.endpoint.llm_proxy.mapper.bedrock;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.Authentication;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.ProviderMapperResolver;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.chat_completion.BedrockChatCompletionRequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.chat_completion.BedrockChatCompletionResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.embeddings.BedrockEmbeddingsRequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.embeddings.BedrockEmbeddingsResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.responses.BedrockResponseRequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.responses.BedrockResponseResponseMapper;
import com.mineza.endpoint.llm_proxy.utils.Pair;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import lombok.CustomLog;

@CustomLog
public class BedrockResolver implements ProviderMapperResolver {
    @Override
    public Pair<RequestMapper, ResponseMapper> resolve(Authentication authentication, HttpExecutionContext ctx, JsonNode requestPayload) {
        // The switch expression has no default, so the compiler requires a case for every endpoint
        // constant. A new constant will not compile until it gets a case here.
        Pair<RequestMapper, ResponseMapper> mapperPair = switch (ParameterHelper.endpoint(ctx)) {
            // Unrecognised paths get a not-implemented request mapper, paired with the direct
            // passthrough response mapper.
            case OTHER -> new Pair<>(RequestMapper.notImplemented(), ResponseMapper.directPassthrough());
            case CHAT_COMPLETIONS_PATH -> new Pair<>(new BedrockChatCompletionRequestMapper(), new BedrockChatCompletionResponseMapper());
            case RESPONSES_PATH -> new Pair<>(new BedrockResponseRequestMapper(), new BedrockResponseResponseMapper());
            case EMBEDDINGS_PATH -> new Pair<>(new BedrockEmbeddingsRequestMapper(), new BedrockEmbeddingsResponseMapper());
        };
        return mapperPair;
    }
}
