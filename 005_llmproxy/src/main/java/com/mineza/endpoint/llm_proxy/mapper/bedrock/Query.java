/*
 * Models a Bedrock-style conversation request as nested records. A query holds messages plus
 * system text blocks, and each message pairs a role with content items. The static factories build
 * the two tool kinds by wrapping their fields in inner params records.
 */
package com.mineza.endpoint.llm_proxy.mapper.bedrock;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;

public record Query(Collection<Message> messages, Collection<Content.Text> system) {

    public record Message(String role, Collection<? extends Content> content) {}

    /**
     * Sealed to exactly these four kinds, so a switch over Content can be exhaustive without a
     * default branch.
     */
    sealed interface Content permits Content.Text, Content.ToolUse, Content.ToolResult, Content.Json {

        record Text(String text) implements Content {}

        record Json(JsonNode json) implements Content {}

        record ToolUse(UseParams toolUse) implements Content {
            record UseParams(JsonNode input, String name, String toolUseId) {}
        }

        record ToolResult(ResultParams toolResult) implements Content {
            /**
             * A tool result's content is itself a collection of Content, so results may hold any
             * of the four kinds.
             */
            record ResultParams(String toolUseId, Collection<Content> content) {}
        }

        static Text text(String text) {
            return new Text(text);
        }

        static Json json(JsonNode json) {
            return new Json(json);
        }

        static ToolUse toolUse(JsonNode input, String name, String toolUseId) {
            return new ToolUse(new ToolUse.UseParams(input, name, toolUseId));
        }

        static ToolResult toolResult(String toolUseId, Collection<Content> content) {
            return new ToolResult(new ToolResult.ResultParams(toolUseId, content));
        }
    }
}
