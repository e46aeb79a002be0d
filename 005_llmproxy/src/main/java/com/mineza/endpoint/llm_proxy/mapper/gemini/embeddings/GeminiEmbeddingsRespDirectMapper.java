/*
 * Turns a Gemini batch embeddings reply into a list envelope. Each embedding's values become one
 * data entry, indexed by its position in the reply. The model name is taken from the execution
 * context, not from the reply.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini.embeddings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

/**
 * Returns a response envelope for batch embeddings.
 */
public class GeminiEmbeddingsRespDirectMapper implements ResponseMapper.DirectMode {

    @Override
    public ResponseMapper.Result mapResponse(HttpExecutionContext ctx, JsonNode payload) {
        // Returns an iso-model: Gemini Embeddings => Open-AI Embeddings
        // Open-AI:
        //   data: List<{object: "embedding" , index: Int, embedding: List[Float] }>

        final JsonNode embeddings = payload.at("/embeddings");
        // iterate with an index
        ArrayNode responseData = JsonTool.OBJECT_MAPPER.createArrayNode();
        // If /embeddings is missing, the node has size 0 and data stays empty.
        for (int i = 0; i < embeddings.size(); i++) {
            final JsonNode embedding = embeddings.get(i);
            // With two embeddings, the entries get indexes 0 and 1, following the order of the
            // batch requests.
            responseData.add(
                JsonTool.OBJECT_MAPPER.createObjectNode().put("object", "embedding").put("index", i).set("embedding", embedding.get("values"))
            );
        }

        JsonNode response = JsonTool.OBJECT_MAPPER.createObjectNode()
            .put("object", "list")
            .put("model", ParameterHelper.targetModel(ctx))
            .set("data", responseData);
        return new ResponseMapper.Result.Update(response);
    }
}
