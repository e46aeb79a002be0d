// Stand-in for the gateway host's API: the kinds of API an endpoint connector serves.
package io.gravitee.gateway.reactive.api;

public enum ApiType {
    MCP_PROXY,
}
