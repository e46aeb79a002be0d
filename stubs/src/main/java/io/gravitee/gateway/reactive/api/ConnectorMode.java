// Stand-in for the gateway host's API: how a connector exchanges with its client.
package io.gravitee.gateway.reactive.api;

public enum ConnectorMode {
    REQUEST_RESPONSE,
}
