/*
 * Immutable two-value holder that can grow into a Tuple.
 */
package com.mineza.endpoint.llm_proxy.utils;

import java.util.function.Function;

public record Pair<U, T>(U first, T second) {
    public <V> Tuple<U, T, V> with(V third) {
        return new Tuple<>(first, second, third);
    }

    /**
     * Applies f to first only; second is kept.
     */
    public <V> Pair<V, T> mapFirst(Function<U, V> f) {
        return new Pair<>(f.apply(first()), second());
    }
}
