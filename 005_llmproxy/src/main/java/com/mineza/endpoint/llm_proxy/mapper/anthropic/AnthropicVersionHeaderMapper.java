/*
 * Decorates another request mapper: when the delegate produces an updated request, the
 * anthropic-version header is set to the value given at construction.
 */
package com.mineza.endpoint.llm_proxy.mapper.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;

@RequiredArgsConstructor
class AnthropicVersionHeaderMapper implements RequestMapper {
    private final RequestMapper delegate;
    private final String anthropicVersion;

    @Override
    public @NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        var result = delegate.mapQuery(ctx, payload);
        // Other result kinds are returned as they are. Calling set replaces any anthropic-version
        // value the delegate already wrote, so the constructor value wins.
        if (result instanceof Result.Update update) {
            update.headers().set("anthropic-version", anthropicVersion);
        }
        return result;
    }
}
