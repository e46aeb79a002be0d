// Stand-in for the gateway host's API: starts and ends spans, keeping each one it started.
package io.gravitee.gateway.reactive.api.tracing;

import io.gravitee.node.api.opentelemetry.Span;
import io.gravitee.node.api.opentelemetry.internal.InternalRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracer {

    private final List<Span> spans = new CopyOnWriteArrayList<>();

    public Span startSpanFrom(InternalRequest request) {
        Span span = new Span(request.getName());
        spans.add(span);
        return span;
    }

    public void end(Span span) {
        span.end(null);
    }

    public void endOnError(Span span, Throwable error) {
        span.end(error);
    }

    public List<Span> spans() {
        return spans;
    }
}
