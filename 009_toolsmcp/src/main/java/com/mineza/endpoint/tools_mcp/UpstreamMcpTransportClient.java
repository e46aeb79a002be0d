/*
 * Sends HTTP requests to an upstream MCP server through a Vert.x RxJava3 client built from the
 * endpoint's shared HTTP, SSL and proxy settings. post and get both go through sendRequest, which
 * turns a full URL into RequestOptions with buildRequestOptions, copies the caller's headers onto
 * the request, sends it and buffers the whole body into an UpstreamMcpResponse. openSseStream
 * builds its options the same way but returns the response body as a stream of chunks instead of
 * buffering it. Every call shares the one HttpClient, which close releases, and each request
 * carries the configured read timeout.
 */
package com.mineza.endpoint.tools_mcp;

import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.node.vertx.client.http.VertxHttpClientFactory;
import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorSharedConfiguration;
import io.gravitee.plugin.mappers.HttpClientOptionsMapper;
import io.gravitee.plugin.mappers.HttpProxyOptionsMapper;
import io.gravitee.plugin.mappers.SslOptionsMapper;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.RequestOptions;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpClient;
import io.vertx.rxjava3.core.http.HttpClientRequest;

import java.io.Closeable;
import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;

public class UpstreamMcpTransportClient implements Closeable {

    private static final Logger log = NodeLoggerFactory.getLogger(UpstreamMcpTransportClient.class);

    private final HttpClient httpClient;
    /**
     * Set as the timeout on every RequestOptions this class builds, so it applies to each request
     * separately rather than to the client as a whole.
     */
    private final long readTimeoutMs;

    /**
     * Takes a client that is already built; create is the path that builds one from the node and
     * endpoint configuration.
     */
    UpstreamMcpTransportClient(HttpClient httpClient, long readTimeoutMs) {
        this.httpClient = httpClient;
        this.readTimeoutMs = readTimeoutMs;
    }

    public static UpstreamMcpTransportClient create(
        Vertx vertx,
        Configuration nodeConfiguration,
        String defaultTarget,
        HttpProxyEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        var httpClient = VertxHttpClientFactory
            .builder()
            .vertx(vertx)
            .nodeConfiguration(nodeConfiguration)
            .defaultTarget(defaultTarget)
            .httpOptions(HttpClientOptionsMapper.INSTANCE.map(sharedConfiguration.getHttpOptions()))
            .sslOptions(SslOptionsMapper.INSTANCE.map(sharedConfiguration.getSslOptions()))
            .proxyOptions(HttpProxyOptionsMapper.INSTANCE.map(sharedConfiguration.getProxyOptions()))
            .build()
            .createHttpClient();

        // Falls back to 30 000 ms only when the HTTP options are absent; when they are present
        // their read timeout is used as it stands.
        long readTimeout = sharedConfiguration.getHttpOptions() != null
            ? sharedConfiguration.getHttpOptions().getReadTimeout()
            : 30_000L;

        return new UpstreamMcpTransportClient(httpClient, readTimeout);
    }

    /**
     * Sends a POST request to the given URL with the specified JSON body and headers.
     */
    public Single<UpstreamMcpResponse> post(String url, String body, Map<String, String> headers) {
        return sendRequest(HttpMethod.POST, url, body, headers);
    }

    /**
     * Sends a GET request to the given URL with the specified headers.
     */
    public Single<UpstreamMcpResponse> get(String url, Map<String, String> headers) {
        return sendRequest(HttpMethod.GET, url, null, headers);
    }

    /**
     * Opens a GET connection to an SSE endpoint.
     *
     * <p>The returned {@link SseStream} provides:
     * <ul>
     *   <li>{@link SseStream#statusCode()} — HTTP status from the GET response</li>
     *   <li>{@link SseStream#chunks()} — a {@link Flowable} of raw {@link Buffer} chunks
     *       as they arrive from the server.</li>
     * </ul>
     */
    public Single<SseStream> openSseStream(String url, Map<String, String> headers) {
        // A malformed URL makes URI.create throw IllegalArgumentException here, before any Single
        // exists, so the caller sees an exception rather than an error signal.
        var uri = URI.create(url);
        var requestOptions = buildRequestOptions(HttpMethod.GET, uri);

        return httpClient
            .request(requestOptions)
            .map(req -> {
                // A null map adds no headers. set replaces any value already held under the same
                // name.
                if (headers != null) {
                    headers.forEach((k, v) -> req.headers().set(k, v));
                }
                return req;
            })
            .flatMap(HttpClientRequest::rxSend)
            .map(response -> new SseStream(response.statusCode(), response.toFlowable()));
    }

    private Single<UpstreamMcpResponse> sendRequest(
        HttpMethod method,
        String url,
        String body,
        Map<String, String> headers
    ) {
        var uri = URI.create(url);
        var requestOptions = buildRequestOptions(method, uri);

        return httpClient
            .request(requestOptions)
            .map(req -> {
                if (headers != null) {
                    headers.forEach((k, v) -> req.headers().set(k, v));
                }
                return req;
            })
            .flatMap(req -> {
                // Only a null body sends no payload; an empty string is still sent as an empty
                // Buffer.
                if (body != null) {
                    return req.rxSend(Buffer.buffer(body));
                } else {
                    return req.rxSend();
                }
            })
            .flatMap(response -> {
                // rxBody waits for the full body before the record is built. The header lambda
                // reads from the live response each time it is called.
                return response.rxBody().map(b -> new UpstreamMcpResponse(
                    response.statusCode(),
                    b.toString(),
                    name -> response.getHeader(name)
                ));
            });
    }

    private RequestOptions buildRequestOptions(HttpMethod method, URI uri) {
        // The scheme check ignores case, and any scheme other than https, including none, gives a
        // plain connection.
        boolean ssl = "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort();
        if (port == -1) {
            port = ssl ? 443 : 80;
        }
        String path = uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }

        return new RequestOptions()
            .setMethod(method)
            .setHost(uri.getHost())
            .setPort(port)
            .setSsl(ssl)
            .setURI(path)
            .setTimeout(readTimeoutMs);
    }

    @Override
    public void close() {
        // Guards against a client that was passed to the constructor as null.
        if (httpClient != null) {
            httpClient.close();
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Response types
    // ──────────────────────────────────────────────────────────────

    @FunctionalInterface
    public interface ResponseHeaders {
        /**
         * Looks up a response header by name; in sendRequest it is backed by the response's
         * getHeader.
         */
        String get(String name);
    }

    public record UpstreamMcpResponse(
        int statusCode,
        String body,
        ResponseHeaders headers
    ) {
        /**
         * Passes the lookup straight to the headers function supplied when the record was built.
         */
        public String header(String name) {
            return headers.get(name);
        }
    }

    /**
     * A streaming SSE response. The status code is available immediately,
     * while the body {@link Flowable} emits data chunks as they arrive.
     */
    public record SseStream(int statusCode, Flowable<Buffer> chunks) {}
}
