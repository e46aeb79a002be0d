/*
 * Wraps another request mapper. When that mapper produces an Update, it strips the Authorization
 * header and every client query parameter except alt from the mapped request; any other result
 * passes through untouched.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Decorator for Gemini request mappers that drops the {@code Authorization} header and every
 * client query parameter except {@code alt} from a mapped request.
 */
public final class DropGatewayOnlyInputs implements RequestMapper {

    private static final List<String> DROPPED_HEADERS = List.of("Authorization");

    private static final Set<String> KEPT_PARAMETERS = Set.of("alt");

    private final RequestMapper delegate;

    public DropGatewayOnlyInputs(RequestMapper delegate) {
        this.delegate = delegate;
    }

    @Override
    public @NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        Result result = delegate.mapQuery(ctx, payload);
        if (result instanceof Result.Update update) {
            // The parameter names are read from the live request on each call; for example, a
            // request with ?alt=sse&key=x drops only key.
            return update.dropping(DROPPED_HEADERS, clientParameters(ctx));
        }
        return result;
    }

    private static List<String> clientParameters(HttpExecutionContext ctx) {
        return ctx.request()
            .parameters()
            .keySet()
            .stream()
            .filter(name -> !KEPT_PARAMETERS.contains(name))
            .toList();
    }
}
