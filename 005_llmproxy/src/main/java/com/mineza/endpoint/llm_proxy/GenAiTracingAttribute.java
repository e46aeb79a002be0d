/*
 * Lists the GenAI attributes written into traces, each constant holding its attribute key string
 * so callers never spell a key by hand.
 */
package com.mineza.endpoint.llm_proxy;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * GenAI trace attributes, named as the OpenTelemetry GenAI conventions name them.
 */
@AllArgsConstructor
@Getter
public enum GenAiTracingAttribute {
    PROVIDER_NAME("gen_ai.provider.name"),
    OPERATION_NAME("gen_ai.operation.name"),
    REQUEST_MODEL("gen_ai.request.model"),
    RESPONSE_MODEL("gen_ai.response.model"),
    TEMPERATURE("gen_ai.request.temperature"),
    TOP_P("gen_ai.request.top_p"),
    MAX_TOKENS("gen_ai.request.max_tokens"),
    FINISH_REASONS("gen_ai.response.finish_reasons"),
    INPUT_TOKENS("gen_ai.usage.input_tokens"),
    OUTPUT_TOKENS("gen_ai.usage.output_tokens"),
    CACHE_READ_INPUT_TOKENS("gen_ai.usage.cache_read.input_tokens"),
    CACHE_CREATION_INPUT_TOKENS("gen_ai.usage.cache_creation.input_tokens");

    /**
     * The key as it appears in a trace; Lombok's getKey() returns it.
     */
    private final String key;
}
