/*
 * Maps an embeddings request onto one Gemini batchEmbedContents call. The encoding format is
 * checked first, and any value other than float ends the mapping with NotImplementedParameter
 * before anything else is read. Otherwise each text prompt becomes one embed request, in input
 * order. Those requests are gathered under requests in a single body, and the path targets the
 * model taken from the context.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini.embeddings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.configuration.Provider;
import com.mineza.endpoint.llm_proxy.mapper.LLMParameter;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.annotation.EndpointMapper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.Query;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.util.List;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;

/**
 * Takes care of mapping the embedding requests to a proper `batchEmbedContents` Google Gemini AI API calls.
 */
@EndpointMapper(provider = Provider.GEMINI, endpoint = ParameterHelper.Endpoint.EMBEDDINGS_PATH, features = LLMParameter.DIMENSIONS)
public class GeminiEmbeddingsRequestMapper implements RequestMapper {

    @Override
    public RequestMapper.@NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        String encodingFormat = ParameterHelper.encodingFormat(payload);
        // A null format means none was given and is accepted as float.
        if (encodingFormat != null && !encodingFormat.equals("float")) {
            return new Result.NotImplementedParameter(LLMParameter.ENCODING_FORMAT, "Only float encoding format is supported.");
        }

        final String targetModel = ParameterHelper.targetModel(ctx);
        var dimensions = ParameterHelper.dimensions(payload);
        // One embed request is built per text prompt, in input order. Each request repeats the
        // model as models/ followed by the target name, and the dimensions when they were given.
        List<JsonNode> requests = ParameterHelper.messagesEmbeddingsEndpoint(payload)
            .stream()
            .flatMap(prompt -> switch (prompt) {
                // Only text prompts are kept; their role is ignored.
                case ParameterHelper.Prompt.Text(ParameterHelper.Prompt.Role _e, String value) -> Stream.of(value);
                // Any other prompt kind is dropped silently, so the batch can hold fewer requests
                // than there were input entries.
                default -> Stream.empty();
            })
            .<JsonNode>map(p -> {
                // For model m, text hi and dimensions 256, this gives
                // {"model":"models/m","content":{...hi...},"outputDimensionality":256}.
                ObjectNode request = JsonTool.OBJECT_MAPPER
                    .createObjectNode()
                    .put("model", "models/" + targetModel)
                    .set("content", JsonTool.OBJECT_MAPPER.valueToTree(new Query.Content(null, List.of(new Query.Part.Text(p)))));
                // Null dimensions leave outputDimensionality out of that request.
                return dimensions != null ? request.put("outputDimensionality", dimensions) : request;
            })
            .toList();

        // target path
        String path = "/models/%s:batchEmbedContents".formatted(targetModel);

        // body generation
        ObjectNode batchRequestPayload = JsonTool.OBJECT_MAPPER.createObjectNode();
        // With no text prompts, the body still goes out, carrying an empty requests array.
        batchRequestPayload.putArray("requests").addAll(requests);

        return new Result.Update(path, batchRequestPayload);
    }
}
