// Stand-in for the gateway host's API: base of the HTTP endpoint connectors.
package io.gravitee.gateway.reactive.api.connector.endpoint.sync;

import io.gravitee.common.service.AbstractService;
import io.gravitee.gateway.reactive.api.ApiType;
import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.connector.Connector;

import java.util.Set;

public abstract class HttpEndpointSyncConnector extends AbstractService<Connector> implements EndpointSyncConnector {

    public abstract Set<ConnectorMode> supportedModes();

    public abstract ApiType supportedApi();
}
