// Stand-in for the gateway host's API: what an API's deployment offers its connectors.
package io.gravitee.gateway.reactive.api.context;

import io.gravitee.el.TemplateEngine;

import java.util.HashMap;
import java.util.Map;

public class DeploymentContext {

    private final Map<Class<?>, Object> components = new HashMap<>();
    private final TemplateEngine templateEngine = new TemplateEngine();

    public <T> DeploymentContext component(Class<T> type, T component) {
        components.put(type, component);
        return this;
    }

    public <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }

    public TemplateEngine getTemplateEngine() {
        return templateEngine;
    }
}
