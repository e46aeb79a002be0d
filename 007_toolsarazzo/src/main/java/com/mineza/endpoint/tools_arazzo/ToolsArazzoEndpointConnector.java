/*
 * Answers MCP `tools/call` requests by running a matching workflow from one bundled Arazzo
 * document and returning the outcome as a JSON-RPC result. `connect` reads the body and passes it
 * to `handleRequest`, which parses it and resolves the tool name. It maps that name to a workflow
 * id, checks the protocol version, and extracts the arguments and the caller's bearer token. It
 * then runs the engine on the IO scheduler. Each HTTP call the engine asks for goes through
 * `executeHttp`, which adds per-step auth headers, sends the request with the JDK `HttpClient` and
 * drops credential-bearing response headers. Failures at each stage become JSON-RPC error
 * responses, and `doStop` closes both HTTP clients.
 */
package com.mineza.endpoint.tools_arazzo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.common.mcp.gateway.McpResponses;
import com.mineza.common.mcp.model.ParseMcpRequest;
import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.common.mcp.spec.McpResultMetadata;
import com.mineza.common.mcp.spec.McpVersionSupport;
import com.mineza.common.mcp.spec.UnsupportedProtocolVersionException;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;
import com.mineza.endpoint.tools_arazzo.auth.StepAuthApplier;

import io.gravitee.arazzo.wasi.ArazzoEngine;
import io.gravitee.arazzo.wasi.ArazzoException;
import io.gravitee.arazzo.wasi.HttpExecutor;
import io.gravitee.arazzo.wasi.HttpRequest;
import io.gravitee.arazzo.wasi.HttpResponse;
import io.gravitee.arazzo.wasi.RunInput;
import io.gravitee.arazzo.wasi.StepResult;
import io.gravitee.arazzo.wasi.WorkflowResult;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ApiType;
import io.gravitee.gateway.reactive.api.ConnectorMode;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.HttpEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.McpCapability;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.McpEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionException;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * MCP endpoint connector that exposes Arazzo workflows as MCP tools.
 *
 * <p>Incoming {@code tools/call} requests are dispatched through a map of
 * {@code toolName -> workflowId} entries and executed by the Arazzo engine.</p>
 */
public class ToolsArazzoEndpointConnector extends HttpEndpointSyncConnector implements McpEndpointSyncConnector {

    private static final Logger log = NodeLoggerFactory.getLogger(ToolsArazzoEndpointConnector.class);

    private static final String ENDPOINT_ID = "tools-arazzo";

    private static final Set<ConnectorMode> SUPPORTED_MODES = Set.of(ConnectorMode.REQUEST_RESPONSE);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Applies to a step request whose own timeout is null, zero or negative.
     */
    private static final long DEFAULT_TIMEOUT_SECONDS = 30L;

    /**
     * Internal attribute holding the resolved MCP tool name.
     */
    static final String ATTR_INTERNAL_MCP_TOOL_NAME = "mcp.tool.name";

    private final String groupName;
    private final JsonNode bundledDocument;
    /**
     * Only tool names present as keys here can run; any other name gets a -32602 error before the
     * engine is touched.
     */
    private final Map<String, String> toolToWorkflowId;
    /**
     * Passed to every run as server URL overrides; never null after construction.
     */
    private final Map<String, String> serverUrlOverrides;
    private final StepAuthApplier stepAuthApplier;
    private final ArazzoEngine engine;
    private final HttpClient httpClient;
    /**
     * Held only so `doStop` can close it; nothing else in this class calls it.
     */
    private final AutoCloseable tokenHttpCaller;
    /**
     * When true, each step in the result text also carries its request method, URL and response
     * body.
     */
    private final boolean includeStepDetails;

