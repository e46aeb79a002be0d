// Stand-in for the gateway host's API: the context of a message exchange over HTTP.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;

public interface HttpMessageExecutionContext extends BaseExecutionContext {
    /** The request, whose messages are its body. */
    HttpRequest request();

    /** The response, whose messages a subscription fills. */
    HttpResponse response();
}
