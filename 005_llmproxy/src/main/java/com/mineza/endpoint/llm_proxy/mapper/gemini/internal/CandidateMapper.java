package com.mineza.endpoint.llm_proxy.mapper.gemini.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.mapper.MappingException;
import com.mineza.endpoint.llm_proxy.mapper.gemini.InternalReplyParserHelper;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.Nullable;

/**
 * Turns Gemini candidates into OpenAI choices for both the whole and the streamed chat completion
 * replies.
 */
public class CandidateMapper {

    private CandidateMapper() {}

    public static record CandidateResult(JsonNode choices, Collection<String> warnings) {}

    /**
     * Maps all the Gemini candidates to Open-AI choices, collecting the mapping warnings. Streamed
     * tool calls are numbered from toolCallIndex, the stream's count.
     */
    public static CandidateResult mapAllCandidates(JsonNode candidates, String objectType, @Nullable AtomicInteger toolCallIndex) {
        // The stream is sequential, so the warnings and the index below are filled in candidate
        // order. The addAll combiner only comes into play for parallel streams.
        ArrayList<String> warns = new ArrayList<>();

        // Choice indexes follow candidate order: 0, 1, 2 and so on.
        final AtomicInteger index = new AtomicInteger(0);
        final boolean chunk = "chat.completion.chunk".equals(objectType);
        final ArrayNode choices = StreamSupport.stream(candidates.spliterator(), false)
            .map(e -> {
                Candidate candidate = getCandidatePart(e);
                // Add a warning if any
                if (candidate.warning() != null) {
                    warns.add(candidate.warning());
                }

                String finishReason = InternalReplyParserHelper.endReason(e.at("/finishReason").asText());
                // A tool call candidate that ends with stop is reported as tool_calls, which is
                // what OpenAI clients expect. Any other finish reason is kept as mapped.
                if (candidate instanceof Candidate.ToolCall && "stop".equals(finishReason)) {
                    // At the "finish" point, the finish requires a slight modification, only when there are
                    // tool calls.
                    finishReason = "tool_calls";
                }

                final ObjectNode choice = JsonTool.OBJECT_MAPPER.createObjectNode();
                choice.put("index", index.getAndIncrement());
                // Streamed chunks put the message under delta and whole replies put it under
                // message. For an Unsupported candidate the node is null, which Jackson stores as
                // JSON null.
                ObjectNode message = candidate.messageNode();
                if (chunk && message != null) {
                    // A streamed tool call names its position in the stream, so a client keeps the calls apart.
                    for (JsonNode toolCall : message.path("tool_calls")) {
                        ((ObjectNode) toolCall).put("index", toolCallIndex.getAndIncrement());
                    }
                }
                choice.set(chunk ? "delta" : "message", message);

                choice.put("finish_reason", finishReason);

                return choice;
            })
            .collect(JsonTool.OBJECT_MAPPER::createArrayNode, ArrayNode::add, ArrayNode::addAll);

        return new CandidateResult(choices, warns);
    }

    /**
     * Identifies the kind of message which has been sent back from the parts of a candidate:
     * - an unsupported content
     * - text (might have a warning)
     * - an array of toolcall parts.
     */
    public static Candidate getCandidatePart(JsonNode candidate) {
        // Missing, non-array or empty parts give an Unsupported candidate with no warning.
        final JsonNode parts = candidate.at("/content/parts");
        if (!parts.isArray() || parts.isEmpty()) {
            // Something went wrong and we have no part, return an empty response
            return new Candidate.Unsupported(null, null);
        }

        String textPart = null;
        String thoughtSignature = null;
        List<JsonNode> toolCallParts = new ArrayList<>();
        {
            int textCount = 0;
            for (JsonNode part : parts) {
                // The Text part is present if the LLM has something to say.
                var text = part.at("/text");
                if (text.isTextual()) {
                    if (textPart == null) {
                        // capture the first one only on purpose
                        textPart = text.asText();
                    }
                    // Every text part is counted, including the ignored ones, so the warning below
                    // can report the total.
                    textCount++;
                }
                // We support several functionCalls, tools basically.
                var functionCall = part.at("/functionCall");
                // A single part may carry both text and a functionCall. It then counts for both.
                if (!functionCall.isMissingNode()) {
                    // The whole part is kept, not only its functionCall, because its
                    // thoughtSignature is needed to build the call id.
                    toolCallParts.add(part);
                }
                // The thoughtSignature captured, the last one wins
                var partThoughtSignature = part.at("/thoughtSignature");
                if (partThoughtSignature.isTextual()) {
                    thoughtSignature = partThoughtSignature.asText();
                }
            }

            // When we have multiple parts present, we need to generate a warning and only use what we can
            String warningMessage = null;
            if (textCount > 1) {
                // Example: three text parts give a warning naming 3, and only the first text is
                // returned.
                warningMessage = "more than one text part found (%d), using the first text one".formatted(textCount);
            }

            // Tool calls take precedence. Text from the same candidate goes along as content.
            if (!toolCallParts.isEmpty()) {
                return new Candidate.ToolCall(toolCallParts, textPart, warningMessage, thoughtSignature);
            }
            if (textPart != null) {
                return new Candidate.Text(textPart, warningMessage, thoughtSignature);
            }

            // Reached only when parts exist but hold neither text nor function calls, so the
            // warning here is always null.
            return new Candidate.Unsupported(warningMessage, thoughtSignature);
        }
    }

