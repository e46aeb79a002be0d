package com.mineza.endpoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.commons.llm_proxy.model.Model;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;

import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Meters an LLM call: token usage plus cost, from the usage {@link Reading} of the response. Cost is priced under the reported {@code model}
 * when declared, else under the requested target model. When no declared model carries a price, the request is marked as having no price
 * available and, if any declared model is priced, a warning is raised once per request.
 */
class TokenUsageMeter {

    /** Context attribute marking that the model-not-found warning already fired. */
    private static final String ATTR_UNPRICED_WARNED = "UNPRICED_WARNED";
    private static final String ATTR_CACHE_RATE_WARNED = "CACHE_RATE_WARNED";

    /** Clears both one-shot warnings so that they can fire again. */
    static void forgetWarnings(HttpExecutionContext ctx) {
        // Both are internal attributes. Once removed, the next meter call may warn again on the
        // same context.
        ctx.removeInternalAttribute(ATTR_UNPRICED_WARNED);
        ctx.removeInternalAttribute(ATTR_CACHE_RATE_WARNED);
    }

    static final String WARN_CACHE_RATE_NOT_FOUND = "COST_CACHE_RATE_NOT_FOUND";

    private final Map<String, Model> modelsByName;

    private final boolean priceExpected;

    TokenUsageMeter(List<Model> models) {
        // On duplicate names the first declared model wins. Models without a name cannot be looked
        // up for pricing.
        this.modelsByName =
            models
                .stream()
                .filter(m -> m.getName() != null)
                .collect(Collectors.toMap(Model::getName, Function.identity(), (first, ignored) -> first));
        // True when any model has an input or output price. It gates the model-not-found warning
        // so fully unpriced endpoints stay silent.
        this.priceExpected = models.stream().anyMatch(m -> m.getInputPrice() != null || m.getOutputPrice() != null);
    }

    sealed interface Result permits Result.RouteNotMetered, Result.NoUsageInBody, Result.Metered {
        /** The route is not metered (token counting). */
        record RouteNotMetered() implements Result {}

        /**
         * The usage reading carries no input token count, so nothing was metered.
         */
        record NoUsageInBody() implements Result {}

        /**
         * Usage was metered. {@code model} is the reported model when set, else the requested target model, and is {@code null} only when
         * neither is known.
         */
        record Metered(@Nullable String model) implements Result {}
    }

