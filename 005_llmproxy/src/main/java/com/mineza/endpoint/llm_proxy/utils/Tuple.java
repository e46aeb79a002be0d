/*
 * Immutable three-value holder, produced by Pair.with.
 */
package com.mineza.endpoint.llm_proxy.utils;

public record Tuple<U, T, V>(U first, T second, V third) {}
