package com.mineza.endpoint.tools_mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.handler.timeout.ReadTimeoutException;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.impl.NoStackTraceTimeoutException;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.StreamSupport;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;

/**
 * Fetches capabilities from an upstream MCP server, either by performing an MCP handshake
 * (initialize, then tools/list) or by a stateless {@code server/discover} request, and records
 * the outcome in the session cache.
 *
 * <p>The handshake supports both transports:
 * <ol>
 *   <li><b>Streamable HTTP</b>: POST initialize → Mcp-Session-Id, then POST tools/list with that session.
 *   <li><b>Legacy SSE</b>: GET the SSE stream, endpoint event → postUrl, then POST initialize and
 *       tools/list to it and read the answers from the stream.
 * </ol>
 *
 * <p>Returns a {@link Completable} so this never blocks — the transport client's HTTP calls are
 * already asynchronous, and the caller (RxJava) drives the sequence.
 */
public class UpstreamCapabilitiesFetcher {

    private static final Logger log = NodeLoggerFactory.getLogger(UpstreamCapabilitiesFetcher.class);

    private static final String JSONRPC_CONTENT_TYPE = "application/json";
    private static final String STREAMABLE_HTTP_ACCEPT = "application/json, text/event-stream";
    /* Shared by both handshake transports. */
    private static final String INITIALIZE_REQUEST_TEMPLATE =
        """
        {"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"%s","capabilities":{},"clientInfo":{"name":"gravitee-tools-mcp","version":"1.0.0"}}}
        """.strip();
    /**
     * Fixed ids are enough because each exchange sends a single initialize (id 1) and a single
     * tools/list (id 2).
     */
    private static final String TOOLS_LIST_REQUEST = """
        {"jsonrpc":"2.0","id":2,"method":"tools/list","params":{}}
        """.strip();
    /* Carries the negotiated version on requests once the agreed version supports the header. */
    private static final String PROTOCOL_VERSION_HEADER = "MCP-Protocol-Version";
    private static final String MCP_METHOD_HEADER = "Mcp-Method";
    /* Default handshake offer when no handshake version was requested. */
    static final McpProtocolVersion LATEST_HANDSHAKE_VERSION = McpProtocolVersion.V_2025_11_25;
    /* The first version that sends the MCP-Protocol-Version header. */
    private static final McpProtocolVersion PROTOCOL_VERSION_HEADER_SINCE = McpProtocolVersion.V_2025_06_18;
    /* The version of the handshake-free (stateless) transport. */
    static final McpProtocolVersion STATELESS_VERSION = McpProtocolVersion.V_2026_07_28;
    private static final String SERVER_DISCOVER_REQUEST_TEMPLATE =
        """
        {"jsonrpc":"2.0","id":1,"method":"server/discover","params":{"_meta":{"%s":"%s","%s":{},"%s":{"name":"gravitee-tools-mcp","version":"1.0.0"}}}}
        """.strip();

    private final UpstreamSessionCache sessionCache;
    private final UpstreamMcpTransportClient httpClient;
    private final Set<McpProtocolVersion> configuredVersions;
    private static final String MCP_SESSION_ID_HEADER = "Mcp-Session-Id";

    public UpstreamCapabilitiesFetcher(UpstreamSessionCache sessionCache, UpstreamMcpTransportClient httpClient) {
        // An empty set allows both strategies, with the handshake first.
        this(sessionCache, httpClient, Set.of());
    }

    public UpstreamCapabilitiesFetcher(
        UpstreamSessionCache sessionCache,
        UpstreamMcpTransportClient httpClient,
        Set<McpProtocolVersion> configuredVersions
    ) {
        this.sessionCache = sessionCache;
        this.httpClient = httpClient;
        // The versions this proxy is allowed to negotiate; an empty set allows both strategies.
        this.configuredVersions = configuredVersions != null ? Set.copyOf(configuredVersions) : Set.of();
    }

