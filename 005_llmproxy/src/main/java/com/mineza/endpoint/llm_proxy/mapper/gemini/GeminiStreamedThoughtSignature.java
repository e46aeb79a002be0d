package com.mineza.endpoint.llm_proxy.mapper.gemini;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseStreamGraft;

import io.gravitee.llmbridge4j.core.or.v1.event.OrEvent;
import io.gravitee.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.gravitee.llmbridge4j.core.or.v1.model.Item;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Gemini {@code thoughtSignature}s on the <b>streamed</b> tool-call path. Signatures are read from
 * the raw provider lines, either on a {@code functionCall} part (per call) or on a part without one
 * (the turn signature).
 *
 * <p>From the first event that opens a function call, every canonical event is held until the end
 * of the stream. The collected signatures are then stamped onto the held call items in order (by
 * canonical {@code outputIndex}), mirroring the non-streaming
 * {@link GeminiThoughtSignature#withSignatureMetadata}. A lone unsigned call takes the turn
 * signature; when the number of calls and signatures differ, the held events are emitted unsigned.
 * Streams without function calls pass through undelayed.
 */
public final class GeminiStreamedThoughtSignature implements ResponseStreamGraft {

    private static final String DATA_PREFIX = "data:";

    private final ObjectMapper objectMapper;

    /** Every call-part signature seen (a {@code null} entry for an unsigned call), in arrival order. */
    private final List<@Nullable String> perCall = new ArrayList<>();

    /** The latest signature on a part WITHOUT a {@code functionCall} (turn-level signature). */
    private @Nullable String turn;

    /** Events held back — from the first call-open to the end of the stream. */
    private final List<OrEvent> held = new ArrayList<>();

    /**
     * Once set, holding stays true for the rest of the instance's life, and perCall, turn and held
     * only grow, so one instance must serve exactly one stream.
     */
    private boolean holding;

    public GeminiStreamedThoughtSignature(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Flowable<String> onProviderLines(Flowable<String> lines) {
        // Signatures are collected as a side effect. release() reads them when the canonical
        // stream completes, so lines seen after that point are never stamped.
        return lines.doOnNext(this::readSignatures);
    }

    @Override
    public Flowable<OrEvent> onCanonicalEvents(Flowable<OrEvent> events) {
        // The gate holds events back; release() is deferred until the upstream has completed.
        return events
                .concatMapIterable(this::gate)
                .concatWith(Flowable.defer(() -> Flowable.fromIterable(release())));
    }

    private void readSignatures(String line) {
        JsonNode payload = payloadOf(line);
        if (payload == null) {
            return; // not a data: chunk (or unparseable)
        }
        GeminiThoughtSignature.Signatures signatures = GeminiThoughtSignature.read(payload);
        perCall.addAll(signatures.perCall());
        if (signatures.turn() != null) {
            turn = signatures.turn();
        }
    }

    /** First call-opening event starts the hold; everything after it is held until end-of-stream. */
    private List<OrEvent> gate(OrEvent event) {
        // After the first call-open, every later event is held, including non-call ones, so text
        // and call events keep their relative order on release.
        if (holding || opensFunctionCall(event)) {
            holding = true;
            held.add(event);
            return List.of();
        }
        return List.of(event);
    }

    /** End-of-stream: stamps the collected signatures onto the held calls in order, then flushes. */
    private List<OrEvent> release() {
        // forCalls swaps in the turn signature when there is exactly one unsigned call.
        List<@Nullable String> signatures = new GeminiThoughtSignature.Signatures(perCall, turn).forCalls();
        // A call appears as both OutputItemAdded and OutputItemDone. For example, Added(2),
        // Added(5), Done(2), Done(5) gives [2, 5]: one entry per outputIndex, ordered by first
        // sight.
        List<Integer> calls = new java.util.ArrayList<>();
        for (OrEvent event : held) {
            callIndex(event).ifPresent(index -> {
                if (!calls.contains(index)) {
                    calls.add(index);
                }
            });
        }
        // Signatures pair with calls by position only, so 2 calls with 3 signatures releases every
        // held event unchanged.
        if (calls.size() != signatures.size() || signatures.stream().allMatch(Objects::isNull)) {
            return List.copyOf(held); // count mismatch / nothing to stamp — emit unsigned
        }
        Map<Integer, String> byOutputIndex = new HashMap<>();
        int next = 0;
        for (Integer index : calls) {
            // The i-th call seen takes the i-th signature, which matches the arrival order of call
            // parts in the provider lines.
            @Nullable String signature = signatures.get(next++);
            // A null slot leaves that call out of the map, and withSignature then returns the item
            // unchanged.
            if (signature != null) {
                byOutputIndex.put(index, signature);
            }
        }
        // Every held event is re-emitted in its original order. The Added and Done events of one
        // call get the same signature.
        return held.stream().map(event -> sign(event, byOutputIndex)).toList();
    }

    private static boolean opensFunctionCall(OrEvent event) {
        return event instanceof OrEvent.OutputItemAdded added && added.item() instanceof FunctionCallItem;
    }

    private static Optional<Integer> callIndex(OrEvent event) {
        return switch (event) {
            case OrEvent.OutputItemAdded added when added.item() instanceof FunctionCallItem ->
                Optional.of(added.outputIndex());
            case OrEvent.OutputItemDone done when done.item() instanceof FunctionCallItem ->
                Optional.of(done.outputIndex());
            default -> Optional.empty();
        };
    }

    private static OrEvent sign(OrEvent event, Map<Integer, String> byOutputIndex) {
        return switch (event) {
            case OrEvent.OutputItemAdded added -> {
                Item item = signed(added.outputIndex(), added.item(), byOutputIndex);
                // Identity comparison reuses the original event when the item was not re-signed.
                yield item == added.item() ? added : new OrEvent.OutputItemAdded(added.outputIndex(), item);
            }
            case OrEvent.OutputItemDone done -> {
                Item item = signed(done.outputIndex(), done.item(), byOutputIndex);
                yield item == done.item() ? done : new OrEvent.OutputItemDone(done.outputIndex(), item);
            }
            default -> event;
        };
    }

    private static Item signed(int outputIndex, Item item, Map<Integer, String> byOutputIndex) {
        if (item instanceof FunctionCallItem call) {
            return GeminiThoughtSignature.withSignature(call, byOutputIndex.get(outputIndex));
        }
        return item;
    }

    private @Nullable JsonNode payloadOf(String line) {
        String stripped = line.strip();
        // SSE lines other than data lines are ignored and add no signature slots.
        if (!stripped.startsWith(DATA_PREFIX)) {
            return null;
        }
        try {
            JsonNode payload = objectMapper.readTree(stripped.substring(DATA_PREFIX.length()).strip());
            // Arrays, scalars and unparseable chunks yield null, so they add no slot.
            return payload.isObject() ? payload : null;
        } catch (JacksonException e) {
            return null;
        }
    }
}
