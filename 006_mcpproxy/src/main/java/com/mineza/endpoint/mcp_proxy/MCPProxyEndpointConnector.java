/*
 * Sends a gateway request to an upstream MCP server and then checks or rewrites what comes back.
 * connect evaluates the configuration for this one request, puts the configured upstream
 * credential on the request headers, and hands the HTTP exchange to a connector built for this
 * call. Only after that exchange completes does handleResponse run. It first rewrites a 401's
 * WWW-Authenticate challenge. It then either rewrites a discovery document's body or, depending on
 * how ResponseUtils classifies the response, checks one JSON body or each SSE event. One HTTP
 * client factory is shared by every connector built here, and it is closed when the endpoint
 * stops.
 */
package com.mineza.endpoint.mcp_proxy;

import com.mineza.endpoint.mcp_proxy.configuration.MCPProxyEndpointConnectorConfiguration;
import com.mineza.endpoint.mcp_proxy.configuration.MCPProxyEndpointConnectorConfigurationEvaluator;
import com.mineza.endpoint.mcp_proxy.configuration.MCPProxyEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.mcp_proxy.connector.MCPConnector;
import com.mineza.endpoint.mcp_proxy.utils.ResponseUtils;
import com.mineza.endpoint.tools_mcp.configuration.UpstreamAuthConfig;

import io.gravitee.common.sse.ChunkToSseEvent;
import io.gravitee.common.sse.ServerEvent;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ApiType;
import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.HttpEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.plugin.endpoint.http.proxy.client.HttpClientFactory;
import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorConfiguration;
import io.gravitee.plugin.endpoint.http.proxy.connector.HttpConnector;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.Set;

/**
 * Proxies MCP traffic to an upstream MCP server. The configuration is evaluated per request, so
 * endpoint attributes can override a field; each JSON-RPC message the server answers is checked,
 * and OAuth protected-resource discovery is rewritten to point at the gateway.
 */
public class MCPProxyEndpointConnector extends HttpEndpointSyncConnector {

    private static final String ENDPOINT_ID = "mcp-proxy";
    private static final String WWW_AUTHENTICATE = "WWW-Authenticate";
    /**
     * Used for both the bearer token and the basic credential; an API key goes into its own
     * configured header instead.
     */
    private static final String AUTHORIZATION = "Authorization";

    /**
     * Evaluated on every connect, so an endpoint attribute that overrides a field affects only the
     * request whose context carries it.
     */
    private final MCPProxyEndpointConnectorConfigurationEvaluator evaluator;
    private final MCPProxyEndpointConnectorSharedConfiguration sharedConfiguration;
    /**
     * Passed to each per-request connector, so all of them draw on the same client factory; doStop
     * closes it.
     */
    private final HttpClientFactory httpClientFactory;

    public MCPProxyEndpointConnector(
        MCPProxyEndpointConnectorConfigurationEvaluator evaluator,
        MCPProxyEndpointConnectorSharedConfiguration sharedConfiguration,
        HttpClientFactory httpClientFactory
    ) {
        this.evaluator = evaluator;
        this.sharedConfiguration = sharedConfiguration;
        this.httpClientFactory = httpClientFactory;
    }

    @Override
    public String id() {
        return ENDPOINT_ID;
    }

    @Override
    public Set<ConnectorMode> supportedModes() {
        return Set.of(ConnectorMode.REQUEST_RESPONSE);
    }

    @Override
    public ApiType supportedApi() {
        return ApiType.MCP_PROXY;
    }

    @Override
    public Completable connect(HttpExecutionContext ctx) {
        return evaluator
            .eval(ctx)
            .flatMapCompletable(configuration -> {
                // Runs before the upstream call so that the header is on the request the connector
                // sends.
                applyUpstreamAuth(ctx, configuration.getUpstreamAuth());
                // The defer matters: handleResponse reads the response status and headers, which
                // exist only once the upstream exchange has completed, and without the defer they
                // would be read when the chain is assembled.
                return connector(configuration).connect(ctx).andThen(Completable.defer(() -> handleResponse(ctx, configuration)));
            });
    }

