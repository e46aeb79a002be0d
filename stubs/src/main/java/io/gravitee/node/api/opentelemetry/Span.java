// Stand-in for the gateway host's API: a tracing span that keeps its attributes so they can be read.
package io.gravitee.node.api.opentelemetry;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class Span {

    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private boolean ended;
    private Throwable error;

    public Span(String name) {
        this.name = name;
    }

    public Span withAttribute(String key, Object value) {
        attributes.put(key, value);
        return this;
    }

    public void end(Throwable error) {
        this.ended = true;
        this.error = error;
    }
}