    /**
     * Represent one candidate response. See messageNode() for its content.
     */
    public sealed interface Candidate permits Candidate.Text, Candidate.ToolCall, Candidate.Unsupported {
        @Nullable
        String warning();

        @Nullable
        String thoughtSignature();

        /** OPEN AI: (ChatCompletion body)
         *  the API reply is a single message, indicating the role and the content.
         * IN the case of a tool call, the payload may contain a different key, hence should be
         * explicitly overridden, if not the case, do not implement.
         */
        ObjectNode messageNode();

        /**
         * Typically, it can be intuitively thought that the "messageNodeResponse" and the "messageNode" are  similar, except that
         * one is used for the request and other one is used for the response, however, this is not entirely the case, in the context of a ToolCall.
         * For example, the Role and Content are always the same, for any kind of message, however, in the case of the ToolCall, the messageNodeResponse
         * creates an argument `call_id` instead of `id`.
         */
        default ObjectNode messageNodeResponse() {
            // Only ToolCall differs between the request and response forms.
            return messageNode();
        }

        public static record Text(String text, String warning, @Nullable String thoughtSignature) implements Candidate {
            public ObjectNode messageNode() {
                ObjectNode msg = JsonTool.OBJECT_MAPPER.createObjectNode();
                msg.put("role", "assistant"); // Constant, always "assistant"
                msg.put("content", text);
                return msg;
            }
        }

        public static record ToolCall(
            List<JsonNode> toolCallParts,
            String text,
            String warning,
            @Nullable String thoughtSignature
        ) implements Candidate {
            @Override
            public ObjectNode messageNode() {
                // The chat completion form names the call identifier id.
                return map("id");
            }

            @Override
            public ObjectNode messageNodeResponse() {
                return map("call_id");
            }

            private ObjectNode map(String callIdField) {
                ObjectNode msg = JsonTool.OBJECT_MAPPER.createObjectNode();
                msg.put("role", "assistant"); // Constant, always "assistant"
                // Text accompanying the tool calls, if any
                if (text != null) {
                    msg.put("content", text);
                }
                final ArrayNode toolCallsArray = msg.putArray("tool_calls");

                for (JsonNode part : toolCallParts) {
                    final JsonNode functionCall = part.at("/functionCall");

                    // The tool call id carries the function name, along with the thoughtSignature when there is one.
                    final ObjectNode toolCallItem = toolCallsArray.addObject();
                    final String functionName = functionCall.at("/name").asText();
                    // Example: function lookup with thoughtSignature s1 gives the id lookup:s1.
                    toolCallItem.put(callIdField, buildToolCallId(part, functionName));
                    toolCallItem.put("type", "function");
                    final ObjectNode function = toolCallItem.putObject("function");
                    function.put("name", functionName);
                    try {
                        // Arguments go out as a JSON string, as the OpenAI shape expects, not as a
                        // nested object.
                        function.put("arguments", JsonTool.OBJECT_MAPPER.writeValueAsString(functionCall.at("/args")));
                    } catch (JsonProcessingException e) {
                        // A serialization failure aborts the whole mapping instead of dropping a
                        // single call.
                        throw new MappingException.ResponseMappingException("Unable to serialize tool call arguments", "toolCallArguments", e);
                    }
                }
                return msg;
            }

            private String buildToolCallId(JsonNode part, String functionName) {
                // The "thoughtSignature" is added in the toolCallId itself,
                // compose using [functionName] ":" [selfThoughtSignature]
                var partThoughtSignature = part.at("/thoughtSignature");
                // Without a textual signature, the functionCall id is used when one is present,
                // and otherwise the bare function name.
                if (partThoughtSignature.isTextual()) {
                    return functionName + ":" + partThoughtSignature.asText();
                } else {
                    // Fall back to the function call id, or to the functionName when there is none.
                    return part.at("/functionCall/id").asText(functionName);
                }
            }
        }

        public static record Unsupported(String warning, @Nullable String thoughtSignature) implements Candidate {
            /**
             * The choice then carries a null message, but the warning and thoughtSignature are
             * still available to callers.
             */
            public ObjectNode messageNode() {
                // No message for an unsupported content
                return null;
            }
        }
    }
}
