// Stand-in for the gateway host: starts the endpoint connectors a JSON file names and serves them
// over HTTP. Each API's connector is created by its factory and started; for each request the
// context is built (pathInfo = path after the API's context path), the entrypoint's small part is
// done (LLM APIs: GET /models lists the served names, the requested model is routed through the
// connector and an unserved one answers 404; MCP APIs: capabilities are synced at start, and each
// request gets the JSON-RPC method, the client's protocol version and the upstream credential;
// message APIs: a POST publishes its body as one message, a GET subscribes and
// gets the messages as server-sent events) and the connector is called; its response is written back, or the failure's
// status and message when the exchange was interrupted with a failure (a plain interruption sends
// the response as written).
//
// File: {"port": 8082, "apis": [{"name": "openai", "contextPath": "/llm", "factory": "<class>",
//        "tracing": false, "configuration": {...}, "sharedConfiguration": {...}}]}
package io.gravitee.gateway.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.common.sse.ServerEvent;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.connector.Connector;
import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorFactory;
import io.gravitee.gateway.reactive.api.connector.endpoint.async.EndpointAsyncConnector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.EndpointSyncConnector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.LLMProxyEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.LLMProxyEndpointSyncConnector.SupportedModel;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.McpEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.UpstreamAuthDescriptor;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpRequest;
import io.gravitee.gateway.reactive.core.context.DefaultHttpExecutionContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionException;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayStandIn implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(GatewayStandIn.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    static final String ATTR_LLM_MODEL = "llmproxy.model";
    static final String ATTR_MCP_METHOD = "mcp_method";
    static final String ATTR_MCP_PROTOCOL_VERSION = "mcp.protocol.version";
    static final String ATTR_MCP_CREDENTIALS_HEADER = "mcp.upstream.credentials.header-name";
    static final String ATTR_MCP_CREDENTIALS_TOKEN = "mcp.upstream.credentials.token";

    /**
     * modelLookup and models: for an LLM API, its connector's lookup of served models and the names
     * it serves, made once; else null.
     */
    private record Api(
        String contextPath,
        boolean tracing,
        Connector connector,
        Function<String, SortedSet<SupportedModel>> modelLookup,
        Collection<String> models
    ) {}

    private final Vertx vertx;
    private final List<Api> apis = new ArrayList<>();
    private final HttpServer server;
    private volatile DefaultHttpExecutionContext lastExchange;

    public GatewayStandIn(JsonNode config) throws Exception {
        this.vertx = Vertx.vertx();
        for (JsonNode api : config.path("apis")) {
            apis.add(deploy(api));
        }
        apis.sort(Comparator.comparingInt((Api api) -> api.contextPath().length()).reversed());
        this.server = vertx.createHttpServer().requestHandler(this::handle).listen(config.path("port").asInt(8082)).await();
    }

    public static void main(String[] args) throws Exception {
        JsonNode config = MAPPER.readTree(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/gateway.json")));
        GatewayStandIn gateway = new GatewayStandIn(config);
        System.out.println("Gateway stand-in listening on port " + gateway.port());
    }

    public int port() {
        return server.actualPort();
    }

    /**
     * The context of the last request served, so its attributes and metrics can be read.
     */
    public DefaultHttpExecutionContext lastExchange() {
        return lastExchange;
    }

    private Api deploy(JsonNode api) throws Exception {
        DeploymentContext deploymentContext = new DeploymentContext()
            .component(Vertx.class, vertx)
            .component(io.vertx.rxjava3.core.Vertx.class, io.vertx.rxjava3.core.Vertx.newInstance(vertx));
        EndpointConnectorFactory<?> factory = (EndpointConnectorFactory<?>) Class.forName(api.path("factory").asText())
            .getDeclaredConstructor()
            .newInstance();
        Connector connector = factory.createConnector(
            deploymentContext,
            MAPPER.writeValueAsString(api.path("configuration")),
            api.has("sharedConfiguration") ? MAPPER.writeValueAsString(api.get("sharedConfiguration")) : null
        );
        connector.start();
        if (connector instanceof McpEndpointSyncConnector mcp) {
            try {
                mcp.triggerCapabilitiesSync().blockingAwait();
            } catch (RuntimeException e) {
                log.warn("Capabilities sync of {} failed; it is retried on the first request", api.path("name").asText(), e);
            }
        }
        String contextPath = api.path("contextPath").asText();
        String name = api.path("name").asText(contextPath);
        LLMProxyEndpointSyncConnector llm = connector instanceof LLMProxyEndpointSyncConnector c ? c : null;
        return new Api(
            contextPath,
            api.path("tracing").asBoolean(),
            connector,
            llm != null ? llm.supportedModelsLookupFunction(name, "/") : null,
            llm != null ? llm.models(name, "/") : null
        );
    }

    private void handle(HttpServerRequest serverRequest) {
        String path = serverRequest.path();
        Api api = apis.stream().filter(candidate -> matches(path, candidate.contextPath())).findFirst().orElse(null);
        if (api == null) {
            serverRequest.response().setStatusCode(404).end("No API for " + path);
            return;
        }
        String pathInfo = path.substring(api.contextPath().length());
        if (api.models() != null && "GET".equals(serverRequest.method().name()) && pathInfo.equals("/models")) {
            listModels(api.models(), serverRequest.response());
            return;
        }
        serverRequest.body().onSuccess(body -> {
            HttpRequest request = new HttpRequest(serverRequest.method().name(), path, pathInfo);
            serverRequest.headers().forEach(header -> request.headers().add(header.getKey(), header.getValue()));
            serverRequest.params().forEach(param -> request.parameters().computeIfAbsent(param.getKey(), _ -> new ArrayList<>()).add(param.getValue()));
            if (body.length() > 0) {
                request.body(Buffer.buffer(body.getBytes()));
            }
            DefaultHttpExecutionContext ctx = new DefaultHttpExecutionContext(request);
            lastExchange = ctx;
            ctx.setAttribute("gravitee.attribute.request.original-url", serverRequest.absoluteURI());
            if (api.tracing()) {
                ctx.setInternalAttribute("analytics.tracing.enabled", true);
            }
            request.clientIdentifier(serverRequest.getHeader("X-Gravitee-Client-Identifier"));
            entrypoint(api, ctx)
                .andThen(Completable.defer(() -> exchange(api.connector(), ctx)))
                .subscribe(
                    () -> write(ctx, serverRequest.response()),
                    error -> {
                        // A plain interruption ends the exchange with the response as written.
                        if (error instanceof InterruptionException && !(error instanceof InterruptionFailureException)) {
                            write(ctx, serverRequest.response());
                        } else {
                            fail(error, serverRequest.response());
                        }
                    }
                );
        });
    }

    private static boolean matches(String path, String contextPath) {
        return path.equals(contextPath) || path.startsWith(contextPath.endsWith("/") ? contextPath : contextPath + "/");
    }

    /**
     * An LLM API's model listing, in OpenAI's list shape, each name once.
     */
    private static void listModels(Collection<String> models, HttpServerResponse response) {
        var list = MAPPER.createObjectNode().put("object", "list");
        var data = list.putArray("data");
        new LinkedHashSet<>(models).forEach(model -> data.addObject().put("id", model).put("object", "model"));
        response.putHeader("Content-Type", "application/json").end(list.toString());
    }

    /**
     * The entrypoint's part: an LLM API routes the body's model to the model the connector serves
     * under that name, and refuses a model it does not serve; an MCP API sets the JSON-RPC method,
     * the client's protocol version and the upstream credential.
     */
    private Completable entrypoint(Api api, HttpExecutionContext ctx) {
        if (api.modelLookup() != null) {
            return ctx.request().bodyOrEmpty().flatMapCompletable(body -> {
                String requested = jsonField(body, "model");
                if (requested == null) {
                    return Completable.complete();
                }
                var supported = api.modelLookup().apply(requested);
                if (supported.isEmpty()) {
                    return ctx.interruptWith(new ExecutionFailure(404).key("MODEL_NOT_FOUND").message("No model served under " + requested));
                }
                ctx.setAttribute(ATTR_LLM_MODEL, supported.first().name());
                return Completable.complete();
            });
        }
        if (api.connector() instanceof McpEndpointSyncConnector mcp) {
            String version = ctx.request().headers().get("MCP-Protocol-Version");
            if (version != null) {
                ctx.setInternalAttribute(ATTR_MCP_PROTOCOL_VERSION, version);
            }
            if (mcp.supportsUpstreamAuth()) {
                upstreamCredential(ctx, mcp.upstreamAuthDescriptor());
            }
            return ctx.request().bodyOrEmpty().flatMapCompletable(body -> {
                String method = jsonField(body, "method");
                if (method != null) {
                    ctx.setAttribute(ATTR_MCP_METHOD, method);
                }
                return Completable.complete();
            });
        }
        return Completable.complete();
    }

    /** A text field of a JSON body, or null when absent or the body is no JSON. */
    private static String jsonField(Buffer body, String field) {
        try {
            return MAPPER.readTree(body.getBytes()).path(field).asText(null);
        } catch (Exception e) {
            log.debug("Request body is no JSON, no {} read", field, e);
            return null;
        }
    }

    /**
     * The credential the MCP endpoint authenticates upstream with, as header name and value: a
     * token as a bearer, an API key in its header, a username and password as basic auth; none
     * while the descriptor holds no credential.
     */
    private static void upstreamCredential(HttpExecutionContext ctx, UpstreamAuthDescriptor auth) {
        if (auth == null) {
            return;
        }
        if (auth.token() != null) {
            ctx.setAttribute(ATTR_MCP_CREDENTIALS_HEADER, "Authorization");
            ctx.setAttribute(ATTR_MCP_CREDENTIALS_TOKEN, "Bearer " + auth.token());
        } else if (auth.apiKey() != null && auth.apiKeyHeader() != null) {
            ctx.setAttribute(ATTR_MCP_CREDENTIALS_HEADER, auth.apiKeyHeader());
            ctx.setAttribute(ATTR_MCP_CREDENTIALS_TOKEN, auth.apiKey());
        } else if (auth.username() != null) {
            String credentials = auth.username() + ":" + (auth.password() == null ? "" : auth.password());
            ctx.setAttribute(ATTR_MCP_CREDENTIALS_HEADER, "Authorization");
            ctx.setAttribute(ATTR_MCP_CREDENTIALS_TOKEN, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * A message API publishes a POST's body as one message and answers 202, and subscribes a GET,
     * whose messages are sent as server-sent events.
     */
    private static Completable exchange(Connector connector, HttpExecutionContext ctx) {
        if (!(connector instanceof EndpointAsyncConnector messages)) {
            return ((EndpointSyncConnector) connector).connect(ctx);
        }
        if ("POST".equals(ctx.request().method())) {
            return messages.publish(ctx).andThen(Completable.fromAction(() -> ctx.response().status(202)));
        }
        return messages
            .subscribe(ctx)
            .andThen(
                Completable.fromAction(() -> {
                    ctx.response().headers().set("Content-Type", "text/event-stream");
                    ctx.response()
                        .chunks(ctx.response().messages().map(message -> new ServerEvent(null, message.content().toString(), message.id(), null).toBuffer()));
                })
            );
    }

    private static void write(HttpExecutionContext ctx, HttpServerResponse response) {
        response.setStatusCode(ctx.response().status());
        ctx.response().headers().forEach(header -> {
            if (!"Content-Length".equalsIgnoreCase(header.getKey())) {
                response.headers().add(header.getKey(), header.getValue());
            }
        });
        response.setChunked(true);
        // Registered first: a body that is already there ends the response while subscribing.
        CompositeDisposable streaming = new CompositeDisposable();
        response.closeHandler(_ -> streaming.dispose());
        streaming.add(ctx.response()
            .chunks()
            .subscribe(
                chunk -> response.write(io.vertx.core.buffer.Buffer.buffer(chunk.getBytes())),
                error -> {
                    log.warn("Response stream failed", error);
                    response.reset();
                },
                () -> response.end()
            ));
    }

    private static void fail(Throwable error, HttpServerResponse response) {
        ExecutionFailure failure = error instanceof InterruptionFailureException interruption
            ? interruption.getExecutionFailure()
            : new ExecutionFailure(500).message(error.getMessage());
        if (!(error instanceof InterruptionFailureException)) {
            log.error("Exchange failed", error);
        }
        response.setStatusCode(failure.statusCode());
        if (failure.contentType() != null) {
            response.putHeader("Content-Type", failure.contentType()).end(failure.message() == null ? "" : failure.message());
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", failure.message());
        body.put("key", failure.key());
        try {
            response.putHeader("Content-Type", "application/json").end(MAPPER.writeValueAsString(body));
        } catch (Exception e) {
            response.end();
        }
    }

    @Override
    public void close() throws Exception {
        for (Api api : apis) {
            api.connector().stop();
        }
        vertx.close().await();
    }
}
