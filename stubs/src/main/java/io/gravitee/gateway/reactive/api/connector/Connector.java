// Stand-in for the gateway host's API: a connector the gateway starts and stops.
package io.gravitee.gateway.reactive.api.connector;

public interface Connector {
    String id();

    Connector start() throws Exception;

    Connector stop() throws Exception;
}
