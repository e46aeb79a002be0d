/*
 * Classifies an upstream LLM response as an error, a single JSON answer, a stream or unknown, from
 * its status and Content-Type. It reads usage counts, the model name and finish reasons out of a
 * JSON body. Each value is looked up at fixed JSON pointers that cover the several body shapes,
 * keeping only a value of the right JSON type.
 */
package com.mineza.endpoint.llm_proxy;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

/**
 * Reads what the gateway needs from an LLM response: how to handle it, and the usage, model and
 * finish reasons its body reports, in the OpenAI, Anthropic, Gemini and Bedrock shapes (plain or
 * wrapped in a streamed event).
 */
@UtilityClass
public class ResponseUtils {

    public enum ResponseType {
        ERROR,
        UNKNOWN,
        IMMEDIATE_RESPONSE,
        STREAM,
    }

    /**
     * Candidate locations for one value across the supported body shapes, in snake_case, camelCase
     * and nested event forms.
     */
    private static final List<JsonPointer> INPUT_TOKENS = pointers(
        "/usage/prompt_tokens",
        "/usage/input_tokens",
        "/response/usage/input_tokens",
        "/message/usage/input_tokens",
        "/usageMetadata/promptTokenCount",
        "/usage/inputTokens",
        "/input_tokens"
    );
    private static final List<JsonPointer> OUTPUT_TOKENS = pointers(
        "/usage/completion_tokens",
        "/usage/output_tokens",
        "/response/usage/output_tokens",
        "/message/usage/output_tokens",
        "/usageMetadata/candidatesTokenCount",
        "/usage/outputTokens"
    );
    private static final List<JsonPointer> MODEL = pointers("/model", "/response/model", "/message/model", "/modelVersion");

    public static ResponseType responseReaction(final HttpExecutionContext ctx) {
        int status = ctx.response().status();
        // Any status outside 2xx, such as 304 or 500, is ERROR before the headers are looked at.
        if (status < 200 || status >= 300) {
            return ResponseType.ERROR;
        }
        String contentType = ctx.response().headers().get("Content-Type");
        if (contentType == null) {
            return ResponseType.UNKNOWN;
        }
        // Lowercasing lets "Text/Event-Stream; charset=utf-8" match, and startsWith tolerates
        // parameters after the media type.
        String type = contentType.toLowerCase();
        if (type.startsWith("text/event-stream") || type.startsWith("application/vnd.amazon.eventstream")) {
            return ResponseType.STREAM;
        }
        // Any type containing json, such as application/problem+json, counts as a single JSON
        // answer.
        return type.contains("json") ? ResponseType.IMMEDIATE_RESPONSE : ResponseType.UNKNOWN;
    }

    /**
     * The input token count, or a missing node when the body reports none.
     */
    public static JsonNode getInputTokens(final JsonNode response) {
        return JsonTool.getField(response, INPUT_TOKENS, JsonNode::isNumber);
    }

    public static JsonNode getOutputTokens(final JsonNode response) {
        return JsonTool.getField(response, OUTPUT_TOKENS, JsonNode::isNumber);
    }

    public static JsonNode getModel(final JsonNode response) {
        return JsonTool.getField(response, MODEL, JsonNode::isTextual);
    }

    /**
     * Finish reasons of every choice or candidate, else the single stop reason the body reports.
     */
    public static List<String> getFinishReasons(final JsonNode response) {
        List<String> reasons = new ArrayList<>();
        // A missing choices or candidates array has size 0 and adds nothing. In each item,
        // finish_reason wins over finishReason, and null or non-text reasons are dropped.
        Stream.of(response.path("choices"), response.path("candidates"))
            .flatMap(list -> Stream.iterate(0, i -> i < list.size(), i -> i + 1).map(list::get))
            .map(item -> item.has("finish_reason") ? item.get("finish_reason") : item.path("finishReason"))
            .filter(JsonNode::isTextual)
            .forEach(reason -> reasons.add(reason.asText()));
        // Stop reasons are read only when no choice or candidate gave a reason. For example, a
        // body with stop_reason "end_turn" and no choices gives ["end_turn"].
        if (reasons.isEmpty()) {
            JsonNode stop = JsonTool.getField(response, pointers("/stop_reason", "/stopReason", "/delta/stop_reason"), JsonNode::isTextual);
            if (stop.isTextual()) {
                reasons.add(stop.asText());
            }
        }
        return reasons;
    }

    private static List<JsonPointer> pointers(String... expressions) {
        // The pointer lists are built in static initializers, so a malformed expression fails when
        // the class loads.
        return Stream.of(expressions).map(JsonPointer::compile).toList();
    }
}
