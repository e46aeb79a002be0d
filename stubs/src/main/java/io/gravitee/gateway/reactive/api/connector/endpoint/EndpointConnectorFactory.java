// Stand-in for the gateway host's API: what the gateway calls to create an endpoint connector from
// its JSON configuration and shared configuration.
package io.gravitee.gateway.reactive.api.connector.endpoint;

import io.gravitee.gateway.reactive.api.connector.Connector;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;

public interface EndpointConnectorFactory<T extends Connector> {
    T createConnector(DeploymentContext deploymentContext, String configuration, String sharedConfiguration);
}
