package com.mineza.endpoint.llm_proxy.mapper.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Narrows a JSON Schema to the subset of keywords Gemini's {@code Schema} message declares.
 *
 * <p>Local {@code $ref}s are inlined, a single-branch {@code allOf} is spliced into its parent,
 * {@code oneOf} becomes {@code anyOf}, a string {@code const} becomes a one-value {@code enum} and
 * an exclusive bound becomes an inclusive one where no inclusive bound is present. Every other
 * undeclared keyword is dropped.
 *
 * <p>The result reports which keywords were removed or coerced, and whether a cycle or the depth
 * limit cut the walk short.
 */
final class GeminiSchemaSubset {

    /** The keywords the {@code Schema} message declares. */
    private static final Set<String> DECLARED = Set.of(
        "type",
        "format",
        "title",
        "description",
        "nullable",
        "enum",
        "items",
        "properties",
        "required",
        "propertyOrdering",
        "minimum",
        "maximum",
        "minItems",
        "maxItems",
        "minLength",
        "maxLength",
        "minProperties",
        "maxProperties",
        "pattern",
        "anyOf",
        "default",
        "example"
    );

    private static final String PROPERTIES = "properties";
    private static final String ITEMS = "items";
    private static final String ANY_OF = "anyOf";
    private static final String ONE_OF = "oneOf";
    private static final String ALL_OF = "allOf";
    private static final String REF = "$ref";
    private static final String DEFS = "$defs";
    private static final String DEFINITIONS = "definitions";
    private static final String TYPE = "type";
    private static final String DESCRIPTION = "description";
    private static final String MINIMUM = "minimum";
    private static final String MAXIMUM = "maximum";
    private static final String EXCLUSIVE_MINIMUM = "exclusiveMinimum";
    private static final String EXCLUSIVE_MAXIMUM = "exclusiveMaximum";
    private static final String CONST = "const";

    /**
     * Nesting depth past which a subschema is replaced by a placeholder rather than walked further.
     */
    private static final int MAX_DEPTH = 64;

    private GeminiSchemaSubset() {}

    /** The narrowed schema, and everything the narrowing had to do. */
    record Rewrite(JsonNode schema, List<String> removedKeywords, List<String> coercedKeywords, boolean truncated) {}

    /**
     * A null or non-object schema, such as a boolean schema, is returned as is with nothing
     * reported.
     */
    static Rewrite of(JsonNode schema) {
        if (schema == null || !schema.isObject()) {
            return new Rewrite(schema, List.of(), List.of(), false);
        }
        return new Walk((ObjectNode) schema).run();
    }

    private static final class Walk {

        private final ObjectNode root;
        // Root definitions from both `definitions` and `$defs`, by name.
        private final Map<String, JsonNode> definitions;
        /**
         * Names of the definitions whose bodies are being walked right now; meeting one of them
         * again means a cycle.
         */
        private final Deque<String> inlining = new ArrayDeque<>();
        /**
         * Sorted sets, so the reported lists come out ordered and without duplicates.
         */
        private final Set<String> removed = new TreeSet<>();
        private final Set<String> coerced = new TreeSet<>();
        private boolean truncated;

        Walk(ObjectNode schema) {
            this.root = schema;
            this.definitions = definitionsOf(schema);
        }

        Rewrite run() {
            JsonNode rewritten = rewrite(root, 0);
            return new Rewrite(rewritten, List.copyOf(removed), List.copyOf(coerced), truncated);
        }

        private JsonNode rewrite(JsonNode node, int depth) {
            if (!node.isObject()) {
                // Non-object values are copied unchanged. This includes an array given as items,
                // whose entries are not narrowed.
                return node.deepCopy();
            }
            // Depth grows only through properties, items and anyOf/oneOf branches, not through
            // inlining. Entering depth 65 yields a placeholder.
            if (depth > MAX_DEPTH) {
                truncated = true;
                return placeholder(node, null);
            }
            ObjectNode source = (ObjectNode) node;

            JsonNode ref = source.get(REF);
            if (ref != null) {
                // A $ref that is not a string counts as non-local and is dropped.
                String target = ref.isTextual() ? localDefinitionName(ref.asText()) : null;
                // Only a definition in this document can be inlined; any other $ref is dropped.
                if (target == null || !definitions.containsKey(target)) {
                    removed.add(REF);
                    ObjectNode withoutRef = source.deepCopy();
                    withoutRef.remove(REF);
                    return narrow(withoutRef, depth);
                }
                // For example, A refers to B and B refers to A: the inner A is cut off here.
                if (inlining.contains(target)) {
                    // A definition which reaches itself is cut off with a placeholder.
                    truncated = true;
                    return placeholder(source, definitions.get(target));
                }
                // A name stays on the stack only while its own body is walked, so two sibling
                // references to one definition are both inlined. The pop in finally keeps the
                // stack balanced if narrowing throws.
                inlining.push(target);
                try {
                    // The definition is inlined with the site's own keywords on top.
                    return narrow(inlineInto(definitions.get(target), source), depth);
                } finally {
                    inlining.pop();
                }
            }
            return narrow(source, depth);
        }

