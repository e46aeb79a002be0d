/*
 * Reads parts of a Bedrock reply. getFirstTextContent returns the first content block whose text
 * field is a JSON string. endReason maps Bedrock stop reasons to chat finish reasons, and returns
 * null for unknown ones so the caller picks the fallback.
 */
package com.mineza.endpoint.llm_proxy.mapper.bedrock;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class InternalReplyParserHelper {

    /** value of /output/message/content/*\/text + optional warning if multiple candidates */
    public record TextPart(String text, String warning) {
        public TextPart(String text, String warning) {
            // Blank text is stored as null, so "   " yields a TextPart with no text.
            this.text = StringUtils.isBlank(text) ? null : text;
            this.warning = warning;
        }

        public TextPart() {
            this(null, null);
        }
    }

    public static @NonNull TextPart getFirstTextContent(JsonNode payload) {
        var content = payload.at("/output/message/content");
        String warningMessage = null;
        // The warning counts every block, so one tool block plus one text block still warns.
        if (content.size() > 1) {
            warningMessage = "more than one content found (%d), using the first text one".formatted(content.size());
        }
        if (content.isArray()) {
            for (var node : content) {
                var text = node.at("/text");
                if (text.isTextual()) {
                    return new TextPart(text.asText(), warningMessage);
                }
            }
        }
        // No content array, or no textual block, gives a TextPart with null text and no warning.
        return new TextPart();
    }

    public static String endReason(String stopReason) {
        return switch (stopReason) {
            case "end_turn", "stop_sequence" -> "stop";
            case "tool_use" -> "tool_calls";
            case "max_tokens", "model_context_window_exceeded" -> "length";
            case "guardrail_intervened", "content_filtered" -> "content_filter";
            // A null stop reason maps to null instead of throwing.
            case null, default -> null;
        };
    }

}
