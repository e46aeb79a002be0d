// Stand-in for the gateway host's API: the context of one HTTP exchange.
package io.gravitee.gateway.reactive.api.context.http;

public interface HttpExecutionContext extends HttpMessageExecutionContext, HttpPlainExecutionContext {}
