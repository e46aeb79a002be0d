package com.mineza.endpoint.llm_proxy.mapper.gemini;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.llmbridge4j.core.capability.ConstraintContext;
import io.gravitee.llmbridge4j.core.capability.ConstraintRule;
import io.gravitee.llmbridge4j.core.fidelity.LossEvent;
import io.gravitee.llmbridge4j.core.fidelity.PathDomain;
import io.gravitee.llmbridge4j.core.fidelity.Phase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Removes every top-level {@code generateContent}-request field Gemini does not declare, recording
 * each drop as a native-target {@link LossEvent} with
 * {@link io.gravitee.llmbridge4j.core.fidelity.Phase#EGRESS} at its native {@code /{field}}.
 *
 * <p><b>Scope:</b> top-level only; nested fields are left untouched.</p>
 */
public final class StripUndeclaredTopLevelFields implements ConstraintRule {

    /** The declared top-level keys of a Gemini generateContent request; everything else is dropped. */
    private static final Set<String> DECLARED = Set.of(
        "contents", "systemInstruction", "tools", "toolConfig", "generationConfig",
        "serviceTier", "safetySettings", "cachedContent", "labels"
    );

    /** Internal metadata bag: not a Gemini field, dropped with its own reason code. */
    private static final String METADATA_BAG = "metadata";

    @Override
    public List<LossEvent> enforce(ConstraintContext ctx) {
        // Names are collected first so that nothing is removed from the body while its properties
        // are being iterated.
        List<String> undeclared = ctx.body().properties().stream()
            .map(Map.Entry::getKey)
            .filter(name -> !DECLARED.contains(name))
            .toList();
        // One loss per removed field; the list is empty when every key is declared.
        List<LossEvent> losses = new ArrayList<>(undeclared.size());
        for (String field : undeclared) {
            // The internal metadata bag gets a distinct reason code so it is not mistaken for caller data.
            JsonNode removed = ctx.body().remove(field);
            // For example, a top-level "user" field is reported at "/user" as both source and
            // native path.
            losses.add(LossEvent.droppedAt(ctx.providerId(), "/" + field,
                METADATA_BAG.equals(field) ? "gemini_undeclared_metadata_bag" : "gemini_undeclared_top_level_field",
                removed,
                PathDomain.NATIVE_TARGET, Phase.EGRESS, "/" + field));
        }
        return List.copyOf(losses);
    }
}
