// Stand-in for the gateway host's API: an endpoint connector of a message API, which publishes the
// request's messages and subscribes the response to its messages.
package io.gravitee.gateway.reactive.api.connector.endpoint.async;

import io.gravitee.gateway.reactive.api.connector.Connector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface EndpointAsyncConnector extends Connector {
    Completable publish(HttpExecutionContext ctx);

    Completable subscribe(HttpExecutionContext ctx);
}
