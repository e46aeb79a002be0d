package com.mineza.endpoint.llm_proxy.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.configuration.Model;
import com.mineza.endpoint.llm_proxy.mapper.MappingException;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Maybe;

import org.slf4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Deep-merges a model's configured parameters override (a JSON object, possibly
 * given as an EL expression) into request payloads.
 */
public class DeepMergeJson {

    private static final Logger log = NodeLoggerFactory.getLogger(DeepMergeJson.class);

    private final Maybe<JsonNode> override;

    public DeepMergeJson(HttpExecutionContext ctx, Model model) {
        this.override = mergeModelParameters(ctx, model);
    }

    private static Maybe<JsonNode> mergeModelParameters(HttpExecutionContext ctx, Model model) {
        // With no model or a blank override, the override is empty, and mutate then emits nothing
        // instead of the unchanged payload.
        if (model == null || !StringUtils.hasText(model.getParametersOverride())) {
            return Maybe.empty();
        }
        // This catches exceptions thrown while building the chain. Parse and type errors raised
        // later arrive as Maybe errors from the same ModelParametersException type.
        try {
            return resolveExpression(ctx, model.getParametersOverride())
                .map(DeepMergeJson::parseParameterValue)
                .flatMap(overrideNode ->
                    overrideNode.isObject()
                        ? Maybe.just(overrideNode)
                        : Maybe.error(new MappingException.ModelParametersException("Model parameters are not a JSON object"))
                );
        } catch (Exception e) {
            return Maybe.error(
                new MappingException.ModelParametersException("Error during model parameters injection: " + e.getMessage(), e)
            );
        }
    }

    public Maybe<JsonNode> mutate(JsonNode payload) {
        return override.map(overrideNode -> {
            // An ObjectNode payload is merged in place and returned. A payload that is not a JSON
            // object cannot be cast to one.
            var target = JsonTool.asObjectNode(payload);
            return deepMerge(target, JsonTool.asObjectNode(overrideNode));
        });
    }

    /**
     * Deep-merges {@code source} into {@code target} in-place. Nested {@link ObjectNode}s are
     * merged recursively; any other value in {@code source} overwrites the corresponding entry
     * in {@code target}.
     *
     * @param target the object to merge into (mutated)
     * @param source the object supplying overrides
     * @return {@code target}, for fluent use
     */
    private static ObjectNode deepMerge(ObjectNode target, ObjectNode source) {
        var fields = source.fields();
        while (fields.hasNext()) {
            var entry = fields.next();
            var existing = target.get(entry.getKey());
            // The merge recurses only when both sides are objects. Arrays, scalars and explicit
            // nulls from the override replace the target value wholesale. Example:
            // {"a":{"x":1,"y":2},"b":[1]} merged with {"a":{"y":3},"b":[2]} gives
            // {"a":{"x":1,"y":3},"b":[2]}.
            JsonNode newValue =
                existing != null && existing.isObject() && entry.getValue().isObject()
                    ? deepMerge(JsonTool.asObjectNode(existing), JsonTool.asObjectNode(entry.getValue()))
                    : entry.getValue();
            target.set(entry.getKey(), newValue);
        }
        return target;
    }

    /**
     * Resolves a parameters override value that may be an EL expression.
     * Returns the evaluation result as a string (suitable for JSON parsing) or an empty Maybe.
     */
    private static Maybe<String> resolveExpression(HttpExecutionContext ctx, String value) {
        // An expression that evaluates to nothing yields an empty Maybe, so no override is
        // applied.
        return ctx.getTemplateEngine().eval(value, String.class);
    }

    private static JsonNode parseParameterValue(String value) {
        try {
            return JsonTool.OBJECT_MAPPER.readTree(value);
        } catch (JsonProcessingException e) {
            throw new MappingException.ModelParametersException("Unable to parse parameter value as JSON", e);
        }
    }
}
