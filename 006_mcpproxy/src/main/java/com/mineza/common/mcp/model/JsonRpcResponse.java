package com.mineza.common.mcp.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A JSON-RPC 2.0 response: a result or an error. The id is written even when null, as the
 * specification asks of an error about a request whose id could not be read.
 */
public record JsonRpcResponse(
    String jsonrpc,
    Object id,
    @JsonInclude(JsonInclude.Include.NON_NULL) Object result,
    @JsonInclude(JsonInclude.Include.NON_NULL) Error error
) {
    public static JsonRpcResponse error(Object id, int code, String message) {
        return new JsonRpcResponse("2.0", id, null, new Error(code, message, null));
    }

    public record Error(Integer code, String message, @JsonInclude(JsonInclude.Include.NON_NULL) Object data) {}
}
