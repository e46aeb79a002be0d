// Stand-in for the gateway host's API: what every execution context offers.
package io.gravitee.gateway.reactive.api.context.base;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.Metrics;
import io.gravitee.gateway.reactive.api.tracing.Tracer;

import java.util.List;

import org.slf4j.Logger;

public interface BaseExecutionContext {
    <T> T getAttribute(String name);

    <T> List<T> getAttributeAsList(String name);

    void setAttribute(String name, Object value);

    void putAttribute(String name, Object value);

    void removeAttribute(String name);

    <T> T getInternalAttribute(String name);

    void setInternalAttribute(String name, Object value);

    void putInternalAttribute(String name, Object value);

    void removeInternalAttribute(String name);

    Metrics metrics();

    TemplateEngine getTemplateEngine();

    Tracer getTracer();

    Logger withLogger(Logger logger);
}
