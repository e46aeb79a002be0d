// Stand-in for the gateway host's API: the request as the gateway itself may change it.
package io.gravitee.gateway.reactive.core.context;

public interface HttpRequestInternal {
    void pathInfo(String pathInfo);
}
