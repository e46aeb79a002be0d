package com.mineza.endpoint.llm_proxy.mapper.vertexai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import org.jspecify.annotations.NonNull;

/**
 * Adapts an Anthropic-format request payload for Vertex AI's rawPredict /
 * streamRawPredict endpoints.
 *
 * <p>The inner Anthropic mapper builds the request as usual; this adapter then
 * rewrites the payload to drop the {@code "model"} field, which Vertex AI takes
 * from the URL instead of the body, and sets the {@code anthropic_version}.
 * It also removes the {@code "stream"} field — Vertex AI uses the
 * {@code streamRawPredict} action to indicate streaming instead.</p>
 */
class VertexAIAnthropicBodyAdapter implements RequestMapper {

    /**
     * Vertex AI proxy for Anthropic requires this
     * {@code anthropic_version} value in the request body.
     */
    static final String VERTEX_ANTHROPIC_VERSION = "vertex-2023-10-16";

    private final RequestMapper delegate;

    VertexAIAnthropicBodyAdapter(RequestMapper delegate) {
        this.delegate = delegate;
    }

    @Override
    public @NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        var result = delegate.mapQuery(ctx, payload);
        if (
            result instanceof Result.Update(var path, var updatePayload, var headers) &&
            updatePayload instanceof ObjectNode body
        ) {
            // The body is edited in place. Fields are removed after the delegate has run, so the
            // inner Anthropic mapper still builds the body as it normally would.
            body.remove("model");
            body.put("anthropic_version", VERTEX_ANTHROPIC_VERSION);
            // Streaming is carried by the URL action instead, and VertexAIPathRewriter reads it
            // from the incoming request payload rather than from this body.
            body.remove("stream");
            return new Result.Update(path, body, headers);
        }
        return result;
    }
}
