// Stand-in for the outside Arazzo engine: the answer to a step's HTTP call.
package io.gravitee.arazzo.wasi;

import java.util.Map;

public record HttpResponse(int statusCode, Map<String, String> headers, String body) {}
