package com.mineza.endpoint.llm_proxy.mapper.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.gravitee.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.gravitee.llmbridge4j.core.or.v1.model.Item;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse;
import io.gravitee.llmbridge4j.core.or.v1.model.ReasoningItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

/**
 * Gemini's encrypted {@code thoughtSignature}s. A signature arrives on a {@code functionCall}
 * <i>part</i> (per call) or on a part without a {@code functionCall} (the turn signature). Two
 * representations carry it:
 *
 * <ul>
 *   <li><b>Canonical {@link LlmResponse} / {@link LlmRequest}:</b> stamped under
 *       {@code providerMetadata["gemini:thoughtSignature"]} on the {@link FunctionCallItem} or
 *       {@link ReasoningItem} that owns the signature.</li>
 *   <li><b>OpenAI Chat:</b> packed into each {@code tool_calls[].id} as
 *       {@code functionName:signature}, and unpacked back onto the Gemini parts on the way out.</li>
 * </ul>
 */
@SuppressWarnings("NullAway")
public final class GeminiThoughtSignature {

    /**
     * unpackPart strips the name prefix by length, so a signature may itself contain colons. For
     * example, name "get" and id "get:ab:c" restore "ab:c".
     */
    private static final String SEPARATOR = ":";

    /** {@code providerMetadata} key carrying Gemini's encrypted reasoning signature. */
    private static final String METADATA_KEY = "gemini:thoughtSignature";

    private GeminiThoughtSignature() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * The signatures in a Gemini response/candidate payload, in stream order.
     *
     * <ul>
     *   <li><b>perCall</b> — one entry per {@code functionCall} part, in call order, with a
     *       {@code null} slot for a call Gemini left unsigned.</li>
     *   <li><b>turn</b> — the latest signature on a part WITHOUT a {@code functionCall}, or
     *       {@code null}.</li>
     * </ul>
     */
    record Signatures(List<@Nullable String> perCall, @Nullable String turn) {

        static final Signatures NONE = new Signatures(List.of(), null);

        boolean isEmpty() {
            // A turn signature alone counts as content. A perCall list of only null slots does
            // not.
            return turn == null && perCall.stream().allMatch(Objects::isNull);
        }

        /** The turn signature when there is exactly one call and that call is unsigned, else {@code null}. */
        @Nullable String forUnsignedCall() {
            // perCall [null] with turn "T" gives "T". perCall [null, null] gives null, because the
            // turn cannot be attributed to either call.
            return turn != null && perCall.size() == 1 && perCall.get(0) == null ? turn : null;
        }

        /**
         * The signatures to pack onto the calls, in call order: the turn signature for a lone
         * unsigned call, otherwise the per-call signatures.
         */
        List<@Nullable String> forCalls() {
            @Nullable String turnCall = forUnsignedCall();
            // The result length always equals the number of calls, so size checks against the call
            // count still hold.
            return turnCall == null ? perCall : Collections.singletonList(turnCall);
        }

        /** The turn signature for the reasoning item, only when no {@code functionCall} was seen. */
        @Nullable String forReasoning() {
            // Any functionCall part, signed or not, keeps the turn signature off the reasoning
            // item.
            return perCall.isEmpty() ? turn : null;
        }
    }

    // --- inbound: Gemini response/stream payload -> canonical LlmResponse metadata -----------------

    /**
     * Reads the signatures from a Gemini response/candidate payload: per-call slots pair with
     * {@code functionCall} parts in call order (a {@code null} for an unsigned call); the turn slot
     * takes the latest non-blank {@code thoughtSignature} on a part WITHOUT a {@code functionCall}.
     */
    static Signatures read(JsonNode geminiPayload) {
        List<@Nullable String> perCall = new ArrayList<>();
        @Nullable String turn = null;
        for (JsonNode candidate : geminiPayload.path("candidates")) {
            for (JsonNode part : candidate.path("content").path("parts")) {
                // A missing thoughtSignature gives null, so an unsigned call still takes its slot.
                @Nullable String signature = part.path("thoughtSignature").asText(null);
                // Every call part adds a slot, even a blank one, which keeps perCall aligned with
                // call order across all candidates.
                if (part.has("functionCall")) {
                    perCall.add(signature);
                } else if (signature != null && !signature.isBlank()) {
                    turn = signature;
                }
            }
        }
        return new Signatures(Collections.unmodifiableList(perCall), turn);
    }

