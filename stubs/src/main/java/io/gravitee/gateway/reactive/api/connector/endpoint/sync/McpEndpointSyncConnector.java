// Stand-in for the gateway host's API: an endpoint that serves MCP capabilities. The host calls
// triggerCapabilitiesSync when it starts the API.
package io.gravitee.gateway.reactive.api.connector.endpoint.sync;

import io.reactivex.rxjava3.core.Completable;

import java.util.Set;

public interface McpEndpointSyncConnector extends EndpointSyncConnector {
    Set<McpCapability> supportedCapabilities();

    boolean supportsUpstreamAuth();

    String endpointGroupId();

    default Completable triggerCapabilitiesSync() {
        return Completable.complete();
    }

    default UpstreamAuthDescriptor upstreamAuthDescriptor() {
        return null;
    }
}
