package com.mineza.endpoint.llm_proxy.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.Authentication;
import com.mineza.endpoint.llm_proxy.utils.Pair;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;

/**
 * Resolves request and response mappers for a given incoming LLM request.
 * Implementations are responsible for selecting the appropriate provider
 * mapping strategy based on the request context and credentials.
 */
public interface ProviderMapperResolver {

    /**
     * Resolves a pair of mappers suitable for processing the current HTTP exchange.
     *
     * @param credentials optional credentials required for authentication with the downstream service
     * @param ctx         the HTTP execution context of the incoming request
     * @param payload     the JSON request body payload
     * @return a pair containing the {@link RequestMapper} and {@link ResponseMapper} instances
     */
    Pair<RequestMapper, ResponseMapper> resolve(Authentication credentials, HttpExecutionContext ctx, JsonNode payload);

    /**
     * The default has nothing to prepare and completes at once. Override it when resolution
     * depends on asynchronous work finishing first.
     */
    default Completable prefetch(HttpExecutionContext ctx) {
        return Completable.complete();
    }


}
