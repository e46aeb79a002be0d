package com.mineza.endpoint.llm_proxy.models;

/**
 * Typed holder for the {@code input} (prompt) and {@code output}
 * (completion) token counts. The type parameter lets each provider keep
 * its native numeric type.
 *
 * @param input  prompt tokens
 * @param output completion tokens
 */
public record Tokens<T extends Number>(T input, T output) {}
