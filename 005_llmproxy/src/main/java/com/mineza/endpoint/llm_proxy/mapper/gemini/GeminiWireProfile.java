package com.mineza.endpoint.llm_proxy.mapper.gemini;

import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.WirePolicy;

import java.util.List;

/**
 * Applies Gemini's wire restrictions as {@link io.gravitee.llmbridge4j.core.capability.ConstraintRule rules}:
 * undeclared top-level fields are stripped and schemas are narrowed to the
 * {@link GeminiSchemaSubset Gemini subset}.
 */
public final class GeminiWireProfile {

    private GeminiWireProfile() {}

    /** Wraps a Gemini request mapper with the Gemini constraint rules. */
    public static RequestMapper apply(RequestMapper mapper) {
        // Both top-level fields the schema rule visits, tools and generationConfig, are declared
        // keys, so the strip rule keeps them.
        return new WirePolicy(mapper, "gemini", List.of(
            new StripUndeclaredTopLevelFields(),
            new NarrowSchemasToGeminiSubset()
        ));
    }
}
