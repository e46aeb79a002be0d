package com.mineza.endpoint.llm_proxy.mapper;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.common.sse.ChunkToSseEvent;
import io.gravitee.common.sse.ServerEvent;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Flowable;

/**
 * Represents a mapper for processing HTTP responses from LLM (Large Language Model) requests.
 * Depending on the API specification
 * <p>
 * The interface supports two primary modes:
 * - {@link StreamMode}: Handles streaming responses.
 * - {@link DirectMode}: Processes non-streaming responses by returning a mapped payload.
 */
public sealed interface ResponseMapper permits ResponseMapper.DirectMode, ResponseMapper.StreamMode {

    /**
     * Extends {@link ResponseMapper} for cases where responses are provided directly, not as a stream.
     * The implementation may decide to map the response payload.
     */
    non-sealed interface DirectMode extends ResponseMapper {
        // By default the upstream body is left untouched; override to rewrite it.
        default Result mapResponse(HttpExecutionContext ctx, JsonNode payload) {
            return new Result.Passthrough();
        }
    }

    /**
     * Extends {@link ResponseMapper} for cases where responses are supposed to be provided as a stream.
     */
    non-sealed interface StreamMode extends ResponseMapper {

        /**
         * The response mapping will be handled in the {@link StreamMode#mapResponseStream} - this method should not be called.
         */
        default Result mapResponse(HttpExecutionContext ctx) {
            // Returns passthrough, so a call made anyway changes nothing in the response.
            return new Result.Passthrough();
        }

        /**
         * Transforms a stream of response chunks into a stream of mapped response events.
         * The implementation may choose to modify, enrich, or leave the payload unchanged.
         * The implementation may choose to directly pass-through the stream without decoding anything or to decorate the {@link ServerEvent} with metrics information.
         *
         * @param chunkToEvent the input stream of chunks representing the original response
         * @param ctx     the current {@link HttpExecutionContext} representing the HTTP context
         * @return a {@link Flowable} that emits the processed {@link ServerEvent}s
         */
        Flowable<ServerEvent> mapResponseStream(Flowable<Buffer> chunkToEvent, HttpExecutionContext ctx);

        /**
         * Helper to convert the chunks of the response into single events.
         * A single chunk may hold multiple events. Event may be fragmented across two chunks.
         * To allow for statefull decoding of events the chunks are decoded incrementally to events.
         *
         * @param bufferFlowable input chunks of the response
         * @return every decoded {@link Buffer} is decoded into an {@link ServerEvent}
         */
        static Flowable<ServerEvent> sseToEvents(Flowable<Buffer> bufferFlowable) {
            return ChunkToSseEvent.chunkToEvent(bufferFlowable);
        }
    }


    /**
     * Represents the result of a transformation.
     */
    sealed interface Result permits Result.Update, Result.Passthrough {

        /**
         * The response payload has been updated/mapped to a new format.
         *
         * @param payload The modified response payload.
         * @param headers The response headers to be applied.
         */
        record Update(JsonNode payload, HttpHeaders headers) implements Result {
            /**
             * Fresh empty headers mean no response header is added.
             */
            public Update(JsonNode payload) {
                this(payload, HttpHeaders.create());
            }
        }

        /**
         * The upstream response is forwarded exactly as received.
         */
        record Passthrough() implements Result {
        }

    }


    static DirectMode directPassthrough() {
        // DirectMode has no abstract method, so it cannot be written as a lambda and needs an
        // anonymous class.
        return new DirectMode() {
        };
    }

    static StreamMode streamPassthrough() {
        // Events are decoded but not altered, so clients receive the provider's stream as sent.
        return (bufferFlowable, ctx) -> sseToEvents(bufferFlowable);
    }

    static Flowable<ServerEvent> sseToEvents(Flowable<Buffer> bufferFlowable) {
        // Same decoder as StreamMode.sseToEvents, reachable without naming the nested interface.
        return ChunkToSseEvent.chunkToEvent(bufferFlowable);
    }

}