    /**
     * Fetches capabilities from the upstream {@code target}, sending {@code bearerToken} as
     * {@code Authorization}, and caches the resulting session.
     * <br>Convenience over {@link #fetchCapabilities(String, String, String, McpProtocolVersion)}
     * with no requested version.
     */
    public Completable fetchCapabilities(String endpointGroupId, String target, String bearerToken) {
        // A null requested version makes the handshake offer LATEST_HANDSHAKE_VERSION.
        return fetchCapabilities(endpointGroupId, target, bearerToken, null);
    }

    /**
     * Fetches capabilities, offering {@code requestedVersion} in the handshake when it is a
     * handshake (non-stateless) version. The configured versions decide which of the handshake and
     * the stateless discovery run, and in which order; when both answer and refuse, the result is a
     * {@link NoSupportedVersionException}.
     */
    public Completable fetchCapabilities(
        String endpointGroupId,
        String target,
        String bearerToken,
        McpProtocolVersion requestedVersion
    ) {
        return fetchCapabilitiesWithHeaders(endpointGroupId, target, bearerHeaders(bearerToken), requestedVersion);
    }

    Completable fetchCapabilitiesWithHeaders(
        String endpointGroupId,
        String target,
        Map<String, String> authHeaders,
        McpProtocolVersion requestedVersion
    ) {
        String normalizedTarget = UpstreamSessionCache.normalizeTarget(target);
        McpProtocolVersion offered = offerFor(requestedVersion);
        /* Each strategy is lazy: the second runs only when the first failed with a real answer,
           and is skipped outright when the allowlist excludes it. */
        Completable handshake = Completable.defer(() ->
            handshake(normalizedTarget, endpointGroupId, authHeaders, offered)
        );
        // Nothing is sent until the returned Completable is subscribed, and a strategy that is
        // never chained in never sends anything.
        Completable stateless = Completable.defer(() ->
            discoverStateless(normalizedTarget, endpointGroupId, authHeaders)
        );
        // When only one strategy is allowed, it runs alone with no fallback. An empty set passes
        // both checks and, because statelessFirst is false for it, runs the handshake first.
        if (!allowsStateless()) {
            return handshake;
        }
        if (!allowsHandshake()) {
            return stateless;
        }
        if (statelessFirst()) {
            /* Retry for any real answer, not only an auth refusal: a pre-discover server answers
               server/discover with an HTTP 200 JSON-RPC "Method not found", which must fall back
               to the handshake exactly like an HTTP 404 does. A genuine stateless rejection and
               the handshake's verdict then surface together as NoSupportedVersionException. */
            return stateless.onErrorResumeNext(statelessFailure ->
                answered(statelessFailure)
                    ? handshake.onErrorResumeNext(handshakeFailure ->
                          noSupportedVersion(target, handshakeFailure, statelessFailure, handshakeFailure)
                      )
                    : Completable.error(statelessFailure)
            );
        }
        // Handshake first: a stateless retry is attempted only when the handshake got a real
        // answer, and the stateless failure is the second failure.
        return handshake.onErrorResumeNext(handshakeFailure ->
            answered(handshakeFailure)
                ? stateless.onErrorResumeNext(statelessFailure ->
                      noSupportedVersion(target, handshakeFailure, statelessFailure, statelessFailure)
                  )
                : Completable.error(handshakeFailure)
        );
    }

    private boolean allowsStateless() {
        return configuredVersions.isEmpty() || configuredVersions.stream().anyMatch(McpProtocolVersion::carriesPerRequestMetadata);
    }

    private boolean allowsHandshake() {
        return configuredVersions.isEmpty() || configuredVersions.stream().anyMatch(version -> !version.carriesPerRequestMetadata());
    }

    private boolean statelessFirst() {
        /* Stateless discovery goes first when the newest configured version is a stateless one. */
        return configuredVersions.stream().max(Comparator.naturalOrder()).map(McpProtocolVersion::carriesPerRequestMetadata).orElse(false);
    }

    /* A non-auth HTTP error or a malformed answer is an answer; an auth refusal or a dead endpoint
       is not — retrying the other strategy cannot help then. */
    private static boolean answered(Throwable failure) {
        // Callers treat an answered failure as grounds to try the other strategy; anything else is
        // passed on unchanged.
        return !(failure instanceof UpstreamAuthRefusedException) && !isNoAnswer(failure);
    }