    /**
     * Package-private; apart from `serverUrlOverrides`, arguments are stored as given without null
     * checks.
     */
    ToolsArazzoEndpointConnector(
        String groupName,
        JsonNode bundledDocument,
        Map<String, String> toolToWorkflowId,
        StepAuthApplier stepAuthApplier,
        ArazzoEngine engine,
        HttpClient httpClient,
        AutoCloseable tokenHttpCaller,
        Map<String, String> serverUrlOverrides,
        boolean includeStepDetails
    ) {
        this.groupName = groupName;
        this.bundledDocument = bundledDocument;
        this.toolToWorkflowId = toolToWorkflowId;
        this.stepAuthApplier = stepAuthApplier;
        this.engine = engine;
        this.httpClient = httpClient;
        this.tokenHttpCaller = tokenHttpCaller;
        // A null map becomes an empty immutable map so `executeWorkflow` can iterate it without a
        // check.
        this.serverUrlOverrides = serverUrlOverrides != null ? serverUrlOverrides : Map.of();
        this.includeStepDetails = includeStepDetails;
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

    @Override
    public Set<McpCapability> supportedCapabilities() {
        return Set.of(McpCapability.TOOLS);
    }

    @Override
    public boolean supportsUpstreamAuth() {
        // Per-step auth is applied via StepAuthApplier.
        return false;
    }

    @Override
    public String endpointGroupId() {
        return groupName;
    }

    @Override
    public Completable connect(HttpExecutionContext ctx) {
        // A missing body becomes an empty buffer, so `handleRequest` always receives a string; the
        // returned `Completable` finishes once a response has been written, or immediately when
        // nothing is to be answered.
        return ctx.request().bodyOrEmpty().map(Buffer::toString).flatMapCompletable(body -> handleRequest(ctx, body));
    }

    /**
     * Package-private accessor for the injected engine.
     */
    ArazzoEngine engine() {
        return engine;
    }

    /**
     * Each close sits in its own try block so a failure closing the first client does not skip the
     * second; failures are only logged.
     */
    @Override
    protected void doStop() {
        try {
            // The pattern check closes the client only when the runtime's `HttpClient` implements
            // `AutoCloseable`.
            if (httpClient instanceof AutoCloseable closeable) {
                closeable.close();
            }
        } catch (Exception e) {
            log.warn("Failed to close tools-arazzo HttpClient", e);
        }
        try {
            if (tokenHttpCaller != null) {
                tokenHttpCaller.close();
            }
        } catch (Exception e) {
            log.warn("Failed to close tools-arazzo token HttpClient", e);
        }
    }

    private Completable handleRequest(HttpExecutionContext ctx, String body) {
        ParseMcpRequest parsed = GraviteeCommonMcpUtils.parseMcpClientRequest(body);
        // A body that cannot be parsed is answered with the parser's own error object and code.
        if (parsed.error() != null) {
            return respondWithSerializedError(ctx, parsed);
        }
        // Parsed without error but with no request object: there is nothing to answer, so no
        // response is written.
        if (parsed.request() == null) {
            return Completable.complete();
        }

        Object requestId = parsed.request().id();
        // The internal attribute wins over the name in the request params.
        String toolName = resolveToolName(ctx, parsed);
        if (toolName == null) {
            // -32602 is the JSON-RPC invalid-params code, also used for an unknown tool below.
            return jsonRpcError(ctx, requestId, -32602, "Missing tool name");
        }

        String workflowId = toolToWorkflowId.get(toolName);
        if (workflowId == null) {
            return jsonRpcError(ctx, requestId, -32602, "Unknown tool: " + toolName);
        }

        // Checked before any upstream call, so an unsupported version never triggers workflow HTTP
        // traffic.
        McpProtocolVersion version = McpProtocolVersion.fromAttribute(ctx.getInternalAttribute("mcp.protocol.version"));
        // Refuse to build shapes for an unsupported protocol version; reply with
        // a JSON-RPC application error (-32022) instead.
        try {
            McpVersionSupport.requireBuildable("tools/call", version);
        } catch (UnsupportedProtocolVersionException e) {
            return McpResponses.of(ctx, McpVersionSupport.unsupportedVersionErrorJson(requestId, e))
                .errorCode(McpVersionSupport.UNSUPPORTED_PROTOCOL_VERSION)
                .write();
        }
        // Arguments and token are read here on the request thread, before execution moves to the
        // IO scheduler.
        Map<String, Object> args = extractArgs(parsed);
        String subjectToken = extractInboundToken(ctx);

        // `executeWorkflow` sends step requests with the blocking `HttpClient.send`, so it runs on
        // `Schedulers.io()` rather than the calling thread.
        return Single.fromCallable(() -> executeWorkflow(workflowId, args, subjectToken))
            .subscribeOn(Schedulers.io())
            .flatMapCompletable(output -> {
                String jsonRpc = buildJsonRpcResult(requestId, output, version);
                return McpResponses.of(ctx, jsonRpc).write();
            })
            .onErrorResumeNext(error -> {
                // Gateway interruptions are passed through unchanged so the gateway's own
                // interruption handling still applies.
                if (error instanceof InterruptionException || error instanceof InterruptionFailureException) {
                    return Completable.error(error);
                }
                // Only the tool and workflow names plus the error are logged; the client sees a
                // generic message without the cause.
                ctx
                    .withLogger(log)
                    .warn(
                        "Workflow execution failed for tool={}, workflow={}: {}",
                        toolName,
                        workflowId,
                        error.getMessage(),
                        error
                    );
                // -32603 is the JSON-RPC internal-error code.
                return jsonRpcError(ctx, requestId, -32603, "Workflow execution failed for tool: " + toolName);
            });
    }

    /**
     * Builds one run input from the bundled document, the workflow id, each argument converted to
     * a `JsonNode`, and every server URL override.
     */
    private WorkflowResult executeWorkflow(String workflowId, Map<String, Object> args, String subjectToken)
        throws ArazzoException {
        RunInput.Builder runBuilder = RunInput.builder().document(bundledDocument).workflowId(workflowId);
        args.forEach((key, value) -> runBuilder.input(key, OBJECT_MAPPER.valueToTree(value)));
        serverUrlOverrides.forEach(runBuilder::serverUrlOverride);

        // The executor captures the caller's token, so every step request of this run can derive
        // auth headers from it.
        HttpExecutor executor = request -> executeHttp(request, subjectToken);
        return engine.execute(runBuilder.build(), executor);
    }

    /**
     * Performs one engine-issued HTTP call synchronously and returns its status, filtered headers
     * and body as a string.
     */
    private HttpResponse executeHttp(HttpRequest request, String subjectToken) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        if (request.headers() != null) {
            headers.putAll(request.headers());
        }
        // Auth headers are added after the step's own headers, so an auth header with the same
        // key, matched case-sensitively, replaces the step's value.
        headers.putAll(stepAuthApplier.headersFor(request.url(), subjectToken));

        // Example: a timeout of null or 0 gives 30 seconds; 10 gives 10 seconds.
        long timeoutSeconds = request.timeoutSeconds() != null && request.timeoutSeconds() > 0
            ? request.timeoutSeconds()
            : DEFAULT_TIMEOUT_SECONDS;

        java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder()
            .uri(URI.create(request.url()))
            .timeout(Duration.ofSeconds(timeoutSeconds));
        headers.forEach(builder::header);

        // Method defaults to GET and is upper-cased, so "post" is sent as POST.
        String method = request.method() != null ? request.method().toUpperCase() : "GET";
        // A null or whitespace-only body is sent as no body at all.
        if (request.body() != null && !request.body().isBlank()) {
            builder.method(method, java.net.http.HttpRequest.BodyPublishers.ofString(request.body()));
        } else {
            builder.method(method, java.net.http.HttpRequest.BodyPublishers.noBody());
        }

        try {
            java.net.http.HttpResponse<String> response = httpClient.send(
                builder.build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()
            );
            // Multi-valued headers are joined with commas: two values "a" and "b" become "a,b". If
            // two keys ever collide, the merge function keeps the first value, and `LinkedHashMap`
            // keeps insertion order.
            Map<String, String> responseHeaders = response
                .headers()
                .map()
                .entrySet()
                .stream()
                .filter(e -> !isInternalHeader(e.getKey()))
                .collect(
                    Collectors.toMap(
                        Map.Entry::getKey,
                        e -> String.join(",", e.getValue()),
                        (a, b) -> a,
                        LinkedHashMap::new
                    )
                );
            return new HttpResponse(response.statusCode(), responseHeaders, response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * Decides which upstream response headers are dropped before the engine sees them.
     */
    private static boolean isInternalHeader(String name) {
        // A null header name counts as internal and is dropped.
        if (name == null) {
            return true;
        }
        String lower = name.toLowerCase();
        // Strip cookie and authorization headers from upstream responses.
        return lower.equals("set-cookie") || lower.equals("cookie") || lower.equals("authorization");
    }

    /**
     * Returns the tool name from the internal attribute if set, else from the request's params,
     * else null.
     */
    String resolveToolName(HttpExecutionContext ctx, ParseMcpRequest parsed) {
        String fromAttr = ctx.getInternalAttribute(ATTR_INTERNAL_MCP_TOOL_NAME);
        if (fromAttr != null) {
            return fromAttr;
        }
        if (parsed.request() != null) {
            Optional<String> name = GraviteeCommonMcpUtils.getMethodParamName(parsed.request());
            return name.orElse(null);
        }
        return null;
    }

    /**
     * Returns the tool arguments as an ordered map, or an empty map when there are no params or
     * they cannot be read.
     */
    static Map<String, Object> extractArgs(ParseMcpRequest parsed) {
        if (parsed.request() == null || parsed.request().params() == null) {
            return Map.of();
        }
        try {
            JsonNode params = OBJECT_MAPPER.valueToTree(parsed.request().params());
            // Accept either "arguments" or "input", with "arguments" taking precedence.
            JsonNode input = params.has("arguments") ? params.get("arguments") : params.get("input");
            if (input == null || !input.isObject()) {
                return Map.of();
            }
            return OBJECT_MAPPER.convertValue(input, LinkedHashMap.class);
        } catch (Exception e) {
            return Map.of();
        }
    }

    /**
     * Extracts a bearer token from the inbound Authorization header; any other scheme, a blank
     * header or an empty token gives null.
     */
    static String extractInboundToken(HttpExecutionContext ctx) {
        String authorization = ctx.request().headers() != null ? ctx.request().headers().get("Authorization") : null;
        if (authorization == null || authorization.isBlank()) {
            return null;
        }
        String trimmed = authorization.trim();
        // The prefix match ignores case. Example: " bearer  abc " trims to "bearer  abc", the
        // remainder after 7 characters is " abc", and trimming that returns "abc".
        if (trimmed.regionMatches(true, 0, "Bearer ", 0, 7)) {
            String token = trimmed.substring(7).trim();
            return token.isEmpty() ? null : token;
        }
        return null;
    }

    /**
     * Convenience overload that passes a null protocol version to the three-argument form.
     */
    String buildJsonRpcResult(Object requestId, WorkflowResult result) {
        return buildJsonRpcResult(requestId, result, null);
    }

    /**
     * Builds the {@code tools/call} JSON-RPC response, shaped for the given
     * protocol version.
     */
    String buildJsonRpcResult(Object requestId, WorkflowResult result, McpProtocolVersion version) {
        try {
            ObjectNode root = OBJECT_MAPPER.createObjectNode();
            root.put("jsonrpc", "2.0");
            root.set("id", OBJECT_MAPPER.valueToTree(requestId));

            // The result always has exactly one text content item, holding either the JSON
            // execution payload or a plain error message.
            String text = workflowResultText(result, includeStepDetails);
            ObjectNode textContent = OBJECT_MAPPER.createObjectNode();
            textContent.put("type", "text");
            textContent.put("text", text);

            ArrayNode contentArray = OBJECT_MAPPER.createArrayNode();
            contentArray.add(textContent);

            ObjectNode resultNode = OBJECT_MAPPER.createObjectNode();
            resultNode.set("content", contentArray);
            // `isError` is only written for failed workflows; on success the field is absent
            // rather than false.
            if (!result.success()) {
                resultNode.put("isError", true);
            }
            // Applies version-specific result shaping.
            McpResultMetadata.shape("tools/call", version, resultNode);
            // The result node is attached after shaping, so the version-specific changes are what
            // gets serialized.
            root.set("result", resultNode);

            return OBJECT_MAPPER.writeValueAsString(root);
        } catch (UnsupportedProtocolVersionException e) {
            // Unbuildable protocol version: reply with the JSON-RPC application error.
            return McpVersionSupport.unsupportedVersionErrorJson(requestId, e);
        } catch (Exception e) {
            // This fallback carries no id, since serializing the id may itself be what failed.
            return "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32603,\"message\":\"Failed to serialize response\"}}";
        }
    }

    /**
     * Builds the text body for a workflow result.
     *
     * <p>A failed workflow without step results yields its error message (or a
     * generic failure text). Otherwise the text is a JSON payload with workflow
     * metadata, outputs and per-step results; when {@code includeStepDetails} is
     * {@code true}, each step also carries its request method, URL and response
     * body.</p>
     *
     * @param result             workflow output returned by the engine
     * @param includeStepDetails whether to emit step request / response detail
     * @return text for the tool call result
     */
    static String workflowResultText(WorkflowResult result, boolean includeStepDetails) {
        // A failed run that has step results still returns the full payload, so the caller can see
        // which step failed.
        if (!result.success()) {
            if (result.stepResults() != null && !result.stepResults().isEmpty()) {
                return serializeExecutionPayload(result, includeStepDetails);
            }
            // Only a failure with no step results falls back to plain text.
            return result.errorMessage() != null ? result.errorMessage() : "Workflow execution failed";
        }
        return serializeExecutionPayload(result, includeStepDetails);
    }

    /**
     * Serializes workflowId when present, success, outputs, steps, a non-blank errorMessage and
     * durationMs, in that key order.
     */
    private static String serializeExecutionPayload(WorkflowResult result, boolean includeStepDetails) {
        try {
            ObjectNode payload = OBJECT_MAPPER.createObjectNode();
            if (result.workflowId() != null) {
                payload.put("workflowId", result.workflowId());
            }
            payload.put("success", result.success());
            // Null outputs are written as an empty object, so the key is always present.
            payload.set("outputs", result.outputs() != null ? result.outputs() : OBJECT_MAPPER.createObjectNode());

            ArrayNode steps = OBJECT_MAPPER.createArrayNode();
            // Null step results give an empty steps array rather than a missing key.
            if (result.stepResults() != null) {
                for (StepResult step : result.stepResults()) {
                    steps.add(toStepNode(step, includeStepDetails));
                }
            }
            payload.set("steps", steps);

            if (result.errorMessage() != null && !result.errorMessage().isBlank()) {
                payload.put("errorMessage", result.errorMessage());
            }
            payload.put("durationMs", result.durationMs());

            return OBJECT_MAPPER.writeValueAsString(payload);
        } catch (Exception e) {
            // Fall back to the raw outputs rather than dropping tool output.
            if (result.outputs() != null) {
                // `JsonNode.toString` yields the outputs as JSON text even when the full payload
                // could not be written.
                return result.outputs().toString();
            }
            return "{}";
        }
    }

    /**
     * Null fields are left out instead of being written as JSON null; request and response details
     * appear only when `includeStepDetails` is true.
     */
    private static ObjectNode toStepNode(StepResult step, boolean includeStepDetails) {
        ObjectNode node = OBJECT_MAPPER.createObjectNode();
        if (step.stepId() != null) {
            node.put("stepId", step.stepId());
        }
        node.put("success", step.success());
        if (step.statusCode() != null) {
            node.put("statusCode", step.statusCode());
        }
        if (includeStepDetails) {
            if (step.requestMethod() != null) {
                node.put("requestMethod", step.requestMethod());
            }
            if (step.requestUrl() != null) {
                node.put("requestUrl", step.requestUrl());
            }
            if (step.responseBody() != null) {
                node.set("responseBody", step.responseBody());
            }
        }
        if (step.outputs() != null) {
            node.set("outputs", step.outputs());
        }
        // A blank step error message is omitted, as at workflow level.
        if (step.errorMessage() != null && !step.errorMessage().isBlank()) {
            node.put("errorMessage", step.errorMessage());
        }
        node.put("durationMs", step.durationMs());
        return node;
    }

    /**
     * Writes a JSON-RPC error with the request id and also sets the given code as the response's
     * error code.
     */
    private Completable jsonRpcError(HttpExecutionContext ctx, Object requestId, int code, String message) {
        try {
            ObjectNode root = OBJECT_MAPPER.createObjectNode();
            root.put("jsonrpc", "2.0");
            root.set("id", OBJECT_MAPPER.valueToTree(requestId));
            ObjectNode error = OBJECT_MAPPER.createObjectNode();
            error.put("code", code);
            error.put("message", message);
            root.set("error", error);
            return McpResponses.of(ctx, OBJECT_MAPPER.writeValueAsString(root)).errorCode(code).write();
        } catch (Exception e) {
            return McpResponses
                .of(ctx, "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32603,\"message\":\"Internal error\"}}")
                .errorCode(-32603)
                .write();
        }
    }

    /**
     * Writes the parser's own error object as the body and uses its code as the response error
     * code.
     */
    private Completable respondWithSerializedError(HttpExecutionContext ctx, ParseMcpRequest parsed) {
        try {
            return McpResponses
                .of(ctx, GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(parsed.error()))
                .errorCode(parsed.error().error().code())
                .write();
        } catch (IOException e) {
            return McpResponses
                .of(ctx, "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32700,\"message\":\"Parse error\"}}")
                .errorCode(GraviteeCommonMcpUtils.PARSE_ERROR)
                .write();
        }
    }
}
