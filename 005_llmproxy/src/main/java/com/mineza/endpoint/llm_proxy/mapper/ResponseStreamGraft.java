package com.mineza.endpoint.llm_proxy.mapper;

import io.gravitee.llmbridge4j.core.or.v1.event.OrEvent;
import io.reactivex.rxjava3.core.Flowable;

/**
 * Per-stream response grafting — a decoration seam on a streamed response at
 * two levels:
 *
 * <ul>
 *   <li>{@code onProviderLines} — rewrites the raw provider lines before they
 *       are decoded.</li>
 *   <li>{@code onCanonicalEvents} — rewrites the canonical events after
 *       decoding.</li>
 * </ul>
 */
public interface ResponseStreamGraft {

    /** The identity graft. */
    ResponseStreamGraft NONE = new ResponseStreamGraft() {
    };

    /** Rewrite the raw wire lines before they are decoded (identity default). */
    default Flowable<String> onProviderLines(Flowable<String> lines) {
        // Overrides must return a stream; returning the argument keeps the lines unchanged.
        return lines;
    }

    /** Rewrite the canonical events after decoding (identity default). */
    default Flowable<OrEvent> onCanonicalEvents(Flowable<OrEvent> events) {
        return events;
    }
}
