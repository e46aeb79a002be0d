package com.mineza.endpoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.llmbridge4j.core.model.Usage;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmResponse;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * One normalised reading of an upstream usage object, built either from a canonical response ({@link #fromCanonical}) or from the usage
 * pointers of a JSON body ({@link #fromPointers}), and combined with {@link #foldOnto}.
 * <p>
 * A {@code null} field means "unset".
 */
public record Reading(@Nullable Long input, @Nullable Long output, @Nullable Long cacheRead, @Nullable Long cacheWrite, @Nullable String model) {
    /** Anthropic rolled-up cache-write usage key. */
    private static final String ANTHROPIC_CACHE_CREATION_INPUT_TOKENS = "anthropic:cache_creation_input_tokens";

    /** Anthropic cache-write 5-minute-TTL split. */
    private static final String ANTHROPIC_CACHE_CREATION_5M_TOKENS = "anthropic:cache_creation_5m_tokens";

    /** Anthropic cache-write 1-hour-TTL split. */
    private static final String ANTHROPIC_CACHE_CREATION_1H_TOKENS = "anthropic:cache_creation_1h_tokens";

    /** Bedrock Converse raw cache-write usage key. */
    private static final String BEDROCK_CACHE_WRITE_INPUT_TOKENS = "bedrock-converse:cache_write_input_tokens";

    /**
     * Wire formats whose {@code usage.input_tokens} is exclusive of cached/cache-write tokens, so those components are added back to get an
     * inclusive input count. Keyed by {@code wireFormat}.
     */
    private static final java.util.Set<String> EXCLUSIVE_INPUT_WIRES = Set.of("anthropic", "bedrock-converse");

    /**
     * Collapse the upstream-emitted canonical {@link LlmResponse} into the Reading carrier.
     * <ul>
     * <li>input / output = the canonical input / output token counts; all counters are null when usage is absent;</li>
     * <li>cacheRead = {@code cachedInputTokens}, or null when absent;</li>
     * <li>cacheWrite = the cache-write count found in canonical metadata (see {@link #cacheWriteOf}), else null;</li>
     * <li>on an EXCLUSIVE_INPUT_WIRES format (Bedrock-Converse / Anthropic) the input count is rebased to the inclusive {@code input + cacheRead + cacheWrite};</li>
     * <li>model = {@code response.model()}, or null when blank.</li>
     * </ul>
     */
    public static Reading fromCanonical(LlmResponse response, String wireFormat) {
        // A blank model becomes null, so foldOnto falls back to the previous reading's model
        // instead of overwriting it with blank.
        final String model = response.model() != null && !response.model().isBlank() ? response.model() : null;
        final Usage usage = response.usage();
        if (usage == null) {
            return new Reading(null, null, null, null, model);
        }
        final Long cacheRead = toLong(usage.cachedInputTokens());
        final Long cacheWrite = cacheWriteOf(response.metadata());
        long input = usage.inputTokens();
        if (EXCLUSIVE_INPUT_WIRES.contains(wireFormat)) {
            // Anthropic-style input excludes cache tokens. E.g. input 100, cacheRead 900 and
            // cacheWrite 50 give 1050. Only an exact wireFormat match is rebased.
            input += orZero(cacheRead) + orZero(cacheWrite);
        }
        return new Reading(input, (long) usage.outputTokens(), cacheRead, cacheWrite, model);
    }

    /**
     * Collect usage-pointer readings from an already-parsed JSON body.
     * <p>
     * {@code model} is taken from the body; the usage pointers carry no cache-write token bucket, so it stays {@code null} here. An absent pointer
     * leaves its field {@code null} (never defaulted to 0), so the fold in {@link #foldOnto} treats "absent" distinctly from {@code 0}.
     */
    public static Reading fromPointers(JsonNode body) {
        final JsonNode input = ResponseUtils.getInputTokens(body);
        final JsonNode output = ResponseUtils.getOutputTokens(body);
        final JsonNode cacheRead = ResponseUtils.getCachedTokens(body);
        // Only a missing pointer becomes null. A present JSON null or non-numeric value reads as 0
        // through Jackson's asLong.
        return new Reading(
            input.isMissingNode() ? null : input.asLong(),
            output.isMissingNode() ? null : output.asLong(),
            cacheRead.isMissingNode() ? null : cacheRead.asLong(),
            null,
            ResponseUtils.getModel(body).asText(null)
        );
    }

    /**
     * Fold this (later) reading onto a {@code previous} one, taking the <em>max</em> of each counter so the running total is correct whether usage
     * arrives once or repeatedly with cumulative counts. The model of this reading wins when set.
     * <p>
     * Returns {@code this} unchanged when {@code previous} is {@code null}.
     */
    public Reading foldOnto(@Nullable Reading previous) {
        if (previous == null) {
            return this;
        }

        // Max, not sum: cumulative readings of 100 then 120 give 120, not 220. A later smaller
        // value never lowers a counter.
        return new Reading(
            largest(this.input, previous.input),
            largest(this.output, previous.output),
            largest(this.cacheRead, previous.cacheRead),
            largest(this.cacheWrite, previous.cacheWrite),
            this.model != null ? this.model : previous.model
        );
    }

    /**
     * Resolve the upstream-reported cache-write input tokens from canonical {@code metadata}. Prefers the rolled-up {@code anthropic:cache_creation_input_tokens}, then the 5m+1h TTL-bucket sum, then Bedrock-Converse's {@code bedrock-converse:cache_write_input_tokens}; null when none is present.
     */
    private static @Nullable Long cacheWriteOf(@Nullable Map<String, JsonNode> metadata) {
        if (metadata == null) {
            return null;
        }
        // The rolled-up count wins even when TTL splits are present, so those splits are never
        // added on top of it.
        final JsonNode rolledUp = numeric(metadata.get(ANTHROPIC_CACHE_CREATION_INPUT_TOKENS));
        if (rolledUp != null) {
            return rolledUp.asLong();
        }
        final JsonNode fiveMinute = numeric(metadata.get(ANTHROPIC_CACHE_CREATION_5M_TOKENS));
        final JsonNode oneHour = numeric(metadata.get(ANTHROPIC_CACHE_CREATION_1H_TOKENS));
        if (fiveMinute != null || oneHour != null) {
            // A missing split counts as 0. E.g. 5m 30 with no 1h gives 30.
            return (fiveMinute == null ? 0L : fiveMinute.asLong()) + (oneHour == null ? 0L : oneHour.asLong());
        }
        final JsonNode bedrock = numeric(metadata.get(BEDROCK_CACHE_WRITE_INPUT_TOKENS));
        return bedrock == null ? null : bedrock.asLong();
    }

    private static @Nullable JsonNode numeric(@Nullable JsonNode node) {
        // Non-numeric metadata values are treated as absent rather than read as 0.
        return node != null && node.isNumber() ? node : null;
    }

    private static @Nullable Long toLong(@Nullable Integer value) {
        return value == null ? null : value.longValue();
    }

    private static long orZero(@Nullable Long value) {
        return value == null ? 0L : value;
    }

    private static @Nullable Long largest(@Nullable Long left, @Nullable Long right) {
        // Null means unset, so it yields to any value, including 0.
        if (left == null) {
            return right;
        }
        return right == null ? left : Math.max(left, right);
    }
}
