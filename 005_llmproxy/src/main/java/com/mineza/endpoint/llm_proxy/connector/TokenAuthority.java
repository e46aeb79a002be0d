package com.mineza.endpoint.llm_proxy.connector;

import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.RequestOptions;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.core.http.HttpClient;
import io.vertx.rxjava3.core.http.HttpClientResponse;

import java.net.URI;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The HTTP client through which a connector fetches an access token from its token
 * authority. Each authority is built against the parsed base URI of that authority, so
 * its pool serves every token URI on the same host. It is released when no longer needed.
 *
 * <p>The request itself is not formed here: the connector describes it as a
 * {@link TokenRequest}. {@link #body} turns a non-200 answer into a {@link Rejection},
 * which the caller maps onto its own exception type so this seam stays
 * connector-agnostic.
 */
final class TokenAuthority {

    private static final Logger log = NodeLoggerFactory.getLogger(TokenAuthority.class);

    /**
     * Without the source in parse locations, a Jackson error message never echoes the token
     * response it failed on.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper
        .builder()
        .disable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
        .build();

    /**
     * The per-request idle timeout used by the three-argument factory; connect and pool idle
     * timeouts are fixed separately below.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(5);
    /** Maximum number of characters of a non-200 body that is logged. */
    private static final int LOGGED_BODY_MAX = 500;

    private final HttpClient httpClient;
    private final String name;
    private final Duration requestTimeout;

    /**
     * An answer that was not 200: its status, and the headers it carried; a read of an
     * absent header returns null.
     */
    record Rejection(int status, Function<String, @Nullable String> header) {}

    private TokenAuthority(HttpClient httpClient, String name, Duration requestTimeout) {
        this.httpClient = httpClient;
        this.name = name;
        this.requestTimeout = requestTimeout;
    }

    /**
     * Builds the authority for the configured token service.
     *
     * @param vertx   the vertx instance
     * @param baseUri the parsed token-service base (scheme, host, port)
     * @param name    the label used in logs and in the client name
     */
    static TokenAuthority at(Vertx vertx, URI baseUri, String name) {
        return at(vertx, baseUri, name, REQUEST_TIMEOUT);
    }

    static TokenAuthority at(Vertx vertx, URI baseUri, String name, Duration requestTimeout) {
        HttpClientOptions options = new HttpClientOptions()
            .setDefaultHost(baseUri.getHost())
            .setDefaultPort(portOf(baseUri))
            .setSsl("https".equals(baseUri.getScheme()))
            // Bound the connect phase (milliseconds) and the idle phase (seconds).
            .setConnectTimeout(5000)
            .setIdleTimeout(30)
            .setShared(true)
            // A unique pool name per authority, since the client is shared.
            .setName(name + '-' + UUID.randomUUID());
        return new TokenAuthority(vertx.createHttpClient(options), name, requestTimeout);
    }

    /** The explicit port, or 443/80 for https/http. */
    static int portOf(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equals(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Performs the request {@code spec} describes and yields its body when the answer is
     * 200. A non-200 answer instead fails the chain with what {@code failureFor} makes of
     * it, and its body is logged (truncated).
     */
    Single<String> body(TokenRequest spec, Function<Rejection, ? extends RuntimeException> failureFor) {
        // The URI is a path resolved against the default host and port set on the client; the idle
        // timeout here is in milliseconds.
        RequestOptions options = new RequestOptions()
            .setMethod(spec instanceof TokenRequest.Post ? HttpMethod.POST : HttpMethod.GET)
            .setURI(spec.uri())
            .setIdleTimeout(requestTimeout.toMillis());
        // Headers are applied in map order, and a later put of the same name replaces the earlier
        // one.
        spec.headers().forEach(options::putHeader);

        Single<HttpClientResponse> sent = httpClient
            .rxRequest(options)
            .flatMap(request ->
                switch (spec) {
                    // The switch needs no default because TokenRequest is sealed; a new permitted
                    // shape fails to compile here until it is handled.
                    case TokenRequest.Get g -> request.rxSend();
                    case TokenRequest.Post p -> request.rxSend(Buffer.buffer(p.body()));
                }
            );
        // Transport failures such as a refused connection or a timeout reach the caller as they
        // are and never pass through failureFor.
        return sent.flatMap(response -> read(response, failureFor));
    }

    /**
     * A non-200 answer is surfaced as its {@code failureFor} rejection, logged at WARN
     * with a bounded body.
     */
    private Single<String> read(
        HttpClientResponse response,
        Function<Rejection, ? extends RuntimeException> failureFor
    ) {
        int status = response.statusCode();
        if (status == 200) {
            return response.body().map(Buffer::toString);
        }
        // The body is read before failing, so it can be logged; only its first 500 characters are
        // written.
        return response.body().flatMap(buffer -> {
            log.warn("{} answered HTTP {}: {}", name, status, StringUtils.abbreviate(buffer.toString(), LOGGED_BODY_MAX));
            // Header lookups go to the response itself, so failureFor can read any header, such as
            // a retry hint.
            return Single.<String>error(failureFor.apply(new Rejection(status, response::getHeader)));
        });
    }

    /**
     * Parses the body as JSON; a body that is not JSON is reported as the error that
     * {@code onUnparsable} supplies, not as a parse error.
     */
    static JsonNode json(String body, Supplier<? extends RuntimeException> onUnparsable) {
        try {
            JsonNode payload = OBJECT_MAPPER.readTree(body);
            // A null tree is treated like unparsable input, so callers never receive null.
            if (payload == null) {
                throw onUnparsable.get();
            }
            return payload;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw onUnparsable.get();
        }
    }

    /** Closes the client and its pool; a close failure is logged, never propagated. */
    void release() {
        // Closing is asynchronous, so release returns without waiting for the pool to shut down.
        httpClient.close().subscribe(() -> {}, error -> log.warn("Failed to close the {} HTTP client", name, error));
    }
}
