// Stand-in for the outside Arazzo engine: makes the engine's HTTP calls; the engine makes none itself.
package io.gravitee.arazzo.wasi;

import java.io.IOException;

@FunctionalInterface
public interface HttpExecutor {
    HttpResponse execute(HttpRequest request) throws IOException;
}
