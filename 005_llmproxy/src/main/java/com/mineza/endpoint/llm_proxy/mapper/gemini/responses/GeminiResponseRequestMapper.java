/*
 * Maps a client request made against the responses endpoint into a Gemini generate request: it
 * reads the target model and streaming flag to build the upstream path, and gathers the client's
 * parameters into one input for the shared Gemini query builder.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini.responses;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.Provider;
import com.mineza.endpoint.llm_proxy.mapper.LLMParameter;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.annotation.EndpointMapper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.InternalGenerateQueryMapper;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.NonNull;

@EndpointMapper(
    provider = Provider.GEMINI,
    endpoint = ParameterHelper.Endpoint.RESPONSES_PATH,
    features = { LLMParameter.MAX_TOKENS, LLMParameter.SEED, LLMParameter.STOP, LLMParameter.TOP_P, LLMParameter.TEMPERATURE, LLMParameter.STREAM }
)
@AllArgsConstructor
public class GeminiResponseRequestMapper implements RequestMapper {

    // One builder instance is shared by every request this mapper handles.
    private static final InternalGenerateQueryMapper INTERNAL_QUERY_MAPPER = new InternalGenerateQueryMapper();

    @Override
    public @NonNull Result mapQuery(HttpExecutionContext ctx, final JsonNode payload) {
        var targetModel = ParameterHelper.targetModel(ctx);

        // The streaming endpoint asks Gemini for server-sent events, which the stream mode of the
        // response mapper then parses.
        var targetEndpoint = ParameterHelper.streamingMode(payload) ? "streamGenerateContent?alt=sse" : "generateContent";

        // For example, target model "m1" with streaming on gives
        // "/models/m1:streamGenerateContent?alt=sse", and with streaming off gives
        // "/models/m1:generateContent".
        var targetPath = "/models/%s:%s".formatted(targetModel, targetEndpoint);

        // The responses-style readers are used for messages, system prompts and max tokens,
        // because those fields differ in shape from the chat-style request.
        var input = new InternalGenerateQueryMapper.Input(
            ParameterHelper.messagesResponseEndpoint(payload),
            ParameterHelper.systemPromptsResponses(payload),
            ParameterHelper.maxTokensResponses(payload),
            ParameterHelper.seed(payload),
            ParameterHelper.stop(payload),
            ParameterHelper.topP(payload),
            ParameterHelper.temperature(payload),
            ParameterHelper.toolChoice(payload),
            ParameterHelper.tools(payload)
        );
        var jsonNode = INTERNAL_QUERY_MAPPER.mapQuery(input);
        // The Update result carries both the rewritten path and the new body.
        return new Result.Update(targetPath, jsonNode);
    }
}
