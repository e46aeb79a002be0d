// Stand-in for the gateway host's API: the MCP capabilities an endpoint serves.
package io.gravitee.gateway.reactive.api.connector.endpoint.sync;

public enum McpCapability {
    TOOLS,
}