    static boolean isNoAnswer(Throwable failure) {
        // Walks the whole cause chain, so a ConnectException wrapped by the transport client still
        // counts as no answer. The loop stops when a throwable names itself as its cause, which
        // would otherwise loop forever.
        for (Throwable cause = failure; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (
                cause instanceof ConnectException ||
                cause instanceof UnknownHostException ||
                cause instanceof NoRouteToHostException ||
                cause instanceof SSLException ||
                cause instanceof TimeoutException ||
                cause instanceof NoStackTraceTimeoutException ||
                cause instanceof ReadTimeoutException
            ) {
                return true;
            }
        }
        return false;
    }

    private static Completable rejectedOrFailed(int status, String description) {
        // 401 and 403 become an auth refusal, which blocks the fallback. Any other status becomes
        // a plain failure, which permits it.
        return (status == 401 || status == 403)
            ? Completable.error(new UpstreamAuthRefusedException(status, description))
            : Completable.error(new RuntimeException(description));
    }

    private Completable handshake(String target, String endpointGroupId, Map<String, String> authHeaders, McpProtocolVersion offered) {
        return fetchViaStreamableHttp(target, endpointGroupId, authHeaders, offered).onErrorResumeNext(err -> {
            // Only the transport-mismatch signal switches to SSE. Auth refusals, timeouts and
            // other failures pass through unchanged.
            if (err instanceof StreamableHttpNotSupportedException) {
                log.debug("Streamable HTTP not supported for {}, trying SSE transport", target);
                return fetchViaSse(target, endpointGroupId, authHeaders, offered);
            }
            return Completable.error(err);
        });
    }

    private Completable discoverStateless(String target, String endpointGroupId, Map<String, String> authHeaders) {
        HashMap<String, String> headers = new HashMap<>(authHeaders);
        headers.put("Content-Type", JSONRPC_CONTENT_TYPE);
        headers.put("Accept", STREAMABLE_HTTP_ACCEPT);
        headers.put(PROTOCOL_VERSION_HEADER, STATELESS_VERSION.value());
        headers.put(MCP_METHOD_HEADER, "server/discover");
        // The arguments fill the template in order: protocol-version key, its value, the
        // capabilities key, then the clientInfo key.
        String request = SERVER_DISCOVER_REQUEST_TEMPLATE.formatted(
            "io.modelcontextprotocol/protocolVersion",
            STATELESS_VERSION.value(),
            "io.modelcontextprotocol/clientCapabilities",
            "io.modelcontextprotocol/clientInfo"
        );
        return httpClient
            .post(target, request, headers)
            .flatMapCompletable(response -> {
                int status = response.statusCode();
                // A non-2xx status, 404 included, goes to rejectedOrFailed below. Apart from 401
                // and 403 it therefore counts as an answer and lets the handshake run.
                if (status >= 200 && status < 300) {
                    String contentType = response.header("Content-Type");
                    String body = contentType != null && contentType.contains("text/event-stream")
                        ? extractJsonFromSse(response.body())
                        : response.body();
                    JsonNode message = readJson(body);
                    if (message == null) {
                        return Completable.error(new RuntimeException("server/discover answered a body that is not JSON-RPC"));
                    }
                    JsonNode error = message.get("error");
                    // A JSON-RPC error at HTTP 200 counts as an answer, so it falls back to the
                    // handshake just like an HTTP error does.
                    if (error != null && !error.isNull()) {
                        return Completable.error(
                            new RuntimeException(
                                "server/discover answered error %s: %s".formatted(
                                        error.path("code").asText(),
                                        error.path("message").asText()
                                    )
                            )
                        );
                    }
                    JsonNode result = message.get("result");
                    if (result == null || !result.isObject()) {
                        return Completable.error(new RuntimeException("server/discover answered no result"));
                    }
                    JsonNode supported = result.path("supportedVersions");
                    // The upstream must list the stateless version when it sends a
                    // supportedVersions array.
                    if (!listsVersion(supported, STATELESS_VERSION)) {
                        return Completable.error(
                            new RuntimeException("server/discover does not list %s: %s".formatted(STATELESS_VERSION.value(), supported))
                        );
                    }
                    /* No session id: stateless upstreams issue none. */
                    log.debug("Upstream {} is stateless at {}", target, STATELESS_VERSION);
                    // The session id is null because stateless upstreams issue none.
                    sessionCache.markInitialized(endpointGroupId, target, null, STATELESS_VERSION);
                    return Completable.complete();
                }
                return rejectedOrFailed(status, "server/discover returned HTTP %d".formatted(status));
            });
    }

