package com.mineza.common.mcp.gateway;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionException;
import io.reactivex.rxjava3.core.Completable;

/**
 * Answers an MCP request with a JSON-RPC message the gateway wrote itself.
 */
public final class McpResponses {

    public static final String METRIC_ERROR_CODE = "long_mcp-proxy_response-error-code";

    private final HttpExecutionContext ctx;
    private final String json;
    private Integer errorCode;

    private McpResponses(HttpExecutionContext ctx, String json) {
        this.ctx = ctx;
        this.json = json;
    }

    public static McpResponses of(HttpExecutionContext ctx, String json) {
        return new McpResponses(ctx, json);
    }

    /** The JSON-RPC error code the message carries, recorded as a metric. */
    public McpResponses errorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    /**
     * Writes the message as the response (HTTP 200, JSON) and ends the exchange: the returned
     * Completable errors with an {@link InterruptionException}, so nothing chained after it is
     * forwarded upstream and the response is sent as written.
     */
    public Completable write() {
        return Completable.defer(() -> {
            Buffer body = Buffer.buffer(json);
            ctx.response().status(200);
            ctx.response().headers().set("Content-Type", "application/json");
            ctx.response().body(body);
            ctx.response().contentLength(body.length());
            if (errorCode != null) {
                ctx.metrics().putAdditionalMetric(METRIC_ERROR_CODE, (long) errorCode);
            }
            return Completable.error(new InterruptionException());
        });
    }
}
