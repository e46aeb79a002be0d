package com.mineza.endpoint.llm_proxy.mapper.bedrock.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.mapper.MappingException;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.InternalReplyParserHelper;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;
import com.mineza.endpoint.llm_proxy.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Maps Bedrock messages to OpenAI chat based response format.
 * <p>
 * The messages return by this mapper depends on the passed chat type, either {@code chat.completion} or {@code chat.completion.chunk}.
 * It returns also a collection of warnings that should be added to the execution context.
 */
public class MessageMapper {

    private MessageMapper() {}

    /**
     * Builds a one-element choices array with index 0, plus the warnings for the execution
     * context. "chat.completion.chunk" puts the message under "delta"; any other object type puts
     * it under "message".
     */
    public static Pair<JsonNode, Collection<String>> map(JsonNode payload, String objectType) {
        var warns = new ArrayList<String>();

        var part = toPart(payload);
        if (part.warning() != null) {
            warns.add(part.warning());
        }

        var choice = JsonTool.OBJECT_MAPPER.createObjectNode();
        choice.put("index", 0);
        choice.set("chat.completion.chunk".equals(objectType) ? "delta" : "message", part.messageNode());

        // stopReason is read from the top level of the Bedrock payload, not from output/message.
        choice.put("finish_reason", InternalReplyParserHelper.endReason(payload.at("/stopReason").asText()));

        return new Pair<>(JsonTool.OBJECT_MAPPER.createArrayNode().add(choice), warns);
    }

    /**
     * Converts Bedrock assistant message content to OpenAI format.
     * <p>
     * This handles the Part structure where content is always an array.
     * It extracts text parts and tool calls from the Bedrock response.
     */
    private static Part toPart(JsonNode payload) {
        // A missing content path yields a MissingNode, which iterates as empty, so the result is
        // Unsupported with no warning.
        JsonNode content = payload.at("/output/message/content");
        String textPart = null;
        List<JsonNode> toolCallParts = new ArrayList<>();
        int textCount = 0;
        // A block may carry text, toolUse or both, and each is checked on its own. Every text
        // block is counted but only the first is kept, so three text blocks give the warning
        // "(3)".
        for (JsonNode node : content) {
            JsonNode text = node.at("/text");
            if (text.isTextual()) {
                if (textPart == null) {
                    textPart = text.asText();
                }
                textCount++;
            }
            JsonNode toolUse = node.at("/toolUse");
            if (!toolUse.isMissingNode()) {
                toolCallParts.add(toolUse);
            }
        }
        String warningMessage = null;
        if (textCount > 1) {
            warningMessage = "more than one text part found (%d), using the first text one".formatted(textCount);
        }

        // Build OpenAI message with Part structure
        if (!toolCallParts.isEmpty()) {
            // Assistant message with tool calls
            return new Part.ToolCall(toolCallParts, textPart, warningMessage);
        } else if (textPart != null) {
            // Reached only when no toolUse block exists. Tool calls take priority, and any text
            // then rides along as content.
            return new Part.Text(textPart, warningMessage);
        } else {
            // Here textCount is 0, so the warning is always null.
            return new Part.Unsupported(warningMessage);
        }
    }

    /**
     * Represents assistant message content
     */
    public sealed interface Part permits Part.Text, Part.ToolCall, Part.Unsupported {
        @Nullable
        String warning();

        ObjectNode messageNode();

        record Text(String text, String warning) implements Part {
            @Override
            public ObjectNode messageNode() {
                ObjectNode msg = JsonTool.OBJECT_MAPPER.createObjectNode();
                msg.put("role", "assistant");
                msg.put("content", text);
                return msg;
            }
        }
        /**
         * When text is null, "content" is left out instead of being written as null.
         */
        record ToolCall(List<JsonNode> toolCalls, String text, String warning) implements Part {
            @Override
            public ObjectNode messageNode() {
                ObjectNode msg = JsonTool.OBJECT_MAPPER.createObjectNode();
                msg.put("role", "assistant");

                // Keep the textual message alongside the tool calls when one is provided
                if (text != null) {
                    msg.put("content", text);
                }

                // Add tool_calls array to OpenAI message
                ArrayNode toolCallsArray = msg.putArray("tool_calls");
                for (JsonNode toolCall : toolCalls) {
                    ObjectNode toolCallItem = toolCallsArray.addObject();
                    toolCallItem.put("id", toolCall.at("/toolUseId").asText());
                    toolCallItem.put("type", "function");
                    ObjectNode function = toolCallItem.putObject("function");
                    function.put("name", toolCall.at("/name").asText());
                    try {
                        // Arguments must be a JSON string, not an object, so the input is
                        // serialized. For example {"city":"Paris"} becomes "{\"city\":\"Paris\"}".
                        function.put("arguments", JsonTool.OBJECT_MAPPER.writeValueAsString(toolCall.at("/input")));
                    } catch (JsonProcessingException e) {
                        throw new MappingException.ResponseMappingException("Unable to serialize tool call arguments", "toolCallArguments", e);
                    }
                }
                return msg;
            }
        }
        record Unsupported(String warning) implements Part {
            @Override
            public ObjectNode messageNode() {
                // In map(), Jackson's set() stores this null as JSON null under "message" or
                // "delta".
                return null;
            }
        }
    }
}