    /**
     * Stamps Gemini's thought signatures onto the canonical response:
     *
     * <ul>
     *   <li><b>Single-call:</b> a lone unsigned function call takes the turn signature.</li>
     *   <li><b>Text-only:</b> with NO function call, the turn signature goes to the last
     *       {@link ReasoningItem}. Without an item to carry it the response is unchanged.</li>
     * </ul>
     */
    public static LlmResponse withSignatureMetadata(JsonNode geminiPayload, LlmResponse canonical) {
        Signatures signatures = read(geminiPayload);
        // A null output or an empty signature set returns the same instance.
        if (canonical.output() == null || signatures.isEmpty()) {
            return canonical;
        }
        @Nullable String callSignature = signatures.forUnsignedCall();
        // The payload must show one unsigned call and the canonical output must hold exactly one
        // FunctionCallItem. Otherwise no call is stamped.
        boolean stampCall = callSignature != null && canonical.output().stream()
            .filter(FunctionCallItem.class::isInstance)
            .count()
            == 1;
        @Nullable String reasoning = signatures.forReasoning();
        int reasoningTarget = lastReasoningIndex(canonical.output());
        if (!stampCall && (reasoning == null || reasoningTarget < 0)) {
            return canonical; // nothing safe to stamp (no call to sign, no reasoning to carry it)
        }
        // The mapper passes only the item, so the position is counted here. It matches
        // reasoningTarget only when items are visited in list order.
        AtomicInteger position = new AtomicInteger();
        return canonical.update(b ->
                b.mapEachOutput(item -> {
                    int index = position.getAndIncrement();
                    if (item instanceof FunctionCallItem fc) {
                        // Signed per-call signatures are not stamped here. Only the lone unsigned
                        // call case is.
                        return stampCall ? withSignature(fc, callSignature) : item;
                    }
                    // Only the last reasoning item carries the turn signature.
                    if (item instanceof ReasoningItem ri && index == reasoningTarget && reasoning != null) {
                        return withSignature(ri, reasoning);
                    }
                    return item;
                })
            );
    }

    // --- OpenAI Chat tool-call ids <-> Gemini signatures --------------------------------------------

    /** Packs the Gemini payload's call signatures into the OpenAI Chat {@code tool_calls[].id}s. */
    public static JsonNode packIntoToolCallIds(JsonNode geminiPayload, JsonNode openAiChat) {
        return packInOrder(read(geminiPayload).forCalls(), openAiChat);
    }

    /**
     * Packs signature {@code i} into the {@code i}-th tool call's id as {@code functionName:signature}.
     * When the number of tool calls and signatures differ, the body is left unchanged.
     */
    static JsonNode packInOrder(List<@Nullable String> signatures, JsonNode openAiChat) {
        List<ObjectNode> toolCalls = new ArrayList<>();
        for (JsonNode choice : openAiChat.path("choices")) {
            for (JsonNode toolCall : choice.path("message").path("tool_calls")) {
                // Non-object tool calls are skipped and do not count towards the size check.
                if (toolCall instanceof ObjectNode call) {
                    toolCalls.add(call);
                }
            }
        }
        // On a count mismatch no id is rewritten, rather than pairing the calls partially.
        if (toolCalls.size() != signatures.size()) {
            return openAiChat;
        }
        for (int i = 0; i < toolCalls.size(); i++) {
            @Nullable String signature = signatures.get(i);
            // A null slot leaves that tool call's original id in place.
            if (signature != null) {
                ObjectNode call = toolCalls.get(i);
                // A missing function name yields an id of ":signature", which unpackPart then
                // matches against the part's name.
                call.put("id", call.path("function").path("name").asText() + SEPARATOR + signature);
            }
        }
        return openAiChat;
    }

