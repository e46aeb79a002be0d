// Stand-in for the gateway host's API: an endpoint connector that answers one request with one response.
package io.gravitee.gateway.reactive.api.connector.endpoint.sync;

import io.gravitee.gateway.reactive.api.connector.Connector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface EndpointSyncConnector extends Connector {
    Completable connect(HttpExecutionContext ctx);
}
