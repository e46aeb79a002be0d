/*
 * Holds embedding content as a collection of text parts, each wrapping one string.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini.embeddings;

import java.util.Collection;

public record EmbeddingContent(
        Collection<Text> parts
) {

    public record Text(String text) {}
}
