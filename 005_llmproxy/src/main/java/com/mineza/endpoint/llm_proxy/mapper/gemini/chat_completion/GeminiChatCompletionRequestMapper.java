/*
 * Rewrites a chat completion request into a Gemini content-generation call. The model comes from
 * the execution context, and the payload's streaming flag picks which Gemini method goes into the
 * path. Every supported parameter is read from the payload into one Input record. The shared query
 * mapper then builds the body from it. The path and the new body are returned together as one
 * Update, so the request is retargeted and rewritten in a single step.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini.chat_completion;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.Provider;
import com.mineza.endpoint.llm_proxy.mapper.LLMParameter;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.annotation.EndpointMapper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.InternalGenerateQueryMapper;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import org.jspecify.annotations.NonNull;

/**
 * Gemini has distinct endpoints depending on the streaming mode, so the target path is chosen from the payload
 * and not only from the incoming path.
 */
@EndpointMapper(provider = Provider.GEMINI, endpoint = ParameterHelper.Endpoint.CHAT_COMPLETIONS_PATH, features = {
    LLMParameter.MAX_TOKENS,
    LLMParameter.SEED,
    LLMParameter.STOP,
    LLMParameter.TOP_P,
    LLMParameter.TEMPERATURE,
    LLMParameter.STREAM
})
public class GeminiChatCompletionRequestMapper implements RequestMapper {

    // Held in a static field, so one instance serves every request handled by this class.
    private static final InternalGenerateQueryMapper INTERNAL_QUERY_MAPPER = new InternalGenerateQueryMapper();

    @Override
    public RequestMapper.@NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        final String targetModel = ParameterHelper.targetModel(ctx);

        // With streaming on and model m, the path becomes /models/m:streamGenerateContent?alt=sse;
        // otherwise it is /models/m:generateContent. The alt=sse query travels inside the path so
        // the reply arrives as server-sent events.
        final String mode = ParameterHelper.streamingMode(payload) ? "streamGenerateContent?alt=sse" : "generateContent";
        String path = "/models/%s:%s".formatted(targetModel, mode);

        // Input is positional, so these arguments must keep the order of its components.
        final InternalGenerateQueryMapper.Input input = new InternalGenerateQueryMapper.Input(
            ParameterHelper.messagesChatCompletionEndpoint(payload),
            ParameterHelper.systemPromptsChatCompletion(payload),
            ParameterHelper.maxTokensChatCompletion(payload),
            ParameterHelper.seed(payload),
            ParameterHelper.stop(payload),
            ParameterHelper.topP(payload),
            ParameterHelper.temperature(payload),
            ParameterHelper.toolChoice(payload),
            ParameterHelper.tools(payload)
        );

        JsonNode jsonNode = INTERNAL_QUERY_MAPPER.mapQuery(input);
        return new Result.Update(path, jsonNode);
    }
}
