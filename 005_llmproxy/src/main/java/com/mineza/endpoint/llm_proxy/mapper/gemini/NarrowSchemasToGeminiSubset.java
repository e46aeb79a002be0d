/*
 * Narrows each JSON Schema in an outgoing Gemini request body to the subset computed by
 * GeminiSchemaSubset and reports what changed. enforce visits each object entry under
 * tools[].functionDeclarations[] and the generationConfig object, and passes each to narrowInto.
 * narrowInto replaces the schema field in place on the request body held by the context. Each
 * rewrite can add up to three LossEvents, one per kind of change, all at the JSON Pointer of that
 * field.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.llmbridge4j.core.capability.ConstraintContext;
import io.gravitee.llmbridge4j.core.capability.ConstraintRule;
import io.gravitee.llmbridge4j.core.fidelity.LossEvent;
import io.gravitee.llmbridge4j.core.fidelity.PathDomain;
import io.gravitee.llmbridge4j.core.fidelity.Phase;

import java.util.ArrayList;
import java.util.List;

/**
 * Narrows JSON Schemas to Gemini's native subset ({@link GeminiSchemaSubset}) and records the
 * loss: a removed, coerced or truncated keyword is never silently stripped — it is reported as a
 * {@link LossEvent} at the native path of the rewritten schema.
 *
 * <p>Two sites — a tool's {@code parameters} ({@code tools[].functionDeclarations[].parameters})
 * and the structured-output schema ({@code generationConfig.responseSchema}).</p>
 */
public final class NarrowSchemasToGeminiSubset implements ConstraintRule {

    private static final String TOOLS = "tools";
    private static final String FUNCTION_DECLARATIONS = "functionDeclarations";
    private static final String PARAMETERS = "parameters";
    private static final String GENERATION_CONFIG = "generationConfig";
    private static final String RESPONSE_SCHEMA = "responseSchema";

    @Override
    public List<LossEvent> enforce(ConstraintContext ctx) {
        List<LossEvent> losses = new ArrayList<>();

        JsonNode tools = ctx.body().get(TOOLS);
        if (tools != null && tools.isArray()) {
            for (int t = 0; t < tools.size(); t++) {
                JsonNode declarations = tools.get(t).path(FUNCTION_DECLARATIONS);
                // A missing functionDeclarations yields a missing node, which is not an array, so
                // such tool entries are skipped.
                if (!declarations.isArray()) {
                    continue;
                }
                for (int d = 0; d < declarations.size(); d++) {
                    // Non-object declarations are skipped, since narrowInto needs an ObjectNode to
                    // write the rewritten schema back.
                    if (declarations.get(d) instanceof ObjectNode declaration) {
                        // For example, t = 0 and d = 2 give
                        // "/tools/0/functionDeclarations/2/parameters".
                        String nativePath = "/" + TOOLS + "/" + t + "/" + FUNCTION_DECLARATIONS + "/" + d + "/" + PARAMETERS;
                        narrowInto(ctx, losses, declaration, PARAMETERS, nativePath);
                    }
                }
            }
        }

        // The pattern fails on an absent or non-object generationConfig, so no responseSchema is
        // narrowed then.
        if (ctx.body().get(GENERATION_CONFIG) instanceof ObjectNode generationConfig) {
            String nativePath = "/" + GENERATION_CONFIG + "/" + RESPONSE_SCHEMA;
            narrowInto(ctx, losses, generationConfig, RESPONSE_SCHEMA, nativePath);
        }
        return List.copyOf(losses);
    }

    /** Rewrites {@code holder.field} in place to the native subset and records its loss, if any. */
    private static void narrowInto(ConstraintContext ctx, List<LossEvent> losses, ObjectNode holder,
            String field, String nativePath) {
        JsonNode schema = holder.get(field);
        // An absent or non-object schema is left as it is and records no loss.
        if (schema == null || !schema.isObject()) {
            return;
        }
        GeminiSchemaSubset.Rewrite rewrite = GeminiSchemaSubset.of(schema);
        // The local schema still refers to the original node, which the truncation loss below
        // reports as its source value.
        holder.set(field, rewrite.schema());
        if (!rewrite.removedKeywords().isEmpty()) {
            losses.add(loss(ctx, nativePath, "gemini_schema_keywords_unsupported",
                names(rewrite.removedKeywords()), rewrite.schema()));
        }
        if (!rewrite.coercedKeywords().isEmpty()) {
            losses.add(loss(ctx, nativePath, "gemini_schema_keywords_coerced",
                names(rewrite.coercedKeywords()), rewrite.schema()));
        }
        if (rewrite.truncated()) {
            // Unlike the keyword losses, truncation reports the whole original schema rather than
            // a list of names.
            losses.add(loss(ctx, nativePath, "gemini_schema_recursion_truncated", schema, rewrite.schema()));
        }
    }

    private static LossEvent loss(ConstraintContext ctx, String nativePath, String reasonCode,
            JsonNode sourceValue, JsonNode mappedValue) {
        return LossEvent.coercedAt(ctx.providerId(), nativePath, reasonCode, sourceValue, mappedValue,
            PathDomain.NATIVE_TARGET, Phase.EGRESS, nativePath);
    }

    /**
     * Turns keyword names into a JSON array so they can serve as a loss's source value.
     */
    private static ArrayNode names(List<String> keywords) {
        ArrayNode out = JsonNodeFactory.instance.arrayNode();
        keywords.forEach(out::add);
        return out;
    }
}