    Result meter(HttpExecutionContext ctx, JsonNode jsonNode) {
        // Token-count routes return before the usage reading, so no metric or attribute is
        // written.
        if (ParameterHelper.endpoint(ctx) == ParameterHelper.Endpoint.COUNT_TOKENS) {
            return new Result.RouteNotMetered();
        }

        final var reading = UsageStash.readingFor(ctx, jsonNode);

        var reportedModel = reading.model() == null ? "" : reading.model();
        // The reported model wins; the requested target model is the fallback.
        final String model = reportedModel.isBlank() ? null : reportedModel;
        if (model != null) {
            // Set only when the response reports a model. The target model is never written here.
            ctx.setInternalAttribute("llmproxy.response.model", model);
        }
        final String targetModel = ParameterHelper.targetModel(ctx);
        final String meterModel = model != null ? model : targetModel;

        // Without an input count nothing is metered.
        if (reading.input() == null) {
            // Returned before any token metric, though the response model attribute above may
            // already be set.
            return new Result.NoUsageInBody();
        }
        final long inputTokenCount = reading.input();
        ctx.metrics().putAdditionalMetric("long_llm-proxy_tokens-sent", inputTokenCount);
        ctx.putAttribute("llmproxy.usage.sent.token", inputTokenCount);

        // A missing output count is metered as 0, unlike the cache buckets, which stay unreported.
        final long outputTokenCount = reading.output() == null ? 0L : reading.output();
        ctx.metrics().putAdditionalMetric("long_llm-proxy_tokens-received", outputTokenCount);
        ctx.putAttribute("llmproxy.usage.received.token", outputTokenCount);

        // Each cache bucket is independently conditional: the matching metric/attribute is emitted
        // only when the upstream reported that bucket.
        if (reading.cacheRead() != null) {
            ctx.metrics().putAdditionalMetric("long_llm-proxy_tokens-cached", reading.cacheRead());
            ctx.putAttribute("llmproxy.usage.cached.token", reading.cacheRead());
        }
        if (reading.cacheWrite() != null) {
            ctx.metrics().putAdditionalMetric("long_llm-proxy_tokens-cache-write", reading.cacheWrite());
            ctx.putAttribute("llmproxy.usage.cache-write.token", reading.cacheWrite());
        }

        // Reasoning tokens are emitted only when the body reports them (-1 marks their absence).
        final JsonNode reasoningTokens = ResponseUtils.getReasoningTokens(jsonNode);
        // A negative reported count is suppressed the same way as an absent one.
        final long reasoningTokenCount = reasoningTokens.isMissingNode() ? -1L : reasoningTokens.asLong();
        if (reasoningTokenCount >= 0L) {
            ctx.metrics().putAdditionalMetric("long_llm-proxy_tokens-reasoning", reasoningTokenCount);
            ctx.putAttribute("llmproxy.usage.reasoning.token", reasoningTokenCount);
        }

        // Price resolution: the first of the metered model and the requested target model that is declared and priced.
        Stream
            .of(meterModel, targetModel)
            .filter(Objects::nonNull)
            .map(modelsByName::get)
            .filter(Objects::nonNull)
            .flatMap(m -> m.spend(inputTokenCount, outputTokenCount, reading.cacheRead(), reading.cacheWrite()).map(found -> Map.entry(m, found)).stream())
            .findFirst()
            .ifPresentOrElse(
                priced -> {
                    final var spend = priced.getValue();
                    ctx.metrics().putAdditionalMetric("double_llm-proxy_sent-cost", spend.input());
                    ctx.putAttribute("llmproxy.usage.sent.cost", spend.input());
                    ctx.metrics().putAdditionalMetric("double_llm-proxy_received-cost", spend.output());
                    ctx.putAttribute("llmproxy.usage.received.cost", spend.output());
                    // Cache cost buckets follow the token buckets reported above.
                    if (reading.cacheRead() != null) {
                        ctx.metrics().putAdditionalMetric("double_llm-proxy_cached-cost", spend.cacheRead());
                        ctx.putAttribute("llmproxy.usage.cached.cost", spend.cacheRead());
                    }
                    if (reading.cacheWrite() != null) {
                        ctx.metrics().putAdditionalMetric("double_llm-proxy_cache-write-cost", spend.cacheWrite());
                        ctx.putAttribute("llmproxy.usage.cache-write.cost", spend.cacheWrite());
                    }
                    // The check uses the model that supplied the price, which may be the target
                    // model rather than the reported one.
                    warnOnUndeclaredCacheRate(ctx, priced.getKey(), reading);
                    if (reasoningTokenCount >= 0L) {
                        // Reasoning tokens are priced as output with zero input, and only the
                        // output part is recorded.
                        priced
                            .getKey()
                            .cost(0L, reasoningTokenCount)
                            .ifPresent(reasoningCost -> {
                                ctx
                                    .metrics()
                                    .putAdditionalMetric("double_llm-proxy_reasoning-cost", reasoningCost.output());
                                ctx.putAttribute("llmproxy.usage.reasoning.cost", reasoningCost.output());
                            });
                    }
                },
                () -> {
                    // Lists target before metered model and drops duplicates. It is used only to
                    // decide which message to show.
                    final var tried = Stream.of(targetModel, meterModel).filter(Objects::nonNull).distinct().toList();
                    // Marks the request as having no price available.
                    ctx.putAttribute("llmproxy.usage.price.unavailable", true);
                    // Fires at most once until forgetWarnings clears the marker.
                    if (priceExpected && ctx.getInternalAttribute(ATTR_UNPRICED_WARNED) == null) {
                        ctx.setInternalAttribute(ATTR_UNPRICED_WARNED, true);
                        ctx.warnWith(
                            new ExecutionWarn("COST_CALCULATION_MODEL_NOT_FOUND").message(unpricedMessage(tried, meterModel))
                        );
                    }
                }
            );

        return new Result.Metered(meterModel);
    }

    /**
     * Warns (once per request) when an upstream-reported cache bucket has no declared price and is billed at the input rate.
     */
    private static void warnOnUndeclaredCacheRate(HttpExecutionContext ctx, Model priced, Reading reading) {
        var undeclared = new ArrayList<String>(2);
        // Zero-token buckets never warn, even without a declared price.
        if (reading.cacheRead() != null && reading.cacheRead() > 0 && priced.getCacheReadPrice() == null) {
            undeclared.add("cache read");
        }
        if (reading.cacheWrite() != null && reading.cacheWrite() > 0 && priced.getCacheWritePrice() == null) {
            undeclared.add("cache write");
        }
        // Both buckets share one warning, e.g. "cache read nor cache write", and it is raised once
        // until cleared.
        if (undeclared.isEmpty() || ctx.getInternalAttribute(ATTR_CACHE_RATE_WARNED) != null) {
            return;
        }
        ctx.setInternalAttribute(ATTR_CACHE_RATE_WARNED, true);
        ctx.warnWith(
            new ExecutionWarn(WARN_CACHE_RATE_NOT_FOUND)
                .message(
                    "No %s price configured for model: %s, so that portion of the prompt is billed at the input rate. Set it explicitly, using 0 if the provider does not charge for it.".formatted(
                            String.join(" nor ", undeclared),
                            priced.getName()
                        )
                )
        );
    }

    /**
     * Distinguishes "declared but no price" from "model not declared on this endpoint".
     */
    private String unpricedMessage(List<String> tried, @Nullable String model) {
        var reportedLabel = (model == null || model.isBlank() ? "unknown" : model);
        // If any tried name is declared, the problem is a missing price; otherwise the model is
        // undeclared. The label falls back to "unknown".
        return tried.stream().map(modelsByName::get).anyMatch(Objects::nonNull)
            ? "No input/output price configured for model: %s. Set both prices explicitly, using 0 for a free model.".formatted(
                    reportedLabel
                )
            : "Model is not declared on this endpoint, so its cost cannot be computed: %s".formatted(reportedLabel);
    }
}
