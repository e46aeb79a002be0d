package com.mineza.endpoint.tools_arazzo.auth;

import java.io.IOException;
import java.util.Map;

/**
 * Abstraction over an HTTP POST used for token fetches.
 */
public interface TokenHttpCaller {

    /**
     * Sends body with the given content type and headers. The status code comes back alongside the
     * body.
     */
    Response post(String url, Map<String, String> headers, String contentType, String body) throws IOException;

    record Response(int statusCode, String body) {}
}
