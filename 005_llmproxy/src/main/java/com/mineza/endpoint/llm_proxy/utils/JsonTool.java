/*
 * Shared Jackson helpers: one mapper that omits null properties when serializing, a coercion to
 * ObjectNode, and a first-match lookup over several JSON pointers.
 */
package com.mineza.endpoint.llm_proxy.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.function.Predicate;

import lombok.experimental.UtilityClass;

@UtilityClass
public class JsonTool {

    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public static ObjectNode asObjectNode(JsonNode jsonNode) {
        // An ObjectNode is returned as the same instance, so edits made through it change the
        // caller's node.
        return jsonNode instanceof ObjectNode on ? on : (ObjectNode) jsonNode.deepCopy();
    }

    /**
     * Walk {@code json} via each pointer in {@code pointers} and return the first node
     * matching {@code jsonNodePredicate}, or {@link MissingNode#getInstance()} when none match.
     */
    public static JsonNode getField(JsonNode json, Collection<JsonPointer> pointers, Predicate<JsonNode> jsonNodePredicate) {
        // Pointers are tried in collection order, and missing results are dropped before the
        // predicate runs. For example, with pointers /a then /b on {"b":1} and an isNumber
        // predicate, the result is the node 1.
        return pointers
            .stream()
            .map(json::at)
            .filter(Predicate.not(JsonNode::isMissingNode))
            .filter(jsonNodePredicate)
            .findFirst()
            .orElse(MissingNode.getInstance());
    }
}
