// Stand-in for the gateway host: the execution context it builds for each request. Templates see
// the request as "request" (headers, params, path, pathInfo, method) and the attributes as
// "context.attributes".
package io.gravitee.gateway.reactive.core.context;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.Metrics;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpRequest;
import io.gravitee.gateway.reactive.api.context.http.HttpResponse;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.reactivex.rxjava3.core.Completable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class DefaultHttpExecutionContext implements HttpExecutionContext {

    private final HttpRequest request;
    private final HttpResponse response = new HttpResponse();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final Map<String, Object> internalAttributes = new ConcurrentHashMap<>();
    private final Metrics metrics = new Metrics();
    private final Tracer tracer = new Tracer();
    private final TemplateEngine templateEngine = new TemplateEngine();
    private final List<ExecutionWarn> warnings = new ArrayList<>();

    public DefaultHttpExecutionContext(HttpRequest request) {
        this.request = request;
        // Templates here see only these five request fields, rebuilt on each read so later header
        // or pathInfo changes show; the gateway's request variable offers more, such as the
        // request id and contextPath.
        templateEngine.getTemplateContext().setVariable("request", new AbstractMap<String, Object>() {
            @Override
            public Set<Entry<String, Object>> entrySet() {
                return Map.<String, Object>of(
                    "headers", request.headers().toListValuesMap(),
                    "params", request.parameters(),
                    "path", request.path(),
                    "pathInfo", request.pathInfo(),
                    "method", request.method()
                ).entrySet();
            }
        });
        templateEngine.getTemplateContext().setVariable("context", Map.of("attributes", attributes));
    }

    @Override
    public HttpRequest request() {
        return request;
    }

    @Override
    public HttpResponse response() {
        return response;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name) {
        return (T) attributes.get(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getAttributeAsList(String name) {
        return switch (attributes.get(name)) {
            case null -> null;
            case Collection<?> values -> new ArrayList<>((Collection<T>) values);
            case String text -> (List<T>) List.of(text.split(","));
            case Object value -> List.of((T) value);
        };
    }

    @Override
    public void setAttribute(String name, Object value) {
        put(attributes, name, value);
    }

    @Override
    public void putAttribute(String name, Object value) {
        put(attributes, name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getInternalAttribute(String name) {
        return (T) internalAttributes.get(name);
    }

    @Override
    public void setInternalAttribute(String name, Object value) {
        put(internalAttributes, name, value);
    }

    @Override
    public void putInternalAttribute(String name, Object value) {
        put(internalAttributes, name, value);
    }

    @Override
    public void removeInternalAttribute(String name) {
        internalAttributes.remove(name);
    }

    /**
     * A null value removes the attribute.
     */
    private static void put(Map<String, Object> map, String name, Object value) {
        if (value == null) {
            map.remove(name);
        } else {
            map.put(name, value);
        }
    }

    @Override
    public Metrics metrics() {
        return metrics;
    }

    @Override
    public TemplateEngine getTemplateEngine() {
        return templateEngine;
    }

    @Override
    public Tracer getTracer() {
        return tracer;
    }

    @Override
    public Logger withLogger(Logger logger) {
        return logger;
    }

    @Override
    public void warnWith(ExecutionWarn warn) {
        warnings.add(warn);
    }

    public List<ExecutionWarn> warnings() {
        return warnings;
    }

    @Override
    public Completable interruptWith(ExecutionFailure failure) {
        return Completable.error(new InterruptionFailureException(failure));
    }
}
