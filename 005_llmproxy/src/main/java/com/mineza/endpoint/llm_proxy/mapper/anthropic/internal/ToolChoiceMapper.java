/*
 * Turns a tool_choice JSON value into a node with a "type" field, plus "name" for a named
 * function, or into a signal to drop the tools or ignore the value. The sealed Result lets the
 * caller handle each of the three outcomes separately.
 */
package com.mineza.endpoint.llm_proxy.mapper.anthropic.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ToolChoiceMapper {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private ToolChoiceMapper() {}

    /**
     * Set carries the replacement node, RemoveTools asks the caller to drop the tool list as well,
     * and Ignore means no mapped choice exists.
     */
    public sealed interface Result permits Result.Set, Result.RemoveTools, Result.Ignore {
        record Set(ObjectNode node) implements Result {}
        record RemoveTools() implements Result {}
        record Ignore() implements Result {}
    }

    /**
     * toolChoice must not be null, because isTextual is called on it directly.
     */
    public static Result mapToolChoice(JsonNode toolChoice) {
        // Special case: "tools" must be removed as well
        if (toolChoice.isTextual() && "none".equals(toolChoice.asText())) {
            return new Result.RemoveTools();
        }

        // Textual values other than "none" are mapped here: "auto" gives {"type":"auto"},
        // "required" gives {"type":"any"}, and any other string gives Ignore.
        if (toolChoice.isTextual()) {
            return switch (toolChoice.asText()) {
                case "auto" -> new Result.Set(OBJECT_MAPPER.createObjectNode().put("type", "auto"));
                case "required" -> new Result.Set(OBJECT_MAPPER.createObjectNode().put("type", "any"));
                default -> new Result.Ignore();
            };
        }

        // For example, {"function":{"name":"f"}} becomes {"type":"tool","name":"f"}. A missing
        // name yields "" because path().asText() on a missing node returns an empty string.
        if (toolChoice.isObject() && toolChoice.has("function")) {
            ObjectNode tc = OBJECT_MAPPER.createObjectNode();
            tc.put("type", "tool");
            tc.put("name",
                    toolChoice.path("function")
                            .path("name")
                            .asText());
            return new Result.Set(tc);
        }

        // Numbers, booleans and objects without a "function" key all end up here.
        return new Result.Ignore();
    }
}
