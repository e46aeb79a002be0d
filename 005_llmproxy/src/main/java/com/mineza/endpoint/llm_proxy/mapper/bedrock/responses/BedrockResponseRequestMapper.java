/*
 * Turns a Responses-endpoint payload into a Bedrock Converse request: ParameterHelper pulls
 * messages, system prompts, token limit, stop, sampling values, tool choice and tools, and the
 * shared InternalGenerateQueryMapper builds the body. The result pairs that body with a rewritten
 * model path, and the annotation registers the class for Bedrock's responses endpoint with its
 * supported parameters.
 */
package com.mineza.endpoint.llm_proxy.mapper.bedrock.responses;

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
        endpoint = ParameterHelper.Endpoint.RESPONSES_PATH,
        features = {
                LLMParameter.MAX_TOKENS,
                LLMParameter.STOP,
                LLMParameter.TOP_P,
                LLMParameter.TEMPERATURE,
                LLMParameter.STREAM
        })
public class BedrockResponseRequestMapper implements RequestMapper {

    // One stateless-looking instance is reused for every request instead of being created per
    // call.
    private static final InternalGenerateQueryMapper INTERNAL_QUERY_MAPPER = new InternalGenerateQueryMapper();

    @Override
    public @NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        // Messages, system prompts and max tokens use the Responses-specific helpers, while the
        // remaining values come from the generic ones.
        var input = new InternalGenerateQueryMapper.Input(
                ParameterHelper.messagesResponseEndpoint(payload),
                ParameterHelper.systemPromptsResponses(payload),
                ParameterHelper.maxTokensResponses(payload),
                ParameterHelper.stop(payload),
                ParameterHelper.topP(payload),
                ParameterHelper.temperature(payload),
                ParameterHelper.toolChoice(payload),
                ParameterHelper.tools(payload)
        );

        JsonNode jsonNode = INTERNAL_QUERY_MAPPER.mapQuery(input);

        // With streaming on and target model "m1", the path becomes "/model/m1/converse-stream";
        // otherwise it is "/model/m1/converse".
        String endpoint = ParameterHelper.streamingMode(payload) ? "converse-stream" : "converse";

        final String path = "/model/%s/%s".formatted(ParameterHelper.targetModel(ctx), endpoint);
        return new Result.Update(path, jsonNode);
    }
}