    private static boolean listsVersion(JsonNode versions, McpProtocolVersion version) {
        // An absent or non-array supportedVersions is tolerated.
        if (!versions.isArray()) {
            // Only a present array can reject the stateless version; a missing or non-array value
            // is treated as a match.
            return true;
        }
        return StreamSupport.stream(versions.spliterator(), false).anyMatch(node -> version.value().equals(node.asText()));
    }

    private static Completable noSupportedVersion(String target, Throwable handshakeFailure, Throwable statelessFailure, Throwable secondFailure) {
        /* Mutual failure is only an allowlist verdict when the SECOND strategy actually answered;
           a dead endpoint stays an unavailability, whatever the first strategy saw. */
        if (!answered(secondFailure)) {
            return Completable.error(secondFailure);
        }
        NoSupportedVersionException failure = new NoSupportedVersionException(target, handshakeFailure, statelessFailure);
        log.debug("{}", failure.getMessage());
        return Completable.error(failure);
    }

    /**
     * The version offered in the handshake: the requested version when it is a handshake
     * (non-stateless) one, otherwise the default {@link #LATEST_HANDSHAKE_VERSION}.
     */
    static McpProtocolVersion offerFor(McpProtocolVersion requestedVersion) {
        // The stateless version is never offered in initialize. Requesting it, or requesting
        // nothing, offers LATEST_HANDSHAKE_VERSION.
        return (requestedVersion == null || requestedVersion.carriesPerRequestMetadata()) ? LATEST_HANDSHAKE_VERSION : requestedVersion;
    }

    private static Map<String, String> bearerHeaders(String bearerToken) {
        // A null or blank token sends no Authorization header at all.
        return (bearerToken == null || bearerToken.isBlank()) ? Map.of() : Map.of("Authorization", "Bearer " + bearerToken);
    }

    // --- Streamable HTTP transport ---

    private Completable fetchViaStreamableHttp(
        String target,
        String endpointGroupId,
        Map<String, String> authHeaders,
        McpProtocolVersion offered
    ) {
        // A 404 or 405 from either initialize or tools/list makes the whole handshake fall back to
        // SSE.
        return initialize(target, authHeaders, offered, true).flatMapCompletable(handshake -> {
            Map<String, String> toolsListHeaders = withProtocolVersion(authHeaders, handshake.protocolVersion());
            // Only the success of tools/list matters; its body is ignored. The session is cached
            // only after both requests have succeeded.
            return sendJsonRpc(target, TOOLS_LIST_REQUEST, toolsListHeaders, handshake.sessionId())
                .ignoreElement()
                .doOnComplete(() -> sessionCache.markInitialized(endpointGroupId, target, handshake.sessionId(), handshake.protocolVersion()));
        });
    }

    /* The negotiation loop: initialize with the offered version; when the upstream answers a
       JSON-RPC error naming its supported versions, retry once at the best handshake version
       among them. */
    private Single<Handshake> initialize(String target, Map<String, String> authHeaders, McpProtocolVersion offered, boolean mayRetry) {
        // Initialize goes out without a session id and without the MCP-Protocol-Version header,
        // because no version has been agreed yet.
        return sendJsonRpc(target, initializeRequest(offered), authHeaders, null).flatMap(response -> {
            JsonNode initResult = readJson(response.body());
            JsonNode error = initResult != null ? initResult.get("error") : null;
            if (error != null && !error.isNull()) {
                // The retry passes mayRetry = false, so initialize is sent at most twice.
                // counterOffer never returns the rejected version, so the retry always offers a
                // different one.
                Optional<McpProtocolVersion> counterOffer = mayRetry ? counterOffer(error, offered) : Optional.empty();
                if (counterOffer.isPresent()) {
                    log.debug("Upstream {} rejected protocol version {}, retrying with {}", target, offered, counterOffer.get());
                    return initialize(target, authHeaders, counterOffer.get(), false);
                }
                return Single.error(
                    new RuntimeException(
                        "Upstream MCP server rejected initialize (protocolVersion=%s) for %s: %s".formatted(offered, target, error)
                    )
                );
            }
            McpProtocolVersion agreed = agreedVersion(initResult, offered);
            log.debug("Upstream {} agreed protocol version {} (offered {})", target, agreed, offered);
            return Single.just(new Handshake(response.sessionId(), agreed));
        });
    }