        /** Drops what the dialect has but Gemini's message does not. */
        private JsonNode narrow(ObjectNode source, int depth) {
            // The single allOf branch is merged first, so its keywords are narrowed as if the
            // parent had them.
            ObjectNode effective = spliceSingleAllOf(source);
            // A reference brought in by the splice, or by an inlined definition that is itself a
            // reference, is resolved like any other.
            if (effective.has(REF)) {
                return rewrite(effective, depth);
            }
            ObjectNode out = JsonNodeFactory.instance.objectNode();
            for (Map.Entry<String, JsonNode> entry : effective.properties()) {
                String key = entry.getKey();
                JsonNode value = entry.getValue();
                switch (key) {
                    case DEFS, DEFINITIONS -> {
                        // Definitions are inlined where referenced, so the bags themselves are dropped.
                    }
                    case PROPERTIES -> out.set(PROPERTIES, rewriteEach(value, depth));
                    case ITEMS -> out.set(ITEMS, rewrite(value, depth + 1));
                    case ANY_OF -> out.set(ANY_OF, rewriteBranches(value, depth));
                    // These checks read the merged node, so an anyOf, type or inclusive bound from
                    // a spliced allOf counts as present.
                    case ONE_OF -> renameOneOf(effective, out, value, depth);
                    case CONST -> narrowConst(effective, out, value);
                    // For example, exclusiveMinimum 0 with no minimum becomes minimum 0, which now
                    // also admits 0.
                    case EXCLUSIVE_MINIMUM -> relaxExclusive(effective, out, key, MINIMUM, value);
                    case EXCLUSIVE_MAXIMUM -> relaxExclusive(effective, out, key, MAXIMUM, value);
                    default -> {
                        if (DECLARED.contains(key)) {
                            out.set(key, value.deepCopy());
                        } else {
                            // Reported by name among the removed keywords.
                            removed.add(key);
                        }
                    }
                }
            }
            return out;
        }

        private void narrowConst(ObjectNode source, ObjectNode out, JsonNode value) {
            if (!value.isTextual()) {
                // Only a string const can be carried as an enum.
                removed.add(CONST);
                return;
            }
            // A string is exactly an enum of one.
            coerced.add(CONST);
            // An existing type is copied as is by the default branch, even if it is not "string".
            if (!source.has(TYPE)) {
                // The enum carries a string, so the type is named when the schema does not.
                out.put(TYPE, "string");
            }
            // For example, const "red" becomes enum ["red"] plus type "string".
            out.set("enum", JsonNodeFactory.instance.arrayNode().add(value.asText()));
        }

        private void relaxExclusive(ObjectNode source, ObjectNode out, String key, String inclusive, JsonNode value) {
            // With both present, the inclusive bound is copied by the default branch and wins.
            if (value.isNumber() && source.has(inclusive)) {
                // An inclusive bound is already present; it is kept and the exclusive one dropped.
                removed.add(key);
                return;
            }
            if (value.isNumber()) {
                coerced.add(key);
                out.set(inclusive, value.deepCopy());
                return;
            }
            // The older boolean form only flags the sibling minimum or maximum as exclusive.
            if (value.isBoolean()) {
                // The boolean form only modifies the sibling bound.
                removed.add(key);
                return;
            }
            // Anything else is no bound at all.
            removed.add(key);
        }

        private void renameOneOf(ObjectNode source, ObjectNode out, JsonNode value, int depth) {
            if (source.has(ANY_OF)) {
                // The anyOf slot is already taken, so oneOf cannot be renamed into it.
                removed.add(ONE_OF);
                return;
            }
            // oneOf is carried as the looser anyOf.
            coerced.add(ONE_OF);
            // Branches are walked one level deeper, just as anyOf branches are.
            out.set(ANY_OF, rewriteBranches(value, depth));
        }

