// Stand-in for the gateway host's API: what a span is started from.
package io.gravitee.node.api.opentelemetry.internal;

import io.opentelemetry.api.trace.SpanKind;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class InternalRequest {

    private final String name;
    private final SpanKind spanKind;
}