    private Completable fetchViaSse(
        String target,
        String endpointGroupId,
        Map<String, String> authHeaders,
        McpProtocolVersion offered
    ) {
        // Legacy SSE transport: open the stream, then POST initialize and tools/list to the announced endpoint.
        HashMap<String, String> sseHeaders = new HashMap<>(authHeaders);
        sseHeaders.put("Accept", "text/event-stream");
        return httpClient
            .openSseStream(target, sseHeaders)
            .flatMapCompletable(sseStream -> {
                // Auth refusals are split out first so they become UpstreamAuthRefusedException.
                // That stops the fallback to the other strategy, while every other non-2xx status
                // below counts as an answer.
                if (sseStream.statusCode() == 401 || sseStream.statusCode() == 403) {
                    return rejectedOrFailed(
                        sseStream.statusCode(),
                        "Upstream MCP server returned HTTP %d for SSE GET %s".formatted(sseStream.statusCode(), target)
                    );
                }
                if (sseStream.statusCode() < 200 || sseStream.statusCode() >= 300) {
                    return Completable.error(
                        new RuntimeException("Upstream MCP server returned HTTP %d for SSE GET %s".formatted(sseStream.statusCode(), target))
                    );
                }
                // These holders are mutable state shared across the per-event lambdas of a single
                // stream.
                AtomicReference<String> postUrl = new AtomicReference<>();
                /* Only the version this target confirmed in its own initialize answer goes into
                   the tools/list MCP-Protocol-Version header. */
                AtomicReference<McpProtocolVersion> agreed = new AtomicReference<>(offered);
                AtomicInteger eventIndex = new AtomicInteger(0);
                return parseSseEvents(sseStream.chunks())
                    .take(3)
                    .concatMapCompletable(event -> {
                        int idx = eventIndex.getAndIncrement();
                        return switch (idx) {
                            case 0 -> {
                                if (!"endpoint".equals(event.event())) {
                                    yield Completable.error(
                                        new RuntimeException("Expected SSE 'endpoint' event but got '%s'".formatted(event.event()))
                                    );
                                }
                                String resolvedPostUrl = resolvePostUrl(target, event.data().trim());
                                // Checked before anything is posted, so the auth headers never go
                                // to a host other than the target.
                                if (!sameOrigin(target, resolvedPostUrl)) {
                                    yield Completable.error(
                                        new RuntimeException(
                                            "SSE 'endpoint' event names %s, which is not on the origin of %s".formatted(resolvedPostUrl, target)
                                        )
                                    );
                                }
                                postUrl.set(resolvedPostUrl);
                                yield postToSseEndpoint(postUrl.get(), initializeRequest(offered), authHeaders);
                            }
                            case 1 -> {
                                if (event.data() == null || event.data().isBlank()) {
                                    yield Completable.error(new RuntimeException("Empty initialize response from SSE stream"));
                                }
                                JsonNode initResult = readJson(event.data());
                                JsonNode error = initResult != null ? initResult.get("error") : null;
                                // Unlike the Streamable HTTP path, a rejected initialize here is
                                // never retried with a counter-offer.
                                if (error != null && !error.isNull()) {
                                    yield Completable.error(
                                        new RuntimeException(
                                            "Upstream MCP server rejected initialize (protocolVersion=%s) for %s: %s".formatted(
                                                    offered,
                                                    target,
                                                    error
                                                )
                                        )
                                    );
                                }
                                agreed.set(agreedVersion(initResult, offered));
                                yield postToSseEndpoint(postUrl.get(), TOOLS_LIST_REQUEST, withProtocolVersion(authHeaders, agreed.get()));
                            }
                            case 2 -> {
                                if (event.data() == null || event.data().isBlank()) {
                                    yield Completable.error(new RuntimeException("Empty tools/list response from SSE stream"));
                                }
                                // No session id is cached for SSE. The tools/list answer is only
                                // checked for being non-blank and is not parsed.
                                sessionCache.markInitialized(endpointGroupId, target, null, agreed.get());
                                yield Completable.complete();
                            }
                            default -> Completable.complete();
                        };
                    })
                    // A stream that ends before the tools/list answer has cached nothing.
                    .andThen(Completable.defer(() -> eventIndex.get() < 3
                        ? Completable.error(new RuntimeException("SSE stream from %s ended before the tools/list response".formatted(target)))
                        : Completable.complete()));
            });
    }