    /**
     * Removes packed {@code name:signature} ids from the {@code functionCall} and
     * {@code functionResponse} parts, restoring the signature as the call part's
     * {@code thoughtSignature}.
     */
    public static JsonNode unpackFromToolCallIds(JsonNode geminiBody) {
        for (JsonNode content : geminiBody.path("contents")) {
            for (JsonNode part : content.path("parts")) {
                unpackPart(part, "functionCall");
                // functionResponse ids are stripped too, but only the call part gets its
                // thoughtSignature back.
                unpackPart(part, "functionResponse");
            }
        }
        return geminiBody;
    }

    // --- outbound: canonical request input ---------------------------------------------------------

    /**
     * Adds the signature metadata to reasoning items whose encrypted content is set but which lack
     * the metadata key, using the encrypted content as the signature.
     */
    public static LlmRequest restoreReasoningSignature(LlmRequest canonical) {
        // Returns the same request instance when no reasoning item needs restoring.
        if (canonical.input().stream().noneMatch(GeminiThoughtSignature::needsSignatureMetadata)) {
            return canonical;
        }
        List<Item> restored = canonical.input().stream()
            .map(item -> needsSignatureMetadata(item)
                ? withSignature((ReasoningItem) item, ((ReasoningItem) item).encryptedContent())
                : item)
            .toList();
        return canonical.update(b -> b.input(restored));
    }

    private static boolean needsSignatureMetadata(Item item) {
        // An existing metadata key is never overwritten, and blank encrypted content is skipped.
        return item instanceof ReasoningItem ri
            && ri.encryptedContent() != null && !ri.encryptedContent().isBlank()
            && (ri.providerMetadata() == null || !ri.providerMetadata().containsKey(METADATA_KEY));
    }

    private static int lastReasoningIndex(List<Item> output) {
        // The result is -1 when there is no reasoning item, which the caller treats as no target.
        int last = -1;
        for (int i = 0; i < output.size(); i++) {
            if (output.get(i) instanceof ReasoningItem) {
                last = i;
            }
        }
        return last;
    }

    static Item withSignature(FunctionCallItem call, @Nullable String signature) {
        // A null signature returns the same instance, which lets sign() keep the original event.
        if (signature == null) {
            return call;
        }
        return new FunctionCallItem(call.id(), call.callId(), call.name(), call.arguments(), call.status(),
            withKey(call.providerMetadata(), signature));
    }

    private static Item withSignature(ReasoningItem reasoning, String signature) {
        return new ReasoningItem(reasoning.id(), reasoning.summary(), reasoning.content(), signature,
            reasoning.status(), withKey(reasoning.providerMetadata(), signature));
    }

    private static Map<String, JsonNode> withKey(@Nullable Map<String, JsonNode> metadata, String signature) {
        // Copies into a new map so the input metadata is not mutated. An existing key keeps its
        // position and gets the new value.
        Map<String, JsonNode> merged = new LinkedHashMap<>(metadata == null ? Map.of() : metadata);
        merged.put(METADATA_KEY, TextNode.valueOf(signature));
        return merged;
    }

    private static void unpackPart(JsonNode part, String field) {
        // Both the field and the part must be objects so the id can be removed and the signature
        // written.
        if (part.path(field) instanceof ObjectNode call && part instanceof ObjectNode partNode) {
            @Nullable String id = call.path("id").asText(null);
            @Nullable String name = call.path("name").asText(null);
            // Ids without the exact "name:" prefix are left untouched.
            if (id != null && name != null && id.startsWith(name + SEPARATOR)) {
                call.remove("id");
                if ("functionCall".equals(field)) {
                    partNode.put("thoughtSignature", id.substring(name.length() + SEPARATOR.length()));
                }
            }
        }
    }
}
