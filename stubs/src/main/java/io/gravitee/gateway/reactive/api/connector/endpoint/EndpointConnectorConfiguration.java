// Stand-in for the gateway host's API: marker of an endpoint connector's configuration.
package io.gravitee.gateway.reactive.api.connector.endpoint;

public interface EndpointConnectorConfiguration {}
