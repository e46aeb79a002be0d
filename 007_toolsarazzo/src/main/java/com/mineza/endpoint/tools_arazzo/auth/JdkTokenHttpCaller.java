/*
 * Sends each token request as a blocking POST through one JDK HttpClient that lives as long as
 * this object, and answers the status and the body as text. close releases that client.
 */
package com.mineza.endpoint.tools_arazzo.auth;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Token fetches over the JDK HTTP client, closed with the endpoint.
 */
public class JdkTokenHttpCaller implements TokenHttpCaller, AutoCloseable {

    /**
     * Ten seconds bounds both connecting and each whole request, because the same value feeds the
     * client builder and the per-request timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    @Override
    public Response post(String url, Map<String, String> headers, String contentType, String body) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
            .timeout(TIMEOUT)
            .header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofString(body));
        headers.forEach(request::header);
        try {
            HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Response(response.statusCode(), response.body());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers that only see IOException
            // can still tell that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        httpClient.close();
    }
}
