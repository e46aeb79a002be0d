// Stand-in for the gateway host's API: the metrics of one exchange.
package io.gravitee.gateway.reactive.api.context;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Metrics {

    private String endpoint;
    private String errorKey;
    private String errorMessage;
    private final Map<String, Object> additionalMetrics = new LinkedHashMap<>();

    public void putAdditionalMetric(String name, long value) {
        additionalMetrics.put(name, value);
    }

    public void putAdditionalMetric(String name, double value) {
        additionalMetrics.put(name, value);
    }

    public void putAdditionalKeywordMetric(String name, String value) {
        additionalMetrics.put(name, value);
    }
}