        private ObjectNode rewriteEach(JsonNode properties, int depth) {
            ObjectNode out = JsonNodeFactory.instance.objectNode();
            if (properties.isObject()) {
                properties.properties().forEach(entry -> out.set(entry.getKey(), rewrite(entry.getValue(), depth + 1)));
            }
            return out;
        }

        private ArrayNode rewriteBranches(JsonNode branches, int depth) {
            ArrayNode out = JsonNodeFactory.instance.arrayNode();
            if (branches.isArray()) {
                branches.forEach(branch -> out.add(rewrite(branch, depth + 1)));
            }
            return out;
        }

        /**
         * Merges an {@code allOf} holding a single object into its parent, the parent's keywords
         * winning; any other {@code allOf} is dropped.
         */
        private ObjectNode spliceSingleAllOf(ObjectNode source) {
            JsonNode allOf = source.get(ALL_OF);
            if (allOf == null) {
                return source;
            }
            // For example, {"allOf":[{"type":"string"}],"description":"d"} becomes
            // {"type":"string","description":"d"}.
            if (allOf.isArray() && allOf.size() == 1 && allOf.get(0).isObject()) {
                coerced.add(ALL_OF);
                // Skipping allOf keeps the merged node from carrying the spliced keyword again.
                return overlay((ObjectNode) allOf.get(0), source, ALL_OF);
            }
            removed.add(ALL_OF);
            ObjectNode without = source.deepCopy();
            without.remove(ALL_OF);
            return without;
        }

        /**
         * Replaces a reference by the definition it points at, the keywords beside the reference
         * winning over the definition's.
         */
        private static ObjectNode inlineInto(JsonNode definition, ObjectNode site) {
            // A non-object definition, such as true, is inlined as an empty schema that only the
            // site's keywords fill.
            ObjectNode base = definition.isObject() ? (ObjectNode) definition : JsonNodeFactory.instance.objectNode();
            return overlay(base, site, REF);
        }

        /** Copies {@code base} and sets every key of {@code onTop} on it except {@code skip}. */
        private static ObjectNode overlay(ObjectNode base, ObjectNode onTop, String skip) {
            ObjectNode merged = base.deepCopy();
            onTop.properties().forEach(entry -> {
                if (!skip.equals(entry.getKey())) {
                    // Values are shared, not copied; narrow copies whatever it keeps.
                    merged.set(entry.getKey(), entry.getValue());
                }
            });
            return merged;
        }

        /**
         * Stand-in for a subschema that is not walked further: its {@code type}, from itself or
         * from its definition, else {@code object}, and its {@code description}.
         */
        private static ObjectNode placeholder(JsonNode node, JsonNode definition) {
            ObjectNode out = JsonNodeFactory.instance.objectNode();
            JsonNode type = node.get(TYPE);
            // Only a string type is carried over. An array-form type falls back to the
            // definition's type, then to object.
            if ((type == null || !type.isTextual()) && definition != null) {
                type = definition.get(TYPE);
            }
            out.put(TYPE, type != null && type.isTextual() ? type.asText() : "object");
            JsonNode description = node.get(DESCRIPTION);
            if (description != null && description.isTextual()) {
                out.set(DESCRIPTION, description.deepCopy());
            }
            return out;
        }

        /** Both draft-2019-09 {@code $defs} and older {@code definitions}, without presuming one. */
        private static Map<String, JsonNode> definitionsOf(ObjectNode root) {
            Map<String, JsonNode> all = new LinkedHashMap<>();
            // definitions is read before $defs, so when a name appears in both, the $defs entry
            // wins.
            for (String bag : List.of(DEFINITIONS, DEFS)) {
                JsonNode node = root.get(bag);
                if (node != null && node.isObject()) {
                    node.properties().forEach(entry -> all.put(entry.getKey(), entry.getValue()));
                }
            }
            return all;
        }

        /**
         * The name of the single local definition a pointer refers to, or {@code null} when it
         * refers to anything else.
         */
        private static String localDefinitionName(String pointer) {
            for (String bag : List.of(DEFS, DEFINITIONS)) {
                String prefix = "#/" + bag + "/";
                if (pointer.startsWith(prefix)) {
                    // Per JSON Pointer, ~1 is decoded before ~0, so "#/$defs/a~1b" names "a/b" and
                    // "~01" decodes to "~1". A deeper path such as "#/$defs/Pet/properties/x"
                    // yields null.
                    String token = pointer.substring(prefix.length());
                    return !token.isEmpty() && !token.contains("/") ? token.replace("~1", "/").replace("~0", "~") : null;
                }
            }
            return null;
        }
    }
}
