// Stand-in for the gateway host's API: an LLM endpoint, which also tells the models it serves.
package io.gravitee.gateway.reactive.api.connector.endpoint.sync;

import java.util.Collection;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.function.Function;

public interface LLMProxyEndpointSyncConnector extends EndpointSyncConnector {
    Collection<String> models(String providerName, String separator);

    Function<String, SortedSet<SupportedModel>> supportedModelsLookupFunction(String providerName, String separator);

    /**
     * A model an endpoint serves under a requested name; a lower priority wins.
     */
    record SupportedModel(String name, int priority) implements Comparable<SupportedModel> {
        @Override
        public int compareTo(SupportedModel other) {
            return Comparator.comparingInt(SupportedModel::priority).thenComparing(SupportedModel::name).compare(this, other);
        }
    }
}
