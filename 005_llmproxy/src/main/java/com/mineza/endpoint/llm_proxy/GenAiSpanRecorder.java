package com.mineza.endpoint.llm_proxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.Provider;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.api.opentelemetry.Span;
import io.gravitee.node.api.opentelemetry.internal.InternalRequest;
import io.opentelemetry.api.trace.SpanKind;

import org.jspecify.annotations.Nullable;

/**
 * Opens, enriches and closes the per-request GenAI span that wraps an upstream LLM call.
 *
 * <p>The span name and the {@code gen_ai.operation.name} attribute are keyed off the LLM proxy
 * {@link ParameterHelper.Endpoint}: {@code chat} for chat completions and responses, {@code embeddings}
 * for embeddings, and no operation (the span is named {@code genai}, followed by the model name) for any
 * other route.
 *
 * <p>The span handle is carried on the {@link HttpExecutionContext}, keeping the recorder stateless across
 * a request.
 */
class GenAiSpanRecorder {

    private static final String ATTR_GENAI_SPAN = "analytics.tracing.genai.span";
    private static final String ATTR_TRACING_ENABLED = "analytics.tracing.enabled";

    private final Provider provider;

    GenAiSpanRecorder(Provider provider) {
        this.provider = provider;
    }

    /**
     * Opens and starts the per-request GenAI span when tracing is enabled, stamping the provider identity, the
     * operation, the requested model and the sampling parameters read from the request payload.
     */
    void start(HttpExecutionContext ctx, JsonNode payload) {
        // Tracing is on only when the attribute is exactly Boolean TRUE; absent or non-Boolean
        // values skip the span, which also turns enrich and end into no-ops.
        if (!Boolean.TRUE.equals(ctx.getInternalAttribute(ATTR_TRACING_ENABLED))) {
            return;
        }
        var tracer = ctx.getTracer();
        var endpoint = ParameterHelper.endpoint(ctx);
        var operation =
            switch (endpoint) {
                case CHAT_COMPLETIONS_PATH, RESPONSES_PATH -> "chat";
                case EMBEDDINGS_PATH -> "embeddings";
                // Other routes are not LLM operations: the span is still opened, but carries no operation name.
                default -> null;
            };

        var modelName = ParameterHelper.targetModel(ctx);
        // E.g. operation "chat" with model "m1" gives "chat m1"; an unrecognised route with no
        // target model gives just "genai".
        var spanName = (operation != null ? operation : "genai") + (modelName != null ? " " + modelName : "");
        var span = tracer.startSpanFrom(InternalRequest.builder().name(spanName).spanKind(SpanKind.CLIENT).build());
        // Stored before any attribute is set, so enrich and end find the span even if a later
        // attribute step fails.
        ctx.setInternalAttribute(ATTR_GENAI_SPAN, span);

        span.withAttribute(GenAiTracingAttribute.PROVIDER_NAME.getKey(), provider.getTracingProviderName());
        if (operation != null) {
            span.withAttribute(GenAiTracingAttribute.OPERATION_NAME.getKey(), operation);
        }
        if (modelName != null) {
            span.withAttribute(GenAiTracingAttribute.REQUEST_MODEL.getKey(), modelName);
        }

        // The request-time sampling parameters are read from the raw payload.
        Double temperature = ParameterHelper.temperature(payload);
        if (temperature != null) {
            span.withAttribute(GenAiTracingAttribute.TEMPERATURE.getKey(), temperature);
        }
        Double topP = ParameterHelper.topP(payload);
        if (topP != null) {
            span.withAttribute(GenAiTracingAttribute.TOP_P.getKey(), topP);
        }
        // The token-cap accessor is selected by endpoint. Other routes record no token cap.
        Long maxTokens =
            switch (endpoint) {
                case CHAT_COMPLETIONS_PATH -> ParameterHelper.maxTokensChatCompletion(payload);
                case RESPONSES_PATH -> ParameterHelper.maxTokensResponses(payload);
                default -> null;
            };
        if (maxTokens != null) {
            span.withAttribute(GenAiTracingAttribute.MAX_TOKENS.getKey(), maxTokens);
        }
    }

    /**
     * Stamps the response model, the finish reasons and the recorded token usage onto the open span, if any.
     */
    void enrich(HttpExecutionContext ctx, @Nullable String model, JsonNode jsonNode) {
        // Null when start returned early, so enrich does nothing on untraced requests.
        var span = (Span) ctx.getInternalAttribute(ATTR_GENAI_SPAN);
        if (span == null) {
            return;
        }

        if (model != null) {
            span.withAttribute(GenAiTracingAttribute.RESPONSE_MODEL.getKey(), model);
        }

        var finishReasons = ResponseUtils.getFinishReasons(jsonNode);
        if (!finishReasons.isEmpty()) {
            span.withAttribute(GenAiTracingAttribute.FINISH_REASONS.getKey(), finishReasons);
        }

        // These counts are the context attributes that TokenUsageMeter.meter writes, so they
        // appear on the span only if metering ran before enrich.
        var inputTokens = (Long) ctx.getAttribute("llmproxy.usage.sent.token");
        if (inputTokens != null) {
            span.withAttribute(GenAiTracingAttribute.INPUT_TOKENS.getKey(), inputTokens);
        }
        var outputTokens = (Long) ctx.getAttribute("llmproxy.usage.received.token");
        if (outputTokens != null) {
            span.withAttribute(GenAiTracingAttribute.OUTPUT_TOKENS.getKey(), outputTokens);
        }
        var cacheReadTokens = (Long) ctx.getAttribute("llmproxy.usage.cached.token");
        if (cacheReadTokens != null) {
            span.withAttribute(GenAiTracingAttribute.CACHE_READ_INPUT_TOKENS.getKey(), cacheReadTokens);
        }
        var cacheWriteTokens = (Long) ctx.getAttribute("llmproxy.usage.cache-write.token");
        if (cacheWriteTokens != null) {
            span.withAttribute(GenAiTracingAttribute.CACHE_CREATION_INPUT_TOKENS.getKey(), cacheWriteTokens);
        }
    }

    /**
     * Ends the span, recording the error when the call failed.
     */
    void end(HttpExecutionContext ctx, @Nullable Throwable err) {
        var tracer = ctx.getTracer();
        var span = (Span) ctx.getInternalAttribute(ATTR_GENAI_SPAN);
        if (span == null) {
            return;
        }
        // Cleared before ending, so a second call to end finds no span and cannot end it twice.
        ctx.setInternalAttribute(ATTR_GENAI_SPAN, null);

        if (err != null) {
            tracer.endOnError(span, err);
        } else {
            tracer.end(span);
        }
    }
}