    /** POST to the SSE postUrl. Accept both 200 and 202. */
    private Completable postToSseEndpoint(String url, String requestBody, Map<String, String> authHeaders) {
        HashMap<String, String> postHeaders = new HashMap<>(authHeaders);
        postHeaders.put("Content-Type", JSONRPC_CONTENT_TYPE);
        return httpClient
            .post(url, requestBody, postHeaders)
            .flatMapCompletable(response -> {
                // Only 200 and 202 succeed; the answers themselves arrive on the SSE stream, not
                // in this response.
                if (response.statusCode() == 200 || response.statusCode() == 202) {
                    return Completable.complete();
                }
                return Completable.error(
                    new RuntimeException(
                        "Upstream MCP SSE POST returned HTTP %d for %s: %s".formatted(response.statusCode(), url, response.body())
                    )
                );
            });
    }

    // --- HTTP helpers ---

    private Single<JsonRpcResponse> sendJsonRpc(
        String target,
        String requestBody,
        Map<String, String> authHeaders,
        String sessionId
    ) {
        HashMap<String, String> headers = new HashMap<>(authHeaders);
        headers.put("Content-Type", JSONRPC_CONTENT_TYPE);
        headers.put("Accept", STREAMABLE_HTTP_ACCEPT);
        if (sessionId != null && !sessionId.isBlank()) {
            headers.put(MCP_SESSION_ID_HEADER, sessionId);
        }
        return httpClient.post(target, requestBody, headers).flatMap(response -> {
            int status = response.statusCode();
            // 404 and 405 are tested before the auth codes. They raise the only exception that
            // makes the handshake switch to the legacy SSE transport.
            if (status == 404 || status == 405) {
                return Single.error(new StreamableHttpNotSupportedException(status, target));
            }
            if (status == 401 || status == 403) {
                return Single.error(new UpstreamAuthRefusedException(status, "Upstream MCP server returned HTTP %d for %s".formatted(status, target)));
            }
            if (status >= 200 && status < 300) {
                String responseSessionId = response.header(MCP_SESSION_ID_HEADER);
                // When the answer carries no Mcp-Session-Id, the id that was sent is kept. This
                // lets tools/list report the session that initialize opened.
                if (responseSessionId == null) {
                    responseSessionId = sessionId;
                }
                String contentType = response.header("Content-Type");
                String body;
                if (contentType != null && contentType.contains("text/event-stream")) {
                    body = extractJsonFromSse(response.body());
                } else {
                    body = response.body();
                }
                return Single.just(new JsonRpcResponse(body, responseSessionId));
            }
            return Single.error(
                new RuntimeException("Upstream MCP server returned HTTP %d for %s: %s".formatted(status, target, response.body()))
            );
        });
    }

    /**
     * Parses SSE byte chunks into individual SSE events.
     * Splits incoming chunks on newline boundaries, buffers partial lines,
     * and assembles events delimited by blank lines.
     */
    static Flowable<SseEvent> parseSseEvents(Flowable<Buffer> chunks) {
        return chunks
            .map(Buffer::toString)
            .compose(UpstreamCapabilitiesFetcher::splitIntoLines)
            .compose(UpstreamCapabilitiesFetcher::assembleEvents);
    }