    /**
     * Puts the configuration's own credential on the upstream request: a token as a bearer, an API
     * key in its header, a username and password as basic auth. Passthrough and none leave the
     * request as it is.
     */
    private static void applyUpstreamAuth(HttpExecutionContext ctx, UpstreamAuthConfig auth) {
        // Only one credential is set, in a fixed precedence: token, then API key, then username.
        // For example, a token together with an API key yields only "Authorization: Bearer
        // <token>". An API key without a header name falls through to the username check.
        if (auth == null || !auth.hasCredential()) {
            return;
        }
        if (auth.getToken() != null) {
            // set replaces any Authorization header the client sent, so the client's own
            // credential does not reach the upstream.
            ctx.request().headers().set(AUTHORIZATION, "Bearer " + auth.getToken());
        } else if (auth.getApiKey() != null && auth.getApiKeyHeader() != null) {
            ctx.request().headers().set(auth.getApiKeyHeader(), auth.getApiKey());
        } else if (auth.getUsername() != null) {
            // A null password becomes empty: username "u" with no password encodes "u:" as "Basic
            // dTo=".
            String credentials = auth.getUsername() + ":" + Objects.toString(auth.getPassword(), "");
            ctx.request().headers().set(AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Override
    protected void doStop() {
        httpClientFactory.close();
    }

    /**
     * A connector is built per request because the evaluated target can differ from one request to
     * the next.
     */
    private HttpConnector connector(MCPProxyEndpointConnectorConfiguration configuration) {
        // A null or empty shared header list both take this path.
        if (sharedConfiguration.getHeaders() == null || sharedConfiguration.getHeaders().isEmpty()) {
            return new MCPConnector(configuration.getTarget(), sharedConfiguration, httpClientFactory);
        }
        // Only the target is copied onto this fresh proxy configuration; every other field keeps
        // its default.
        HttpProxyEndpointConnectorConfiguration target = new HttpProxyEndpointConnectorConfiguration();
        target.setTarget(configuration.getTarget());
        return new GroupHeadersHttpConnector(target, sharedConfiguration, httpClientFactory, sharedConfiguration.getHeaders());
    }

    private Completable handleResponse(HttpExecutionContext ctx, MCPProxyEndpointConnectorConfiguration configuration) {
        // A 401 that lacks the challenge header passes through untouched.
        String authenticate = ctx.response().headers().get(WWW_AUTHENTICATE);
        if (ctx.response().status() == 401 && authenticate != null) {
            ctx.response()
                .headers()
                .set(WWW_AUTHENTICATE, ResponseUtils.replaceEndpointByEntrypointURLForWWWAuthenticate(ctx, configuration, authenticate));
        }
        // Discovery documents get their upstream URLs replaced in the body and return here, so
        // they skip JSON-RPC checking entirely.
        if (ResponseUtils.isWellKnownResponse(ctx)) {
            return ctx.response()
                .onBody(body -> body.map(buffer -> Buffer.buffer(ResponseUtils.replaceEndpointByEntrypointURL(ctx, configuration, buffer.toString()))));
        }
        return switch (ResponseUtils.responseReaction(ctx)) {
            case IMMEDIATE_RESPONSE -> ctx.response()
                .onBody(body ->
                    body.flatMap(buffer -> {
                        // A null result means the body is accepted as is.
                        ResponseUtils.ResponseError error = ResponseUtils.analyzeServerResponse(ctx, buffer.toString());
                        // On error, the exchange is interrupted with a 502 failure and the
                        // upstream body is dropped through the empty Maybe, so the malformed bytes
                        // never reach the client.
                        return error == null ? Maybe.just(buffer) : ctx.interruptWith(failure(error)).andThen(Maybe.<Buffer>empty());
                    })
                );
            // The chunk transformation is installed when this Completable is subscribed. A bad
            // event is replaced in place, keeping its event name, id and retry, so one malformed
            // message does not end the stream.
            case STREAM -> Completable.fromAction(() ->
                ctx.response()
                    .chunks(
                        ChunkToSseEvent.chunkToEvent(ctx.response().chunks())
                            .map(event -> {
                                // Events without data pass unchecked.
                                ResponseUtils.ResponseError error = event.data() == null ? null : ResponseUtils.analyzeServerResponse(ctx, event.data());
                                return error == null ? event : new ServerEvent(event.event(), answer(error), event.id(), event.retry());
                            })
                            .map(ServerEvent::toBuffer)
                    )
            );
            // The response is passed on unchanged.
            case UNKNOWN -> Completable.complete();
        };
    }

    /**
     * 502 marks the fault as the upstream's; the key lets the failure be identified apart from its
     * message.
     */
    private static ExecutionFailure failure(ResponseUtils.ResponseError error) {
        return new ExecutionFailure(502).key(error.key()).message(answer(error)).contentType("application/json");
    }

    /**
     * The JSON-RPC error to answer instead of the malformed message, else the error's text.
     */
    private static String answer(ResponseUtils.ResponseError error) {
        return error.mcpErrorResponseString() != null ? error.mcpErrorResponseString() : error.message();
    }
}
