// Stand-in for the outside Arazzo engine: an HTTP call a workflow step makes.
package io.gravitee.arazzo.wasi;

import java.util.Map;

public record HttpRequest(String method, String url, Map<String, String> headers, String body, Long timeoutSeconds) {}
