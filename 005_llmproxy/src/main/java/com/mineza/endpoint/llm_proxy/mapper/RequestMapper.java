package com.mineza.endpoint.llm_proxy.mapper;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import org.jspecify.annotations.NonNull;

/**
 * Maps an incoming GenAI gateway request into a different format or transformation.
 * <p>
 * This interface allows custom modification or passthrough behavior for request mapping.
 */
@FunctionalInterface
public interface RequestMapper {

    /**
     * Represents the result of a request mapping operation.
     */
    sealed interface Result permits Result.Update, Result.Passthrough, Result.NotImplemented, Result.NotImplementedParameter {

        /**
         * The request payload has been updated/mapped to a new format.
         *
         * @param path    The new request path, or {@code null} to keep the original one.
         * @param payload The modified request payload.
         * @param headers The headers to be applied.
         */
        record Update(String path, JsonNode payload, HttpHeaders headers) implements Result {
            /**
             * Headers default to a fresh empty set, so each result can be changed on its own.
             */
            public Update(String path, JsonNode payload) {
                this(path, payload, HttpHeaders.create());
            }

            public Update(JsonNode payload) {
                // A null path keeps the original request path.
                this(null, payload, HttpHeaders.create());
            }
        }

        /**
         * The request payload has been passed through unchanged.
         */
        record Passthrough() implements Result {
        }

        /**
         * The request is not implemented.
         */
        record NotImplemented() implements Result {
        }

        /**
         * The request cannot be mapped, because one parameter is not implemented.
         */
        record NotImplementedParameter(LLMParameter parameter, String message) implements Result {
        }
    }

    /**
     * The mapper holds no state, so this one instance is shared by every caller.
     */
    RequestMapper PASSTHROUGH = (ctx, payload) -> new Result.Passthrough();

    /**
     * Maps the given request context by processing the JSON payload,
     * The implementation may choose to modify, enrich, or leave the payload unchanged.
     *
     * @param ctx     the current {@link HttpExecutionContext} representing the HTTP context
     * @param payload the original {@link JsonNode} payload of the request
     * @return a {@link Result} representing the mapped or passthrough request
     */
    @NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload);

    static RequestMapper passthrough() {
        return PASSTHROUGH;
    }

    static RequestMapper notImplemented() {
        // Rejects the request as a whole, unlike NotImplementedParameter, which names a single
        // parameter.
        return (ctx, payload) -> new Result.NotImplemented();
    }

}
