package com.mineza.endpoint.llm_proxy.mapper;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;

import org.jspecify.annotations.NonNull;

/**
 * Compatibility decorator around a legacy request mapper. Requests that are
 * not RELAY ingress go to the legacy mapper unchanged. RELAY ingress bodies
 * (Responses pivot frames) are first converted to an {@code openai-chat} body
 * and then mapped through the legacy mapper; if the legacy mapper would pass
 * the body through, the converted chat body is sent instead.
 */
public final class PivotCompatibility implements RequestMapper {

    private final LlmBridge bridge;
    private final RequestMapper legacy;

    public PivotCompatibility(LlmBridge bridge, RequestMapper legacy) {
        this.bridge = bridge;
        this.legacy = legacy;
    }

    @Override
    public @NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        // Requests that are not relay ingress reach the legacy mapper exactly as received.
        if (!ParameterHelper.isRelayIngress(ctx)) {
            return legacy.mapQuery(ctx, payload);
        }
        JsonNode chatBody = toLegacyChatBody(payload);
        Result result = legacy.mapQuery(ctx, chatBody);
        // A passthrough from the legacy mapper would forward the original pivot body, which it
        // never saw. Sending the converted chat body keeps the upstream on chat format.
        return result instanceof Result.Passthrough ? new Result.Update(chatBody) : result;
    }

    private JsonNode toLegacyChatBody(JsonNode pivotBody) {
        // Responses pivot -> canonical -> openai-chat body for the legacy mapper.
        CanonicalArtifact<LlmRequest> artifact = BridgeRequestMapper.relayIngress(bridge, "openai-responses", pivotBody);
        // The emission result is used without checking whether it was a translation or a
        // passthrough.
        return bridge.ingestArtifact("openai-chat", artifact)
            .emit("openai-chat", bridge)
            .body();
    }
}
