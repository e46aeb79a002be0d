package com.mineza.endpoint.llm_proxy.mapper.gemini.internal;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

/**
 * Takes care of mapping the ToolChoice argument ("tool_choice") in the request to a Gemini compatible one ("toolConfig")
 */
public class ToolChoiceMapper {

    private ToolChoiceMapper() {}

    public static ObjectNode mapToToolConfig(String toolChoice) {
        // Null means no tool_choice was sent, so toolConfig is left out of the request.
        if (toolChoice != null) {
            ObjectNode toolConfig = JsonTool.OBJECT_MAPPER.createObjectNode();
            toolConfig.set("functionCallingConfig", mapToFunctionCallingConfig(toolChoice));
            return toolConfig;
        } else {
            return null;
        }
    }

    // Any other value is taken as the name of the only allowed function
    private static ObjectNode mapToFunctionCallingConfig(String toolChoice) {
        ObjectNode result = JsonTool.OBJECT_MAPPER.createObjectNode();
        // Built on every call but only used by the default branch.
        ArrayNode arrayNode = JsonTool.OBJECT_MAPPER.createArrayNode();
        arrayNode.add(toolChoice);
        // required maps to ANY. Any other string is taken as a function name: for example, lookup
        // gives mode ANY limited to [lookup].
        return switch (toolChoice) {
            case "auto" -> result.put("mode", "AUTO");
            case "none" -> result.put("mode", "NONE");
            case "required" -> result.put("mode", "ANY");
            default -> result.put("mode", "ANY").set("allowed_function_names", arrayNode);
        };
    }
}
