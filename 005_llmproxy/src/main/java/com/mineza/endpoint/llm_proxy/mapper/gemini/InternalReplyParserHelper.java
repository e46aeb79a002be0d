/*
 * Static helpers for reading Gemini reply payloads. They extract the first text part of a
 * candidate, translate a finish reason into the proxy's end-reason strings, and check whether
 * every candidate carries a finish reason.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class InternalReplyParserHelper {

    public static @NonNull TextPart getFirstTextPart(final JsonNode candidate) {
        final var parts = candidate.at("/content/parts");
        String warningMessage = null;

        // The warning is set whenever there are several parts, even if the first part holds text.
        // A missing parts node has size 0.
        if (parts.size() > 1) {
            warningMessage = "more than one part found (%d), using the first text one".formatted(parts.size());
        }

        if (parts.isArray()) {
            for (final var part : parts) {
                final var text = part.at("/text");
                if (text.isTextual()) {
                    // The first part whose text is a JSON string ends the search. If that text is
                    // blank, it still ends the loop and becomes a null text.
                    return new TextPart(text.asText(), warningMessage);
                }
            }
        }

        // When no textual part exists, both fields are null and any multi-part warning is dropped.
        return new TextPart();
    }

    public record TextPart(String text, String warning) {
        public TextPart(final String text, final String warning) {
            this.text = StringUtils.isBlank(text) ? null : text;
            this.warning = warning;
        }

        public TextPart() {
            this(null, null);
        }
    }

    /**
     * Null and unlisted reasons fall back to "stop"; for example, "SPII" gives "content_filter"
     * and "MAX_TOKENS" gives "length".
     */
    public static String endReason(final String stopReason) {
        return switch (stopReason) {
            case "PROHIBITED_CONTENT", "SPII" -> "content_filter";
            case "STOP" -> "stop";
            case "MAX_TOKENS" -> "length";
            case null, default -> "stop";
        };
    }

    /**
     * Also returns true when candidates is an empty array, or when it is missing or not an array.
     */
    public static boolean allCandidatesAreFinished(final JsonNode payload) {
        final var candidates = payload.at("/candidates");

        if (candidates.isArray()) {
            boolean finished = true;
            for (final var candidate : candidates) {
                // Once a candidate lacks a textual finishReason, the flag stays false for the rest
                // of the loop.
                finished = finished && candidate.at("/finishReason").isTextual();
            }
            return finished;
        } else {
            return true;
        }
    }
}
