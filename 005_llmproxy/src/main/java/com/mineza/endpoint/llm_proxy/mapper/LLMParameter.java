/*
 * Request parameters known to the mappers; errors report them by lowercased name.
 */
package com.mineza.endpoint.llm_proxy.mapper;

public enum LLMParameter {
    DIMENSIONS,
    ENCODING_FORMAT,
    INPUT,
    MAX_TOKENS,
    SEED,
    STOP,
    STREAM,
    TEMPERATURE,
    TOOL_CHOICE,
    TOOLS,
    TOP_K,
    TOP_P,
}
