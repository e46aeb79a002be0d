package com.mineza.endpoint.llm_proxy.mapper.gemini.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.mapper.MappingException;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

/**
 * Maps OpenAI tool definitions into one Gemini tool that holds all the function declarations.
 */
public class ToolMapper {

    private ToolMapper() {}

    public static ObjectNode mapAllTools(JsonNode tools) {
        // Produces a Gemini tool in the form { "functionDeclarations": [ { "name", "description", "parameters" } ] }

        ObjectNode result = JsonTool.OBJECT_MAPPER.createObjectNode();

        // Null or non-array tools give an empty object with no functionDeclarations. An empty
        // array gives an empty list.
        if (tools != null && tools.isArray()) {
            ArrayNode functionDeclarations = result.putArray("functionDeclarations");
            for (JsonNode tool : tools) {
                if ("function".equals(tool.path("type").asText())) {
                    functionDeclarations.add(mapFunctionTool(tool));
                } else {
                    // One unsupported tool type fails the whole request. No tool is skipped.
                    throw new MappingException.RequestMappingException("Unsupported tool type: '" + tool.path("type").asText() + "'", "tools");
                }
            }
        }

        return result;
    }

    /**
     * Copies only name, description and parameters. Any other field of the tool is dropped.
     */
    public static ObjectNode mapFunctionTool(JsonNode tool) {
        ObjectNode result = JsonTool.OBJECT_MAPPER.createObjectNode();

        // tool can be in a union form of "responseTool" || "completionTool" ...
        // When under the "function" key, we're under the "completionTool" form
        // If not, we're under the flat format "responseTool" form
        var function = tool.path("function");
        // A nested function key means the chat completion form. Otherwise the fields are read from
        // the top level of the tool.
        if (!function.isMissingNode()) {
            result.set("name", function.path("name"));
            result.set("description", function.path("description"));
            result.set("parameters", function.path("parameters"));
        } else {
            result.set("name", tool.path("name"));
            result.set("description", tool.path("description"));
            result.set("parameters", tool.path("parameters"));
        }
        return result;
    }
}
