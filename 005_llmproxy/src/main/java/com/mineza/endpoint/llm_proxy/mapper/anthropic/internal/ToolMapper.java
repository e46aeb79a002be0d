/*
 * Builds a new array of tool definitions, each with a name, an optional description and an
 * input_schema. It takes tool entries in either a nested form, under "function", or a flat form
 * whose "type" is "function". Entries in neither form are dropped.
 */
package com.mineza.endpoint.llm_proxy.mapper.anthropic.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import org.jspecify.annotations.NonNull;

public class ToolMapper {


    private ToolMapper() {

    }
    /**
     * Iterating a JsonNode that is not a container yields no elements, so a missing or scalar
     * tools value returns an empty array.
     */
    public static ArrayNode mapTools(JsonNode tools) {
        ArrayNode anthropicTools = JsonTool.OBJECT_MAPPER.createArrayNode();

        for (JsonNode tool : tools) {

            JsonNode fn = tool.path("function");

            // The nested form wins whenever "function" is present, and the tool's own "type" is
            // not checked in this branch.
            if (! fn.isMissingNode()) {
                ObjectNode anthropicTool = mapTool(fn);
                anthropicTools.add(anthropicTool);
            } else // OpenAI format: directly in tool
                if ("function".equals(tool.path("type").asText())) {
                    ObjectNode anthropicTool = mapTool(tool);
                    anthropicTools.add(anthropicTool);
                }

        }
        return anthropicTools;
    }

    /**
     * When "parameters" is absent, input_schema falls back to {"type":"object"}. When it is
     * present, the parameters value is placed under input_schema unchanged.
     */
    private static @NonNull ObjectNode mapTool(JsonNode fn) {
        ObjectNode anthropicTool = JsonTool.OBJECT_MAPPER.createObjectNode();
        anthropicTool.put("name", fn.path("name").asText());

        if (fn.has("description")) {
            anthropicTool.put("description",
                    fn.path("description").asText());
        }

        anthropicTool.set("input_schema",
                fn.has("parameters")
                        ? fn.path("parameters")
                        : JsonTool.OBJECT_MAPPER.createObjectNode().put("type", "object"));
        return anthropicTool;
    }
}
