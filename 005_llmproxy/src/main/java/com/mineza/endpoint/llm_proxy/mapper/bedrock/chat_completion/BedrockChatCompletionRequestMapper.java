/*
 * Turns an OpenAI-style chat-completions payload into a Bedrock request. It pulls each supported
 * parameter out of the payload and hands them to the shared query mapper to build the body. It
 * then picks the upstream path from the target model and the stream flag.
 */
package com.mineza.endpoint.llm_proxy.mapper.bedrock.chat_completion;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.Provider;
import com.mineza.endpoint.llm_proxy.mapper.LLMParameter;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.annotation.EndpointMapper;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.InternalGenerateQueryMapper;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import org.jspecify.annotations.NonNull;

@EndpointMapper(
    provider = Provider.BEDROCK,
    endpoint = ParameterHelper.Endpoint.CHAT_COMPLETIONS_PATH,
    features = {
        LLMParameter.MAX_TOKENS,
        LLMParameter.STOP,
        LLMParameter.TOP_P,
        LLMParameter.TEMPERATURE,
        LLMParameter.STREAM,
    }
)
public class BedrockChatCompletionRequestMapper implements RequestMapper {

    // One instance is held statically and reused by every call to mapQuery.
    private static final InternalGenerateQueryMapper INTERNAL_QUERY_MAPPER = new InternalGenerateQueryMapper();

    @Override
    public @NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        // Argument order must match the Input record's components: messages, system prompts, max
        // tokens, stop, top_p, temperature, tool choice, tools.
        var input = new InternalGenerateQueryMapper.Input(
            ParameterHelper.messagesChatCompletionEndpoint(payload),
            ParameterHelper.systemPromptsChatCompletion(payload),
            ParameterHelper.maxTokensChatCompletion(payload),
            ParameterHelper.stop(payload),
            ParameterHelper.topP(payload),
            ParameterHelper.temperature(payload),
            ParameterHelper.toolChoice(payload),
            ParameterHelper.tools(payload)
        );
        var jsonNode = INTERNAL_QUERY_MAPPER.mapQuery(input);
        // The stream flag only chooses the Bedrock action; the body built above is the same either
        // way.
        var endpoint = ParameterHelper.streamingMode(payload) ? "converse-stream" : "converse";
        // For example, target model "m1" with streaming on gives "/model/m1/converse-stream".
        var path = "/model/%s/%s".formatted(ParameterHelper.targetModel(ctx), endpoint);
        return new Result.Update(path, jsonNode);
    }
}
