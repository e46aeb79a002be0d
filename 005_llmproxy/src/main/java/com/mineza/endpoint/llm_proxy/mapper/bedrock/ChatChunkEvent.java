/*
 * Describes one OpenAI-style streaming chunk with nested choice, delta and tool-call records.
 * Jackson annotations give the snake_case JSON names.
 */
package com.mineza.endpoint.llm_proxy.mapper.bedrock;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One OpenAI {@code chat.completion.chunk} event, as the Bedrock stream is translated into.
 */
record ChatChunkEvent(String id, String object, long created, String model, List<Choice> choices) {

    /**
     * Only finish_reason and tool_calls are renamed; every other component keeps its own name in
     * JSON.
     */
    record Choice(int index, Delta delta, @JsonProperty("finish_reason") String finishReason) {}

    record Delta(String role, String content, @JsonProperty("tool_calls") List<ToolCallDelta> toolCalls) {}

    record ToolCallDelta(int index, String id, String type, Function function) {}

    record Function(String name, String arguments) {}
}
