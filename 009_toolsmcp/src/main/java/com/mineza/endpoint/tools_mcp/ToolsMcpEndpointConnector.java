package com.mineza.endpoint.tools_mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.common.mcp.gateway.McpResponses;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.spec.McpResultMetadata;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;
import com.mineza.endpoint.tools_mcp.configuration.ToolsMcpEndpointConnectorConfiguration;
import com.mineza.endpoint.tools_mcp.configuration.UpstreamAuthConfig;

import io.gravitee.common.sse.ChunkToSseEvent;
import io.gravitee.common.sse.ServerEvent;
import io.gravitee.common.util.MultiValueMap;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.ApiType;
import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.HttpEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.McpCapability;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.McpEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.UpstreamAuthDescriptor;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionException;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.plugin.endpoint.http.proxy.client.HttpClientFactory;
import io.gravitee.plugin.endpoint.http.proxy.connector.HttpConnector;
import io.netty.channel.ConnectTimeoutException;
import io.netty.handler.timeout.ReadTimeoutException;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.vertx.circuitbreaker.TimeoutException;
import io.vertx.core.impl.NoStackTraceTimeoutException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Tools MCP endpoint connector.
 * <p>
 * Extends {@link HttpEndpointSyncConnector} for the reactive HTTP lifecycle.
 * Implements {@link McpEndpointSyncConnector} for MCP capabilities and credential injection.
 * <p>
 * Request flow:
 * <ol>
 *   <li>The client credential is stripped unless the upstream auth is a passthrough</li>
 *   <li>{@link #injectCredential(HttpExecutionContext)} sets credential headers from context attributes</li>
 *   <li>The upstream session is lazily initialized when none is cached, then applied to the request</li>
 *   <li>{@link HttpConnector#connect(HttpExecutionContext)} forwards the request to the upstream server</li>
 *   <li>{@link #handleUpstreamResponse(HttpExecutionContext, McpProtocolVersion)} shapes the response</li>
 * </ol>
 */
public class ToolsMcpEndpointConnector extends HttpEndpointSyncConnector implements McpEndpointSyncConnector {

    private static final Logger log = NodeLoggerFactory.getLogger(ToolsMcpEndpointConnector.class);

    private static final String ENDPOINT_ID = "tools-mcp";

    /**
     * Only request-response is supported; streaming client modes are not offered by this endpoint.
     */
    private static final Set<ConnectorMode> SUPPORTED_MODES = Set.of(ConnectorMode.REQUEST_RESPONSE);

    /** SSE event type used for MCP messages. */
    private static final String MESSAGE_EVENT_TYPE = "message";

    /** Context attribute flagging that the request was routed to this endpoint by the MCP entrypoint. */
    static final String ATTR_INTERNAL_MCP_ENTRYPOINT_ROUTED = "mcp.entrypoint.routed";
    /** Context attribute carrying the protocol revision negotiated client↔entrypoint (MCP entrypoint middleware). */
    static final String ATTR_INTERNAL_MCP_PROTOCOL_VERSION = "mcp.protocol.version";
    /** Request attribute naming the JSON-RPC method (set by the MCP parsing middleware). */
    static final String ATTR_MCP_METHOD = "mcp_method";
    /**
     * Context attribute naming the tool's header parameters — a map of the mirrored {@code Mcp-Param-*} header
     * name to the argument-path segments leading to its value — for this {@code tools/call}. Forwarded custom
     * headers carrying an {@code Mcp-Param-*} name are stripped when it is present.
     */
    static final String ATTR_INTERNAL_MCP_HEADER_PARAMS = "mcp.tool.header-params";
    /** Context attribute carrying the header parameters' declared JSON types, keyed by header name. */
    static final String ATTR_INTERNAL_MCP_HEADER_PARAM_TYPES = "mcp.tool.header-param-types";
    /** The reserved header-parameter name prefix. */
    static final String MCP_PARAM_HEADER_PREFIX = "Mcp-Param-";
    /** Longest accepted value of one mirrored header; beyond it the request fails with a JSON-RPC -32602. */
    static final int MAX_MIRRORED_HEADER_LENGTH = 8192;
    /** Largest accepted total size of all the mirrored headers; beyond it the request fails with a JSON-RPC -32602. */
    static final int MAX_MIRRORED_HEADERS_TOTAL_LENGTH = 16384;
    /** Error key when `arguments` cannot be mirrored into `Mcp-Param-*` headers within the bounds. */
    static final String MCP_HEADER_PARAM_TOO_LONG = "MCP_HEADER_PARAM_TOO_LONG";
    /** Context attribute carrying, per header name, the digests of the client credential values. */
    static final String ATTR_INTERNAL_CLIENT_CREDENTIAL_HEADERS = "mcp.client.credential.headers";
    /** Context attribute carrying, per query parameter name, the digests of the client credential values. */
    static final String ATTR_INTERNAL_CLIENT_CREDENTIAL_PARAMETERS = "mcp.client.credential.parameters";
    /** Credential carriers stripped by default. */
    static final List<String> DEFAULT_CLIENT_CREDENTIAL_HEADERS = List.of("Authorization", "X-Gravitee-Api-Key");
    static final List<String> DEFAULT_CLIENT_CREDENTIAL_PARAMETERS = List.of("api-key", "access_token");
    /** Request header carrying the upstream MCP session id. */
    static final String MCP_SESSION_ID_HEADER = "Mcp-Session-Id";
    /** Request header carrying the negotiated MCP protocol version. */
    static final String PROTOCOL_VERSION_HEADER = "MCP-Protocol-Version";
    /** The Streamable HTTP custom headers mirroring the request's JSON-RPC method and primary target. */
    static final String MCP_METHOD_HEADER = "Mcp-Method";
    static final String MCP_NAME_HEADER = "Mcp-Name";
    /** Metric key reporting the upstream protocol version this group speaks. */
    static final String METRIC_UPSTREAM_PROTOCOL_VERSION = "keyword_mcp-proxy_upstream-protocol-version";

    /** Error key when the group's upstream speaks no version this endpoint allows. */
    static final String UPSTREAM_MCP_UNAVAILABLE = "UPSTREAM_MCP_UNAVAILABLE";
    /** Error key when the upstream refuses the credentials the connector resolved for it. */
    static final String UPSTREAM_MCP_AUTH_REFUSED = "UPSTREAM_MCP_AUTH_REFUSED";

    /** The prefix of an RFC 2047 `base64` encoded word. */
    private static final String BASE64_HEADER_PREFIX = "=?base64?";
    /** The closing of an RFC 2047 `base64` encoded word. */
    private static final String BASE64_HEADER_SUFFIX = "?=";

    /** JSON-RPC internal error code. */
    private static final int INTERNAL_ERROR = -32603;

    /**
     * JSON-RPC invalid params code — the rejection for `arguments` that cannot be mirrored into `Mcp-Param-*`
     * headers within the declared bounds.
     */
    private static final int INVALID_PARAMS = -32602;

    /** Largest precision and scale of an integer written in plain form; beyond it the JSON text is kept. */
    private static final int MAX_PLAIN_DIGITS = 40;

    /** First version that sends the `MCP-Protocol-Version` header. */
    private static final McpProtocolVersion PROTOCOL_VERSION_HEADER_SINCE = McpProtocolVersion.V_2025_06_18;

    /** Error key when the connection to the upstream fails. */
    static final String GATEWAY_CLIENT_CONNECTION_ERROR = "GATEWAY_CLIENT_CONNECTION_ERROR";

    static final String REQUEST_TIMEOUT = "REQUEST_TIMEOUT";
    /**
     * The leading space is part of the match, so only the trailing " for server null" is replaced.
     */
    private static final String SERVER_NULL_PATTERN = " for server null";

    static final String CLIENT_ABORTED_DURING_RESPONSE_ERROR = "CLIENT_ABORTED_DURING_RESPONSE_ERROR";
    static final String CLIENT_ABORTED_DURING_RESPONSE_MESSAGE =
        "The response cannot be sent to the client because the client has aborted";

    private final ToolsMcpEndpointConnectorConfiguration configuration;
    private final HttpConnector endpointConnector;
    private final HttpClientFactory endpointHttpClientFactory;
    private final UpstreamMcpTransportClient mcpHttpClient;
    private final UpstreamCapabilitiesFetcher capabilitiesFetcher;
    private final UpstreamSessionCache sessionCache;
    private final Runnable onStop;

    public ToolsMcpEndpointConnector(
        final ToolsMcpEndpointConnectorConfiguration configuration,
        final HttpConnector endpointConnector,
        final HttpClientFactory endpointHttpClientFactory,
        final UpstreamMcpTransportClient mcpHttpClient,
        final UpstreamCapabilitiesFetcher capabilitiesFetcher,
        final UpstreamSessionCache sessionCache,
        final Runnable onStop
    ) {
        this.configuration = configuration;
        this.endpointConnector = endpointConnector;
        this.endpointHttpClientFactory = endpointHttpClientFactory;
        this.mcpHttpClient = mcpHttpClient;
        this.capabilitiesFetcher = capabilitiesFetcher;
        this.sessionCache = sessionCache;
        // A no-op default lets doStop run the callback unconditionally.
        this.onStop = onStop != null ? onStop : () -> {};
    }

    @Override
    public String id() {
        return ENDPOINT_ID;
    }

    @Override
    public Set<ConnectorMode> supportedModes() {
        return SUPPORTED_MODES;
    }

    @Override
    public ApiType supportedApi() {
        return ApiType.MCP_PROXY;
    }

    /**
     * Only the tools capability is exposed by this endpoint.
     */
    @Override
    public Set<McpCapability> supportedCapabilities() {
        return Set.of(McpCapability.TOOLS);
    }

    // ---------------------------------------------------------------
    // HttpEndpointSyncConnector lifecycle
    // ---------------------------------------------------------------

    @Override
    protected void doStop() {
        // The callback runs first, while both HTTP clients are still open.
        onStop.run();

        if (endpointHttpClientFactory != null) {
            endpointHttpClientFactory.close();
        }
        if (mcpHttpClient != null) {
            mcpHttpClient.close();
        }
    }

    @Override
    public Completable connect(final HttpExecutionContext ctx) {
        return Completable.defer(() -> {
            // Status 0 marks that no upstream response has been received yet (see handleClientAbort).
            ctx.response().status(0);
            reportConfiguredProtocolVersion(ctx);
            clearGroupRoutingAttributes(ctx);

            return handleCredentialsAndForward(ctx);
        })
            .doOnDispose(() -> handleClientAbort(ctx))
            .onErrorResumeNext(throwable -> handleException(throwable, ctx));
    }

    // ---------------------------------------------------------------
    // McpEndpointSyncConnector methods (capabilities + credentials)
    // ---------------------------------------------------------------

    /**
     * Fetches the upstream capabilities with the configured token. Skipped for interactive OAuth while no token
     * is available yet.
     */
    @Override
    public Completable triggerCapabilitiesSync() {
        if (capabilitiesFetcher == null || configuration.getTarget() == null) {
            return Completable.complete();
        }
        // A null upstream auth means the fetch runs without a token.
        String token = configuration.getUpstreamAuth() != null ? configuration.getUpstreamAuth().getToken() : null;

        // Interactive OAuth: capabilities can only be fetched once a user has authorized.
        if (
            configuration.getUpstreamAuth() != null &&
            configuration.getUpstreamAuth().isElicitationOAuth() &&
            (token == null || token.isBlank())
        ) {
            // Completing empty here leaves capabilities unsynced until a token arrives through
            // triggerCapabilitiesSyncWithToken.
            return Completable.complete();
        }
        return capabilitiesFetcher.fetchCapabilities(configuration.getGroupName(), configuration.getTarget(), token);
    }

    /**
     * Invalidate the per-(group, target) upstream session and re-fetch capabilities
     * using the supplied access token.
     *
     * <p>Order matters: invalidate BEFORE fetch so {@link UpstreamCapabilitiesFetcher#fetchCapabilities}
     * doesn't short-circuit on a stale session.</p>
     *
     * @param bearerToken the access token
     * @return a {@link Completable} that walks the same path as
     *         {@link #triggerCapabilitiesSync()} but with the provided token.
     */
    public Completable triggerCapabilitiesSyncWithToken(String bearerToken) {
        if (capabilitiesFetcher == null || configuration.getTarget() == null) {
            return Completable.complete();
        }
        if (sessionCache != null) {
            sessionCache.invalidateSession(configuration.getGroupName(), configuration.getTarget());
        }
        return capabilitiesFetcher.fetchCapabilities(configuration.getGroupName(), configuration.getTarget(), bearerToken);
    }

    @Override
    public boolean supportsUpstreamAuth() {
        // Passthrough and other configs without a credential of their own report no upstream auth.
        return configuration.getUpstreamAuth() != null && configuration.getUpstreamAuth().hasCredential();
    }

    @Override
    public String endpointGroupId() {
        return configuration.getGroupName();
    }

    @Override
    public UpstreamAuthDescriptor upstreamAuthDescriptor() {
        UpstreamAuthConfig auth = configuration.getUpstreamAuth();
        if (auth == null) {
            // No upstream auth configured yields no descriptor at all.
            return null;
        }
        return new UpstreamAuthDescriptor(
            auth.getType(),
            auth.getToken(),
            auth.getApiKey(),
            auth.getApiKeyHeader(),
            auth.getUsername(),
            auth.getPassword(),
            auth.getAuthorizeUrl(),
            auth.getTokenUrl(),
            auth.getClientId(),
            auth.getClientSecret(),
            auth.getScopes(),
            auth.getAudience()
        );
    }

    private void reportConfiguredProtocolVersion(final HttpExecutionContext ctx) {
        if (configuration.getProtocolVersion() != null) {
            ctx
                .metrics()
                .putAdditionalKeywordMetric("keyword_mcp-proxy_endpoint-protocol-version", configuration.getProtocolVersion());
        }
    }

    // ---------------------------------------------------------------
    // Request forwarding
    // ---------------------------------------------------------------

    private Completable handleCredentialsAndForward(final HttpExecutionContext ctx) {
        // Stripping must run before injecting. The injected credential may travel in a default
        // carrier such as Authorization, and stripping afterwards would remove it.
        if (!forwardsClientCredential()) {
            stripClientCredential(ctx);
        }
        injectCredential(ctx);

        // Written inside exchange and read by the deferred response handling. The read must happen
        // after the exchange ran, not when the chain is assembled, or it would always see null.
        AtomicReference<McpProtocolVersion> statelessUpstream = new AtomicReference<>();
        if (isStatelessClient(ctx) && sessionCache != null) {
            return exchangeRetryingRejectedSession(ctx, statelessUpstream);
        }
        // Deferred so handleUpstreamResponse sees the response of this exchange and the version it
        // recorded.
        return exchange(ctx, statelessUpstream).andThen(Completable.defer(() -> handleUpstreamResponse(ctx, statelessUpstream.get())));
    }

    /**
     * Buffers the request and, when the upstream rejects the session id, drains the response, restores the
     * gateway's response headers and retries the exchange once.
     */
    private Completable exchangeRetryingRejectedSession(
        final HttpExecutionContext ctx,
        final AtomicReference<McpProtocolVersion> statelessUpstream
    ) {
        // The body is buffered up front so the original request can be replayed if the first
        // attempt is rejected.
        return ctx
            .request()
            .bodyOrEmpty()
            .flatMapCompletable(body -> {
                // Snapshot taken before the first attempt, so the retry starts from the gateway's
                // own response headers and not the upstream's.
                Map<String, List<String>> gatewayResponseHeaders = ctx.response().headers().toListValuesMap();
                return exchange(ctx, statelessUpstream).andThen(
                    Completable.defer(() -> {
                        // In a session-based exchange, a 404 has already invalidated the cached
                        // session through invalidateSessionOnRejection. The retry's exchange
                        // therefore runs the initialize handshake again. A session-less exchange
                        // sends no session id, so it is never retried.
                        if (!isRejectedSession(ctx)) {
                            return handleUpstreamResponse(ctx, statelessUpstream.get());
                        }
                        ctx
                            .withLogger(log)
                            .debug(
                                "Upstream rejected the session for group={} target={}, re-opening it and retrying once",
                                configuration.getGroupName(),
                                configuration.getTarget()
                            );
                        // The rejected response's chunks are consumed and discarded before the
                        // retry replaces the response.
                        return ctx
                            .response()
                            .chunks()
                            .ignoreElements()
                            .andThen(
                                Completable.fromAction(() -> {
                                    resetHeaders(ctx.response().headers(), gatewayResponseHeaders);
                                    // Restores the body the client sent, since the first attempt
                                    // may have rewritten it with protocol metadata.
                                    ctx.request().body(body);
                                })
                            )
                            .andThen(exchange(ctx, statelessUpstream))
                            .andThen(Completable.defer(() -> handleUpstreamResponse(ctx, statelessUpstream.get())));
                    })
                );
            });
    }

    /**
     * Ensures the upstream session exists, applies it to the request, then forwards. Lazy init happens when no
     * session is cached for the group's target.
     */
    private Completable exchange(final HttpExecutionContext ctx, final AtomicReference<McpProtocolVersion> statelessUpstream) {
        String groupId = configuration.getGroupName();
        // The auth headers are read back here, after injectCredential has already set them on the
        // request.
        return ensureUpstreamSession(ctx, groupId, upstreamAuthHeaders(ctx))
            // Initialize failures the client should know about are answered with a JSON-RPC error.
            .onErrorResumeNext(throwable -> upstreamUnavailable(ctx, throwable))
            .andThen(
                Completable.defer(() -> {
                    // Must run after ensureUpstreamSession completes, so the session a lazy
                    // initialize just cached is the one applied. That is why it is deferred.
                    var stateless = statelessVersionOf(applyUpstreamSession(ctx, groupId, configuration.getTarget()));
                    statelessUpstream.set(stateless);
                    return prepareStatelessUpstreamRequest(ctx, stateless).andThen(
                        Completable.defer(() ->
                            endpointConnector
                                .connect(ctx)
                                // A 404 or 400 drops the cached session so the next request runs the
                                // initialize handshake again instead of replaying the broken id.
                                .doOnComplete(() -> invalidateSessionOnRejection(ctx, stateless))
                        )
                    );
                })
            );
    }

    /**
     * Answers an upstream initialize failure the client should see — refused credentials, no supported
     * version — with a JSON-RPC error; any other failure propagates.
     */
    private Completable upstreamUnavailable(final HttpExecutionContext ctx, final Throwable failure) {
        String group = configuration.getGroupName();
        return switch (failure) {
            // The upstream's HTTP status is echoed in the error data, so the client can tell 401
            // apart from 403.
            case UpstreamCapabilitiesFetcher.UpstreamAuthRefusedException refused -> {
                ctx
                    .withLogger(log)
                    .warn("The upstream MCP server of group={} refused the credentials: {}", group, failure.getMessage());
                yield jsonRpcError(
                    ctx,
                    UPSTREAM_MCP_AUTH_REFUSED,
                    "The upstream MCP server of '%s' refused the gateway's credentials (HTTP %d)".formatted(group, refused.status()),
                    data -> data.put("upstreamStatus", refused.status())
                );
            }
            case UpstreamCapabilitiesFetcher.NoSupportedVersionException e -> {
                ctx
                    .withLogger(log)
                    .warn("The upstream MCP server of group={} speaks no supported version: {}", group, failure.getMessage());
                yield jsonRpcError(
                    ctx,
                    UPSTREAM_MCP_UNAVAILABLE,
                    "The upstream MCP server of '%s' answered, but accepts neither an initialize handshake nor stateless requests at a version this endpoint allows".formatted(
                            group
                        ),
                    data -> {}
                );
            }
            // Other initialize failures propagate to handleException and become a gateway failure,
            // not a JSON-RPC error.
            default -> Completable.error(failure);
        };
    }

    /** Answers with a JSON-RPC internal error. */
    private Completable jsonRpcError(
        final HttpExecutionContext ctx,
        final String key,
        final String message,
        final Consumer<ObjectNode> data
    ) {
        return jsonRpcError(ctx, key, INTERNAL_ERROR, message, data);
    }

    private Completable jsonRpcError(
        final HttpExecutionContext ctx,
        final String key,
        final int code,
        final String message,
        final Consumer<ObjectNode> data
    ) {
        return ctx
            .request()
            .bodyOrEmpty()
            .flatMapCompletable(body -> {
                ObjectNode response = GraviteeCommonMcpUtils.mcpJsonMapper.createObjectNode().put("jsonrpc", "2.0");
                // The client's id is echoed so it can match the error to its request; it is JSON
                // null when the body has none or is not JSON.
                response.set("id", requestId(body));
                ObjectNode error = response.putObject("error");
                error.put("code", code);
                error.put("message", message);
                ObjectNode errorData = error.putObject("data").put("endpointGroup", configuration.getGroupName());
                data.accept(errorData);
                return McpResponses.of(ctx, GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(response)).errorCode(code).write();
            });
    }

    /** The request id of the buffered body, preserved so the client can correlate; JSON null when absent. */
    private static JsonNode requestId(final Buffer body) {
        try {
            JsonNode id = GraviteeCommonMcpUtils.mcpJsonMapper.readTree(body.toString()).get("id");
            return id != null ? id : NullNode.getInstance();
        } catch (Exception e) {
            return NullNode.getInstance();
        }
    }

    /**
     * Adapts the buffered request to a protocol revision its upstream agreed to accept without a session.
     *
     * <p>{@code Mcp-Param-*} headers sent by the client are removed, unless the request is a {@code tools/call}
     * without mirrored header parameters.
     *
     * <p>For a sessionless upstream, the {@code Mcp-Method} and {@code Mcp-Name} headers are mirrored from the
     * body, the tool's header parameters are mirrored into {@code Mcp-Param-*} headers, and the negotiated
     * version is written into the {@code io.modelcontextprotocol/protocolVersion} request-metadata key, defaulting
     * an empty metadata object for the client's capabilities.
     */
    private Completable prepareStatelessUpstreamRequest(final HttpExecutionContext ctx, final McpProtocolVersion upstreamVersion) {
        Map<String, List<String>> headerParamPaths = ctx.getInternalAttribute(ATTR_INTERNAL_MCP_HEADER_PARAMS);
        Map<String, String> headerParamTypes = ctx.getInternalAttribute(ATTR_INTERNAL_MCP_HEADER_PARAM_TYPES);
        // This runs whatever the upstream's mode, before the version check below. Client-sent
        // Mcp-Param-* headers survive only on a tools/call that has no declared header parameters.
        if (headerParamPaths != null || !"tools/call".equals(ctx.getAttribute(ATTR_MCP_METHOD))) {
            removeClientParamHeaders(ctx.request().headers());
        }
        if (upstreamVersion == null) {
            return Completable.complete();
        }
        return ctx
            .request()
            .bodyOrEmpty()
            .flatMapCompletable(body -> {
                JsonNode root;
                try {
                    root = GraviteeCommonMcpUtils.mcpJsonMapper.readTree(body.toString());
                } catch (Exception e) {
                    return Completable.complete();
                }
                // Only a JSON object with a textual method is rewritten. Batches, unparsable
                // bodies and objects without a method are forwarded untouched.
                if (root instanceof ObjectNode request && request.path("method").isTextual()) {
                    String method = request.get("method").textValue();
                    JsonNode paramsNode = request.get("params");
                    // A missing or non-object params is replaced by an empty object, so the
                    // metadata below always has somewhere to go.
                    ObjectNode params = paramsNode instanceof ObjectNode existing ? existing : request.putObject("params");
                    HttpHeaders headers = ctx.request().headers();
                    headers.set(MCP_METHOD_HEADER, method);
                    String name =
                        switch (method) {
                            // asText(null) yields null for a missing or null name. A non-text
                            // value such as a number yields its text.
                            case "tools/call", "prompts/get" -> params.path("name").asText(null);
                            case "resources/read" -> params.path("uri").asText(null);
                            default -> null;
                        };
                    if (name != null) {
                        headers.set(MCP_NAME_HEADER, headerValue(name));
                    } else {
                        // Removes an Mcp-Name the client may have sent when this method has no
                        // primary target.
                        headers.remove(MCP_NAME_HEADER);
                    }
                    if (headerParamPaths != null && "tools/call".equals(method)) {
                        String tooLong = mirrorToolHeaderParams(
                            headers,
                            headerParamPaths,
                            headerParamTypes != null ? headerParamTypes : Map.of(),
                            params.path("arguments")
                        );
                        if (tooLong != null) {
                            // Rejected before the body is rewritten or forwarded; any headers
                            // already mirrored stay on the request.
                            return jsonRpcError(
                                ctx,
                                MCP_HEADER_PARAM_TOO_LONG,
                                INVALID_PARAMS,
                                "The arguments mirrored into Mcp-Param-* headers exceed what a header section can carry (at %s)".formatted(
                                        tooLong
                                    ),
                                data ->
                                    data
                                        .put("header", tooLong)
                                        .put("maxLength", MAX_MIRRORED_HEADER_LENGTH)
                                        .put("maxTotalLength", MAX_MIRRORED_HEADERS_TOTAL_LENGTH)
                            );
                        }
                    }
                    JsonNode metaNode = params.get("_meta");
                    ObjectNode meta = metaNode instanceof ObjectNode existingMeta ? existingMeta : params.putObject("_meta");
                    // The upstream's negotiated version overwrites whatever version the client put
                    // in its metadata.
                    meta.put("io.modelcontextprotocol/protocolVersion", upstreamVersion.value());
                    // A client's own capabilities object is kept; only an absent one is defaulted
                    // to {}.
                    if (!meta.has("io.modelcontextprotocol/clientCapabilities")) {
                        meta.putObject("io.modelcontextprotocol/clientCapabilities");
                    }
                    Buffer rewritten = Buffer.buffer(GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(request));
                    ctx.request().body(rewritten);
                    // The rewritten body's length differs from the original, so the length the
                    // client sent no longer applies.
                    headers.set("Content-Length", String.valueOf(rewritten.length()));
                }
                return Completable.complete();
            });
    }

    /**
     * Removes every request header carrying the `Mcp-Param-` reserved prefix, whatever its case.
     */
    private static void removeClientParamHeaders(final HttpHeaders headers) {
        // Iterates a copy of the names, because removing while iterating the live set is not
        // allowed.
        for (String name : List.copyOf(headers.names())) {
            // Header names are case-insensitive, so "mcp-param-x" is removed as well.
            if (name.regionMatches(true, 0, MCP_PARAM_HEADER_PREFIX, 0, MCP_PARAM_HEADER_PREFIX.length())) {
                headers.remove(name);
            }
        }
    }

    /**
     * Mirrors the header parameters found along their argument path into the mirrored header. Only values that
     * are primitives yield a header; a value of another shape is left out.
     * Returns the first header that exceeds the size bounds, so the caller can reject the request with a
     * JSON-RPC -32602 naming it; null when all fit.
     */
    private static String mirrorToolHeaderParams(
        final HttpHeaders headers,
        final Map<String, List<String>> headerParamPaths,
        final Map<String, String> headerParamTypes,
        final JsonNode arguments
    ) {
        int total = 0;
        for (Map.Entry<String, List<String>> entry : headerParamPaths.entrySet()) {
            JsonNode value = arguments;
            for (String key : entry.getValue()) {
                // path() never returns null: a missing segment yields a missing node, which the
                // checks below skip.
                value = value.path(key);
            }
            String text;
            // The declared type only matters for numbers. For example, 1E+3 or 1000.0 declared as
            // integer is written as "1000".
            if (value.isNumber() && "integer".equals(headerParamTypes.get(entry.getKey()))) {
                // Integers are written in their canonical plain form.
                text = canonicalInteger(value);
            } else if (value.isValueNode() && !value.isNull()) {
                // Booleans and strings are written by their text, for example "true". Objects,
                // arrays, null and missing values produce no header.
                text = value.asText();
            } else {
                continue;
            }
            // The limits apply to the encoded value, so a base64-encoded value counts with its
            // prefix, suffix and about a third more length.
            String encoded = headerValue(text);
            total += encoded.length();
            // The running total includes the value that overflowed. For example, three values of
            // 6000 characters give totals of 6000, 12000 and 18000. The third name is returned
            // because 18000 > 16384. Headers set before it stay on the request.
            if (encoded.length() > MAX_MIRRORED_HEADER_LENGTH || total > MAX_MIRRORED_HEADERS_TOTAL_LENGTH) {
                return entry.getKey();
            }
            headers.set(entry.getKey(), encoded);
        }
        return null;
    }

    /**
     * The plain form of an integer, whatever the lexical form it arrived in — exponent or padding zeros
     * included. A magnitude beyond {@code MAX_PLAIN_DIGITS} keeps its JSON text untouched.
     */
    private static String canonicalInteger(final JsonNode number) {
        // stripTrailingZeros lets any lexical form reduce to one value. For example, 1000.00
        // becomes 1E+3, whose plain form is "1000".
        BigDecimal stripped = number.decimalValue().stripTrailingZeros();
        // Bounds the plain form's length. For example, 1E+100 has precision 1 but scale -100, so
        // its JSON text is kept rather than expanding to 101 digits.
        if (stripped.precision() <= MAX_PLAIN_DIGITS && Math.abs(stripped.scale()) <= MAX_PLAIN_DIGITS) {
            return stripped.toPlainString();
        }
        return number.asText();
    }

    /**
     * Encodes a header value carrying anything a header section cannot carry verbatim — non printable
     * characters, surrounding spaces, an empty value or the encoded-word prefix itself — to its RFC 2047
     * `base64` form; any other value is returned as is.
     */
    static String headerValue(final String value) {
        // Only printable ASCII from space to tilde passes as is; a tab or any non-ASCII character
        // forces encoding. For example, "café" is sent as the base64 of its UTF-8 bytes, wrapped
        // in the prefix and suffix.
        boolean safe =
            !value.isEmpty() &&
            !value.startsWith(BASE64_HEADER_PREFIX) &&
            value.charAt(0) != ' ' &&
            value.charAt(value.length() - 1) != ' ' &&
            // Surrounding spaces would be trimmed by header parsers.
            value.chars().allMatch(c -> c >= 32 && c <= 126);
        if (safe) {
            return value;
        }
        return (
            BASE64_HEADER_PREFIX +
            Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)) +
            BASE64_HEADER_SUFFIX
        );
    }

    /**
     * The negotiated version of a session-less upstream when it carries per-request metadata, null otherwise.
     */
    private static McpProtocolVersion statelessVersionOf(final UpstreamSessionCache.UpstreamSession session) {
        // A session id means a session-based upstream, which gets no per-request metadata even
        // when its version could carry it.
        if (session != null && session.sessionId() == null && session.protocolVersion() != null) {
            McpProtocolVersion agreed = session.protocolVersion();
            return agreed.carriesPerRequestMetadata() ? agreed : null;
        }
        return null;
    }

    /** A `404` answering a request that carried a session id: the upstream rejected the session. */
    private static boolean isRejectedSession(final HttpExecutionContext ctx) {
        // The header checked is the one applyUpstreamSession set from the cache. The client's own
        // id was removed before forwarding, so it can never trigger a retry.
        return ctx.response().status() == 404 && ctx.request().headers().get(MCP_SESSION_ID_HEADER) != null;
    }

    /**
     * A `404` or `400` from a session-based upstream drops the cached session so the next request runs the
     * handshake again; a session-less exchange is left alone.
     */
    private void invalidateSessionOnRejection(final HttpExecutionContext ctx, final McpProtocolVersion statelessUpstream) {
        int status = ctx.response().status();
        // Only session-based exchanges invalidate. A session-less upstream has no session to drop,
        // and a 400 there is only a bad request.
        if ((status == 404 || status == 400) && sessionCache != null && statelessUpstream == null) {
            ctx
                .withLogger(log)
                .debug(
                    "Upstream returned {} for group={} target={}, invalidating cached upstream session",
                    status,
                    configuration.getGroupName(),
                    configuration.getTarget()
                );
            // The session id actually sent is passed along with the group and target.
            sessionCache.invalidateSession(configuration.getGroupName(), configuration.getTarget(), ctx.request().headers().get(MCP_SESSION_ID_HEADER));
        }
    }

    /**
     * Restores a snapshot of headers, replacing anything accumulated by a failed attempt so the retry's
     * headers reach the client untarnished.
     */
    private static void resetHeaders(final HttpHeaders headers, final Map<String, List<String>> snapshot) {
        // Clearing first drops headers the failed attempt added that the snapshot never had.
        headers.clear();
        // Every value of a multi-valued header is re-added in its original order.
        snapshot.forEach((name, value) -> value.forEach(v -> headers.add(name, v)));
    }

    /** Has this connector forward the client's credential, when this config asks it to. */
    private boolean forwardsClientCredential() {
        UpstreamAuthConfig auth = configuration.getUpstreamAuth();
        return auth != null && auth.isPassthrough();
    }

    /**
     * Removes the inbound client credential the policy stashed as digests, wherever it travels: other headers
     * and query parameters stay as sent. When no credential was stashed at all, only the default carriers are
     * removed.
     */
    private void stripClientCredential(final HttpExecutionContext ctx) {
        Map<String, List<String>> clientHeaders = ctx.getInternalAttribute(ATTR_INTERNAL_CLIENT_CREDENTIAL_HEADERS);
        Map<String, List<String>> clientParameters = ctx.getInternalAttribute(ATTR_INTERNAL_CLIENT_CREDENTIAL_PARAMETERS);
        HttpHeaders headers = ctx.request().headers();
        MultiValueMap<String, String> parameters = ctx.request().parameters();
        // Without any stashed digests, the default carriers are removed whatever their values.
        // Once digests exist, only the matching values go.
        if (clientHeaders == null && clientParameters == null) {
            DEFAULT_CLIENT_CREDENTIAL_HEADERS.forEach(headers::remove);
            if (parameters != null) {
                DEFAULT_CLIENT_CREDENTIAL_PARAMETERS.forEach(parameters::remove);
            }
            return;
        }
        if (clientHeaders != null) {
            clientHeaders.forEach((name, clientValues) -> {
                List<String> remaining = without(headers.getAll(name), clientValues);
                if (remaining == null) {
                    return;
                } else if (remaining.isEmpty()) {
                    headers.remove(name);
                } else {
                    // A header that carried the credential alongside other values keeps those
                    // other values.
                    headers.set(name, List.copyOf(remaining));
                }
            });
        }
        if (clientParameters != null && parameters != null) {
            clientParameters.forEach((name, clientValues) -> {
                List<String> remaining = without(parameters.get(name), clientValues);
                if (remaining == null) {
                    return;
                } else if (remaining.isEmpty()) {
                    parameters.remove(name);
                } else {
                    parameters.put(name, remaining);
                }
            });
        }
    }

    /** The values that are not the client's, or null when nothing is removed. */
    private static List<String> without(final List<String> current, final List<String> clientDigests) {
        if (current == null || current.isEmpty()) {
            return null;
        }
        // A mutable copy, so digests can be consumed one by one without touching the context
        // attribute's list.
        ArrayList<String> digestsToRemove = new ArrayList<>(clientDigests);
        ArrayList<String> remaining = new ArrayList<>(current.size());
        for (String value : current) {
            // Each stashed digest removes at most one matching value, because the match is taken
            // out of digestsToRemove. For example, a header sent twice with the same credential,
            // but stashed as one digest, keeps one copy.
            if (!digestsToRemove.remove(sha256(value))) {
                remaining.add(value);
            }
        }
        // Comparing sizes tells "nothing matched" apart from "everything matched". Null means
        // leave the carrier as sent, and an empty list means drop it.
        return remaining.size() == current.size() ? null : remaining;
    }

    /** The hex SHA-256 digest of the value, as the client credentials are kept within the context. */
    static String sha256(final String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is mandatory in every Java platform", e);
        }
    }

    /**
     * Injects the per-request credential found in the context attributes into the outgoing request.
     */
    private void injectCredential(final HttpExecutionContext ctx) {
        String token = ctx.getAttribute("mcp.upstream.credentials.token");
        String headerName = ctx.getAttribute("mcp.upstream.credentials.header-name");
        if (token != null && headerName != null) {
            ctx.request().headers().set(headerName, token);
        }
    }

    /**
     * The upstream credential found in the request headers, read back so the initialize handshake
     * authenticates exactly as the request would.
     */
    private Map<String, String> upstreamAuthHeaders(final HttpExecutionContext ctx) {
        String headerName = ctx.getAttribute("mcp.upstream.credentials.header-name");
        // Falls back to Authorization when no per-request header name was resolved, so a
        // statically configured bearer still reaches the handshake.
        CharSequence name = headerName != null ? headerName : "Authorization";
        String value = ctx.request().headers().get(name);
        // A missing or blank credential sends the handshake without auth headers.
        if (value == null || value.isBlank()) {
            return Map.of();
        }
        return Map.of(name.toString(), value);
    }

    /**
     * Looks up the cached upstream session and injects its session id (if any) into the outgoing request.
     * Also forwards the session's negotiated protocol version through the {@code MCP-Protocol-Version} header.
     *
     * <p>Servers that don't return a session id are stateless, and none is forwarded. Servers that do return
     * one get it echoed back on every request.
     */
    private UpstreamSessionCache.UpstreamSession applyUpstreamSession(
        final HttpExecutionContext ctx,
        final String endpointGroupId,
        final String target
    ) {
        // No cache or target means no session handling at all. The client's Mcp-Session-Id is then
        // left on the request.
        if (sessionCache == null || target == null) {
            return null;
        }
        HttpHeaders headers = ctx.request().headers();
        // Strip the client's Mcp-Session-Id first: it must never reach the upstream regardless of cache state.
        headers.remove(MCP_SESSION_ID_HEADER);
        UpstreamSessionCache.UpstreamSession session = sessionCache.getSession(endpointGroupId, target);
        if (session == null) {
            return null;
        }
        if (session.sessionId() != null) {
            headers.set(MCP_SESSION_ID_HEADER, session.sessionId());
        }
        // Only emit the header for versions that define it; an older negotiated version removes it.
        // Without a negotiated version the request headers are left untouched.
        McpProtocolVersion agreed = session.protocolVersion();
        // Without a negotiated version, MCP-Protocol-Version stays as the client sent it and no
        // metric is reported.
        if (agreed == null) {
            return session;
        }
        ctx.metrics().putAdditionalKeywordMetric(METRIC_UPSTREAM_PROTOCOL_VERSION, agreed.value());
        if (agreed.isAtLeast(PROTOCOL_VERSION_HEADER_SINCE)) {
            headers.set(PROTOCOL_VERSION_HEADER, agreed.value());
        } else {
            headers.remove(PROTOCOL_VERSION_HEADER);
        }
        return session;
    }

    /** A client whose negotiated version carries per-request metadata. */
    private static boolean isStatelessClient(final HttpExecutionContext ctx) {
        // An absent or unknown version attribute counts as a session-mode client.
        McpProtocolVersion version = McpProtocolVersion.fromAttribute(ctx.getInternalAttribute(ATTR_INTERNAL_MCP_PROTOCOL_VERSION));
        return version != null && version.carriesPerRequestMetadata();
    }

    /**
     * Lazily initializes the per-(group, target) upstream session on the request path when no session is
     * cached. A no-op when the session is already cached or when no fetcher is wired.
     */
    private Completable ensureUpstreamSession(
        final HttpExecutionContext ctx,
        final String groupId,
        final Map<String, String> authHeaders
    ) {
        // A cached session skips the handshake. Without a cache, every request runs it when a
        // fetcher exists.
        if (sessionCache != null && sessionCache.isInitialized(groupId, configuration.getTarget())) {
            return Completable.complete();
        }
        if (capabilitiesFetcher == null) {
            return Completable.complete();
        }

        ctx
            .withLogger(log)
            .debug("No upstream session for group={}, performing lazy initialize against {}", groupId, configuration.getTarget());

        return capabilitiesFetcher.fetchCapabilitiesWithHeaders(
            groupId,
            configuration.getTarget(),
            authHeaders,
            McpProtocolVersion.fromAttribute(ctx.getInternalAttribute(ATTR_INTERNAL_MCP_PROTOCOL_VERSION))
        );
    }

    /**
     * When this endpoint was reached through the MCP entrypoint's routing, removes the endpoint and endpoint
     * override request attributes.
     */
    private void clearGroupRoutingAttributes(final HttpExecutionContext ctx) {
        // Boolean.TRUE.equals treats an absent attribute as "not routed", so direct calls keep
        // their endpoint attributes.
        if (Boolean.TRUE.equals(ctx.getInternalAttribute(ATTR_INTERNAL_MCP_ENTRYPOINT_ROUTED))) {
            ctx.removeAttribute("gravitee.attribute.request.endpoint");
            ctx.removeAttribute("gravitee.attribute.request.endpoint.override");
        }
    }

    /**
     * Handles the upstream response: strips the {@code Mcp-Session-Id} for a stateless client, shapes a
     * sessionless upstream's messages for a session-mode client, and otherwise stamps the result metadata the
     * client's version requires.
     *
     * @param statelessUpstream the negotiated version of a session-less upstream exchange, or null
     */
    private Completable handleUpstreamResponse(final HttpExecutionContext ctx, final McpProtocolVersion statelessUpstream) {
        if (isStatelessClient(ctx)) {
            // A client on a sessionless revision must not see the upstream's session id.
            ctx.response().headers().remove(MCP_SESSION_ID_HEADER);
        }

        McpProtocolVersion clientVersion = McpProtocolVersion.fromAttribute(ctx.getInternalAttribute(ATTR_INTERNAL_MCP_PROTOCOL_VERSION));
        String contentType = ctx.response().headers().get("Content-Type");

        // Checked before the SSE and JSON branches. A session-mode client behind a session-less
        // upstream needs metadata removed, not stamped.
        if (!isStatelessClient(ctx) && statelessUpstream != null) {
            return shapeForSessionClient(ctx, contentType, clientVersion);
        }
        if (contentType != null && contentType.contains("text/event-stream")) {
            return handleStreamResponse(ctx, clientVersion);
        }

        if (contentType != null && contentType.contains("json") && requiresResultShaping(clientVersion)) {
            return shapeJsonResponse(ctx, clientVersion);
        }

        return Completable.complete();
    }

    /**
     * Shapes each MCP message of an SSE response with the result metadata the client's version requires.
     */
    @NonNull
    private Completable handleStreamResponse(final HttpExecutionContext ctx, final McpProtocolVersion clientVersion) {
        if (!requiresResultShaping(clientVersion)) {
            return Completable.complete();
        }
        String method = ctx.getAttribute(ATTR_MCP_METHOD);
        Flowable<ServerEvent> serverEventFlowable = ChunkToSseEvent.chunkToEvent(ctx.response().chunks()).map(sseEvent -> {
            // Ignore events which are not MCP messages. No event type implies `message` type per the SSE spec.
            if ((sseEvent.event() != null) && !sseEvent.event().equals(MESSAGE_EVENT_TYPE)) {
                return sseEvent;
            }
            String eventData = sseEvent.data();
            if ((eventData != null) && !eventData.isBlank()) {
                String shaped = shapeResult(ctx, eventData, method, clientVersion);
                return shaped == null ? sseEvent : sseEvent.withData(shaped);
            }
            return sseEvent;
        });

        // Replaces the response chunks with a lazily mapped stream; nothing is read until the
        // response is written.
        ctx.response().chunks(serverEventFlowable.map(ServerEvent::toBuffer));
        return Completable.complete();
    }

    private Completable shapeJsonResponse(final HttpExecutionContext ctx, final McpProtocolVersion clientVersion) {
        String method = ctx.getAttribute(ATTR_MCP_METHOD);
        return ctx
            .response()
            .onBody(bodyMaybe ->
                bodyMaybe.map(body -> {
                    String shaped = shapeResult(ctx, body.toString(), method, clientVersion);
                    if (shaped == null) {
                        return body;
                    }
                    Buffer shapedBody = Buffer.buffer(shaped);
                    // The shaped body's length replaces the upstream's, which would otherwise
                    // truncate or stall the client.
                    ctx.response().contentLength(shapedBody.length());
                    return shapedBody;
                })
            );
    }

    /**
     * Whether the client's version requires `result.resultType`. An absent client version is untouched.
     */
    private static boolean requiresResultShaping(final McpProtocolVersion clientVersion) {
        return clientVersion != null && clientVersion.requiresResultType();
    }

    /**
     * Stamps the `result` of a forwarded response with the metadata the client's version requires. Returns the
     * rewritten message, or null when nothing must change or the message is not JSON.
     *
     * @param clientVersion the version the entrypoint negotiated with the client
     */
    private static String shapeResult(
        final HttpExecutionContext ctx,
        final String message,
        final String method,
        final McpProtocolVersion clientVersion
    ) {
        try {
            JsonNode node = GraviteeCommonMcpUtils.mcpJsonMapper.readTree(message);
            if (!(node instanceof ObjectNode response) || !(response.get("result") instanceof ObjectNode result)) {
                return null;
            }
            // A change is detected by the number of fields. Only a stamp that adds keys counts as
            // a rewrite.
            int before = result.size();
            McpResultMetadata.stamp(method, clientVersion, result);
            return result.size() == before ? null : GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(response);
        } catch (Exception e) {
            ctx.withLogger(log).debug("Forwarding an upstream message that is not JSON unchanged: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Shapes a sessionless-upstream response, SSE events or a JSON body, for a client holding a session; a
     * rewritten JSON body gets its length recomputed.
     */
    private Completable shapeForSessionClient(
        final HttpExecutionContext ctx,
        final String contentType,
        final McpProtocolVersion clientVersion
    ) {
        if (contentType != null && contentType.contains("text/event-stream")) {
            Flowable<ServerEvent> events = ChunkToSseEvent.chunkToEvent(ctx.response().chunks()).map(sseEvent -> {
                if ((sseEvent.event() != null) && !sseEvent.event().equals(MESSAGE_EVENT_TYPE)) {
                    return sseEvent;
                }
                // A null or blank event data is passed through as is.
                String replaced = asSessionClientMessage(sseEvent.data(), clientVersion);
                return replaced == null ? sseEvent : sseEvent.withData(replaced);
            });
            ctx.response().chunks(events.map(ServerEvent::toBuffer));
            return Completable.complete();
        }
        if (contentType != null && contentType.contains("json")) {
            return ctx
                .response()
                .onBody(bodyMaybe ->
                    bodyMaybe.map(body -> {
                        String replaced = asSessionClientMessage(body.toString(), clientVersion);
                        if (replaced == null) {
                            return body;
                        }
                        Buffer replacedBody = Buffer.buffer(replaced);
                        ctx.response().contentLength(replacedBody.length());
                        return replacedBody;
                    })
                );
        }
        return Completable.complete();
    }

    /**
     * The message shaped for a session-mode client, or null to pass it as is. Metadata the client's version
     * does not carry is removed, and an `input_required` result is answered with a JSON-RPC error. Only
     * `result` responses are touched; error bodies and notifications pass as is.
     */
    static String asSessionClientMessage(final String message, final McpProtocolVersion clientVersion) {
        if (message == null || message.isBlank()) {
            return null;
        }
        try {
            JsonNode node = GraviteeCommonMcpUtils.mcpJsonMapper.readTree(message);
            if (!(node instanceof ObjectNode response) || !(response.get("result") instanceof ObjectNode result)) {
                return null;
            }
            // A session-based client cannot answer an input_required result. It gets an error
            // carrying the same id instead of an unusable result.
            if ("input_required".equals(result.path("resultType").asText())) {
                return inputRequiredAsError(response, clientVersion);
            }
            return stripResultMetadata(result, clientVersion) ? GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(response) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String inputRequiredAsError(final ObjectNode response, final McpProtocolVersion clientVersion)
        throws JsonProcessingException {
        ObjectNode replaced = GraviteeCommonMcpUtils.mcpJsonMapper.createObjectNode().put("jsonrpc", "2.0");
        // The original id is kept for correlation; JSON null when the response had none.
        replaced.set("id", response.has("id") ? response.get("id") : NullNode.getInstance());
        ObjectNode error = replaced.putObject("error");
        error.put("code", INTERNAL_ERROR);
        error.put(
            "message",
            "The upstream MCP server needs more input from the client to complete this request, which MCP %s cannot express: use a 2026-07-28 client".formatted(
                    clientVersion != null ? clientVersion.value() : "session-based revisions"
                )
        );
        return GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(replaced);
    }

    /**
     * Removes what the client's version does not carry — `resultType`, the `ttlMs` and `cacheScope` cache
     * metadata — from a `result`, and reports whether anything was removed.
     */
    private static boolean stripResultMetadata(final ObjectNode result, final McpProtocolVersion clientVersion) {
        int before = result.size();
        // A null client version strips everything the sessionless revisions added.
        if (clientVersion == null || !clientVersion.requiresResultType()) {
            result.remove("resultType");
        }
        if (clientVersion == null || !clientVersion.requiresCacheMetadata()) {
            // Removes both cache fields in one call; absent ones are ignored.
            result.remove(List.of("ttlMs", "cacheScope"));
        }
        return result.size() != before;
    }

    private void handleClientAbort(final HttpExecutionContext ctx) {
        // Status 0 means the upstream never answered, so 499 only records aborts that happened
        // before any upstream status.
        if (ctx.response().status() == 0) {
            // 499 Client Closed Request (nginx convention)
            ctx.response().status(499);
            ctx.metrics().setErrorKey(CLIENT_ABORTED_DURING_RESPONSE_ERROR);
            ctx.metrics().setErrorMessage(CLIENT_ABORTED_DURING_RESPONSE_MESSAGE);
        }
    }

    private Completable handleException(final Throwable throwable, final HttpExecutionContext ctx) {
        return switch (throwable) {
            // Interruptions are rethrown unchanged, so the status and key already chosen are not
            // overridden by a 502.
            case InterruptionFailureException e -> Completable.error(e);
            case InterruptionException e -> Completable.error(e);
            case TimeoutException e -> ctx.interruptWith(new ExecutionFailure(504).key(REQUEST_TIMEOUT).cause(throwable));
            case NoStackTraceTimeoutException e -> ctx.interruptWith(
                    new ExecutionFailure(504)
                            .key(REQUEST_TIMEOUT)
                            .cause(rewriteServerNull(e, ctx))
            );
            case ReadTimeoutException e -> ctx.interruptWith(new ExecutionFailure(504).key(REQUEST_TIMEOUT).cause(throwable));
            case ConnectTimeoutException e -> ctx.interruptWith(new ExecutionFailure(504).key(REQUEST_TIMEOUT).cause(throwable));
            // Any other failure, including an exception from the JSON-RPC error paths, is reported
            // as a 502 connection error.
            default -> ctx.interruptWith(new ExecutionFailure(502).key(GATEWAY_CLIENT_CONNECTION_ERROR).cause(throwable));
        };
    }

    // A timeout message ending with " for server null" names no server; when the metrics know the endpoint,
    // that suffix is replaced with the endpoint the request targets.
    private Throwable rewriteServerNull(final NoStackTraceTimeoutException e, final HttpExecutionContext ctx) {
        String msg = e.getMessage();
        String endpoint = ctx.metrics().getEndpoint();
        // The original exception is kept when the message has no suffix or the metrics know no
        // endpoint. For example, "... for server null" becomes "... for endpoint " followed by the
        // metrics endpoint.
        return (msg != null && msg.endsWith(SERVER_NULL_PATTERN) && endpoint != null)
            ? new NoStackTraceTimeoutException(msg.replace(SERVER_NULL_PATTERN, " for endpoint " + endpoint))
            : e;
    }
}
