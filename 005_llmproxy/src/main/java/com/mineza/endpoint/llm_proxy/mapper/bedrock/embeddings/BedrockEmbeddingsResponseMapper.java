/*
 * Wraps a Bedrock embedding reply in the OpenAI list shape: one data entry holding the embedding
 * vector, the model name, and usage when Bedrock reports an input token count.
 */
package com.mineza.endpoint.llm_proxy.mapper.bedrock.embeddings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

public class BedrockEmbeddingsResponseMapper implements ResponseMapper.DirectMode {

    @Override
    public ResponseMapper.Result mapResponse(HttpExecutionContext ctx, JsonNode payload) {
        var embedding = payload.at("/embedding");
        var arrayNode = JsonTool.OBJECT_MAPPER.createArrayNode();
        // Always a single entry at index 0, because the request mapper only accepts one input
        // text.
        arrayNode.add(JsonTool.OBJECT_MAPPER.createObjectNode().put("object", "embedding").put("index", 0).set("embedding", embedding));
        var objectNode = (ObjectNode) JsonTool.OBJECT_MAPPER
            .createObjectNode()
            .put("object", "list")
            .put("model", ParameterHelper.targetModel(ctx))
            .set("data", arrayNode);
        var tokens = payload.at("/inputTextTokenCount");
        // Usage is omitted entirely when the count is absent or not numeric.
        if (tokens.isNumber()) {
            objectNode.set("usage", JsonTool.OBJECT_MAPPER.createObjectNode().put("prompt_tokens", tokens.asLong()));
        }
        return new ResponseMapper.Result.Update(objectNode);
    }
}
