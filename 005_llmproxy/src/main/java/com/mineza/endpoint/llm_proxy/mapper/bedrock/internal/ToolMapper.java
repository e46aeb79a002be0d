/*
 * Converts an OpenAI-style tools array into Bedrock tool entries, each wrapped as an object with a
 * single toolSpec field. mapAllTools walks the array and hands each accepted element to
 * mapFunctionTool; there is no shared state.
 */
package com.mineza.endpoint.llm_proxy.mapper.bedrock.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.mapper.MappingException;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

public class ToolMapper {

    private ToolMapper() {}

    /**
     * A null or non-array input yields an empty array rather than an error, while the first tool
     * whose type is not "function" aborts the whole mapping with an exception tagged "tools".
     */
    public static ArrayNode mapAllTools(JsonNode tools) {
        ArrayNode result = JsonTool.OBJECT_MAPPER.createArrayNode();
        if (tools != null && tools.isArray()) {
            for (JsonNode tool : tools) {
                if (!"function".equals(tool.path("type").asText())) {
                    throw new MappingException.RequestMappingException("Unsupported tool type: '" + tool.path("type").asText() + "'", "tools");
                }
                result.add(mapFunctionTool(tool));
            }
        }
        return result;
    }

    public static ObjectNode mapFunctionTool(JsonNode tool) {
        ObjectNode toolSpec = JsonTool.OBJECT_MAPPER.createObjectNode();
        JsonNode function = tool.path("function");
        // Without a "function" object the result is a toolSpec with no fields; otherwise
        // parameters go under inputSchema.json, so {"type":"object"} becomes
        // {"inputSchema":{"json":{"type":"object"}}}.
        if (!function.isMissingNode()) {
            toolSpec.set("name", function.path("name"));
            toolSpec.set("description", function.path("description"));
            ObjectNode inputSchema = JsonTool.OBJECT_MAPPER.createObjectNode();
            inputSchema.set("json", function.path("parameters"));
            toolSpec.set("inputSchema", inputSchema);
        }
        return JsonTool.OBJECT_MAPPER.createObjectNode().set("toolSpec", toolSpec);
    }
}
