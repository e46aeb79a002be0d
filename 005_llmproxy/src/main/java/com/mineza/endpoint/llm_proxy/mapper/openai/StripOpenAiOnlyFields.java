package com.mineza.endpoint.llm_proxy.mapper.openai;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.llmbridge4j.core.capability.ConstraintContext;
import io.gravitee.llmbridge4j.core.capability.ConstraintRule;
import io.gravitee.llmbridge4j.core.fidelity.LossEvent;
import io.gravitee.llmbridge4j.core.fidelity.PathDomain;
import io.gravitee.llmbridge4j.core.fidelity.Phase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * {@link ConstraintRule} that removes OpenAI-only top-level fields
 * from the request body.
 *
 * <p>Fields scrubbed:
 *
 * <ul>
 *   <li>{@code safety_identifier}</li>
 *   <li>{@code prompt_cache_key}</li>
 *   <li>{@code service_tier}</li>
 *   <li>{@code store}</li>
 * </ul>
 *
 * <p>Each removal is recorded as a {@link LossEvent#droppedAt} so
 * downstream fidelity classification sees the lossy effect.
 */
public final class StripOpenAiOnlyFields implements ConstraintRule {

    /**
     * OpenAI-only top-level field names.
     */
    private static final Set<String> OPENAI_ONLY_FIELDS = Set.of(
            "safety_identifier",
            "prompt_cache_key",
            "service_tier",
            "store"
    );

    @Override
    public List<LossEvent> enforce(ConstraintContext ctx) {
        List<LossEvent> losses = new ArrayList<>(OPENAI_ONLY_FIELDS.size());
        OPENAI_ONLY_FIELDS.forEach(field -> {
            // Absent fields return null and are skipped, so a body without any of them yields an
            // empty list.
            JsonNode removed = ctx.body().remove(field);
            if (removed != null) {
                // The reason code appends the field name, for example
                // "openai_compatible_strict_store", and the path "/store" is given twice.
                losses.add(LossEvent.droppedAt(
                        ctx.providerId(),
                        "/" + field,
                        "openai_compatible_strict_" + field,
                        removed,
                        PathDomain.NATIVE_TARGET,
                        Phase.EGRESS,
                        "/" + field
                ));
            }
        });
        // Returns an unmodifiable copy; event order follows Set.of iteration, which is
        // unspecified.
        return List.copyOf(losses);
    }
}