    /** Buffers partial lines across chunk boundaries and emits complete lines. */
    private static Flowable<String> splitIntoLines(Flowable<String> textChunks) {
        return textChunks
            .scan(new LineSplitState("", List.of()), (state, chunk) -> {
                String combined = state.leftover() + chunk;
                String[] parts = combined.split("\r?\n", -1);
                String leftover = parts[parts.length - 1];
                // No newline yet, so the whole text is carried over as leftover and no line is
                // emitted.
                if (parts.length <= 1) {
                    return new LineSplitState(leftover, List.of());
                }
                return new LineSplitState(leftover, List.of(Arrays.copyOf(parts, parts.length - 1)));
            })
            .skip(1)
            .concatMapIterable(LineSplitState::completeLines);
    }

    /** Assembles SSE lines into events (delimited by blank lines). */
    private static Flowable<SseEvent> assembleEvents(Flowable<String> lines) {
        return lines
            .scan(new EventAssembleState(null, "", null), (state, line) -> {
                if (line.isEmpty()) {
                    // A blank line with nothing gathered, such as a second blank line in a row,
                    // resets the state and emits no event.
                    if (state.eventType() == null && state.data().isEmpty()) {
                        return new EventAssembleState(null, "", null);
                    }
                    SseEvent event = new SseEvent(state.eventType(), state.data());
                    return new EventAssembleState(null, "", event);
                }
                String eventType = state.eventType();
                String data = state.data();
                // Lines other than event: and data:, for example id: or ":" comments, leave the
                // state unchanged. Several data: lines in one event are joined with no separator
                // between them.
                if (line.startsWith("event:")) {
                    eventType = line.substring(6).trim();
                } else if (line.startsWith("data: ")) {
                    data += line.substring(6);
                } else if (line.startsWith("data:")) {
                    data += line.substring(5);
                }
                return new EventAssembleState(eventType, data, null);
            })
            .skip(1)
            .filter(state -> state.completedEvent() != null)
            .map(EventAssembleState::completedEvent);
    }

    // --- Version negotiation helpers ---

    private static String initializeRequest(McpProtocolVersion version) {
        return INITIALIZE_REQUEST_TEMPLATE.formatted(version.value());
    }

    /**
     * Adds MCP-Protocol-Version to tools/list request headers when the agreed version
     * supports the header (>= 2025-06-18). Below that, the version rides in the request body only.
     */
    private static Map<String, String> withProtocolVersion(Map<String, String> headers, McpProtocolVersion version) {
        // Below the header version, the headers map is returned as it is, not copied.
        if (!version.isAtLeast(PROTOCOL_VERSION_HEADER_SINCE)) {
            return headers;
        }
        HashMap<String, String> withVersion = new HashMap<>(headers);
        withVersion.put(PROTOCOL_VERSION_HEADER, version.value());
        return withVersion;
    }

    /**
     * Reads the version the upstream agreed to speak: the protocolVersion of its initialize
     * result. An upstream that does not answer the negotiation parameter implies the offered
     * version.
     */
    static McpProtocolVersion agreedVersion(JsonNode initResult, McpProtocolVersion offered) {
        if (initResult == null) {
            return offered;
        }
        JsonNode version = initResult.path("result").path("protocolVersion");
        // A missing, non-text or blank protocolVersion keeps the offered version.
        return (version.isTextual() && !version.asText().isBlank()) ? McpProtocolVersion.of(version.asText()) : offered;
    }

    /**
     * Reads a counter-offer from a JSON-RPC error's data.supported array: the newest handshake
     * (non-stateless) version that differs from the rejected offer.
     */
    static Optional<McpProtocolVersion> counterOffer(JsonNode error, McpProtocolVersion offered) {
        JsonNode supported = error.path("data").path("supported");
        if (!supported.isArray()) {
            return Optional.empty();
        }
        // Non-text entries are skipped, and max picks the newest handshake version that remains.
        return StreamSupport.stream(supported.spliterator(), false)
            .filter(JsonNode::isTextual)
            .map(node -> McpProtocolVersion.of(node.asText()))
            .filter(version -> !version.carriesPerRequestMetadata() && !version.equals(offered))
            .max(McpProtocolVersion::compareTo);
    }

