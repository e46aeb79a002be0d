/*
 * Maps an OpenAI-style embeddings request to a Bedrock invoke call for a single input text. It
 * first rejects unsupported options and inputs with a NotImplementedParameter result, in order:
 * non-float encoding, unlisted dimensions, more than one input, then empty text. Only after all
 * checks pass does it build a body with inputText and any given dimensions and encoding, posted to
 * the model's invoke path.
 */
package com.mineza.endpoint.llm_proxy.mapper.bedrock.embeddings;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.Provider;
import com.mineza.endpoint.llm_proxy.mapper.LLMParameter;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.annotation.EndpointMapper;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;

@EndpointMapper(
    provider = Provider.BEDROCK,
    endpoint = ParameterHelper.Endpoint.EMBEDDINGS_PATH,
    features = {
        LLMParameter.DIMENSIONS,
        LLMParameter.ENCODING_FORMAT,
    }
)
public class BedrockEmbeddingsRequestMapper implements RequestMapper {

    // Allowed values for the dimensions parameter; any other value is rejected before a request is
    // built.
    private static final List<Long> SUPPORTED_DIMENSIONS = List.of(256L, 512L, 1024L);

    @Override
    public @NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        var encodingFormat = ParameterHelper.encodingFormat(payload);
        // Null means the parameter was not sent, which is allowed.
        if (encodingFormat != null && !encodingFormat.equals("float")) {
            return new Result.NotImplementedParameter(LLMParameter.ENCODING_FORMAT, "Only float encoding format is supported.");
        }
        var dimensions = ParameterHelper.dimensions(payload);
        if (dimensions != null && !SUPPORTED_DIMENSIONS.contains(dimensions)) {
            return new Result.NotImplementedParameter(
                LLMParameter.DIMENSIONS,
                "Only dimensions %s is supported.".formatted(SUPPORTED_DIMENSIONS)
            );
        }
        var targetModel = ParameterHelper.targetModel(ctx);
        var input = ParameterHelper.messagesEmbeddingsEndpoint(payload);
        // Rejected before joining, so the join below never merges several inputs into one text.
        if (input.size() > 1) {
            return new Result.NotImplementedParameter(
                LLMParameter.INPUT,
                "Bedrock model '%s' only accepts a single string for 'input'. Arrays are not supported.".formatted(targetModel)
            );
        }
        // Only Text prompts contribute content; any other prompt kind is dropped. With at most one
        // entry, the join yields that entry's text or an empty string.
        var text = input
            .stream()
            .flatMap(e ->
                e instanceof ParameterHelper.Prompt.Text(ParameterHelper.Prompt.Role ignored, String content)
                    ? Stream.of(content)
                    : Stream.empty()
            )
            .collect(Collectors.joining());
        // Catches an empty input list, an empty string, or a non-text entry, since each leaves
        // text empty.
        if (text.isEmpty()) {
            return new Result.NotImplementedParameter(LLMParameter.INPUT, "Input cannot be empty for Bedrock embeddings.");
        }
        var invokePayload = JsonTool.OBJECT_MAPPER.createObjectNode();
        invokePayload.put("inputText", text);
        if (dimensions != null) {
            invokePayload.put("dimensions", dimensions);
        }
        if (encodingFormat != null) {
            // By this point encodingFormat can only be "float", so this sends embeddingTypes
            // ["float"].
            invokePayload.set("embeddingTypes", JsonTool.OBJECT_MAPPER.createArrayNode().add(encodingFormat));
        }
        // For example, model "m1" gives "/model/m1/invoke".
        String path = "/model/%s/invoke".formatted(targetModel);
        return new Result.Update(path, invokePayload);
    }
}