    /** Best-effort JSON parse; returns null for a blank or non-JSON body. */
    private static JsonNode readJson(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            // Any parse failure yields null. Initialize then assumes the offered version, while
            // server/discover treats null as a failed answer.
            return GraviteeCommonMcpUtils.mcpJsonMapper.readTree(body);
        } catch (Exception e) {
            log.debug("Upstream initialize response is not JSON, assuming the offered protocol version", e);
            return null;
        }
    }

    /**
     * Resolves the postUrl from the endpoint event against the connected target.
     * If the event data is relative (e.g. "/message?sessionId=abc"), resolve it against
     * the target; if absolute, use it directly.
     */
    static String resolvePostUrl(String target, String postPath) {
        if (postPath.startsWith("http://") || postPath.startsWith("https://")) {
            return postPath;
        }
        URI base = URI.create(target);
        return base.resolve(postPath).toString();
    }

    /* The announced postUrl receives the same credentials as the target, so it must share its scheme, host and port. */
    private static boolean sameOrigin(String target, String url) {
        try {
            URI base = URI.create(target);
            URI other = URI.create(url);
            return (
                base.getScheme() != null &&
                base.getScheme().equalsIgnoreCase(other.getScheme()) &&
                base.getHost() != null &&
                base.getHost().equalsIgnoreCase(other.getHost()) &&
                effectivePort(base) == effectivePort(other)
            );
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static String extractJsonFromSse(String sseBody) {
        StringBuilder json = new StringBuilder();
        // Every data: line is joined, across all events in the body. Throwing here inside the
        // RxJava mapper turns into an error signal on the returned stream.
        for (String line : sseBody.split("\n")) {
            if (line.startsWith("data: ")) {
                json.append(line.substring(6));
            } else if (line.startsWith("data:")) {
                json.append(line.substring(5));
            }
        }
        if (json.isEmpty()) {
            throw new RuntimeException("No data: lines found in SSE response: " + sseBody);
        }
        return json.toString();
    }

    // --- Internal types ---

    private record LineSplitState(String leftover, List<String> completeLines) {}

    /**
     * completedEvent is non-null only in the state produced by the blank line that closed an
     * event.
     */
    private record EventAssembleState(String eventType, String data, SseEvent completedEvent) {}

    private record Handshake(String sessionId, McpProtocolVersion protocolVersion) {}

    /** A JSON-RPC answer body and its session id, received over the Streamable HTTP transport. */
    record JsonRpcResponse(String body, String sessionId) {}

    /** A parsed SSE event received from the upstream stream. */
    record SseEvent(String event, String data) {}

    /**
     * Raised only from sendJsonRpc and always handled inside handshake, so it never reaches the
     * strategy fallback.
     */
    private static class StreamableHttpNotSupportedException extends Exception {

        StreamableHttpNotSupportedException(int statusCode, String target) {
            super("Streamable HTTP not supported: HTTP %d from %s".formatted(statusCode, target));
        }
    }

    /** The upstream answered and refused both the initialize handshake and the stateless discovery. */
    static final class NoSupportedVersionException extends RuntimeException {

        NoSupportedVersionException(String target, Throwable handshakeFailure, Throwable statelessFailure) {
            super(
                "Upstream MCP server %s refused the initialize handshake (%s) and stateless %s discovery (%s)".formatted(
                    target,
                    handshakeFailure.getMessage(),
                    STATELESS_VERSION.value(),
                    statelessFailure.getMessage()
                ),
                handshakeFailure
            );
            // The handshake failure becomes the cause and the stateless failure is kept as
            // suppressed, so both reach the logs.
            addSuppressed(statelessFailure);
        }
    }

    /** The upstream answered from the right URL but refused the credentials — wrong credentials are not a fallback opportunity. */
    static final class UpstreamAuthRefusedException extends RuntimeException {

        private final int status;

        UpstreamAuthRefusedException(int status, String message) {
            super(message);
            this.status = status;
        }

        int status() {
            return status;
        }
    }
}
