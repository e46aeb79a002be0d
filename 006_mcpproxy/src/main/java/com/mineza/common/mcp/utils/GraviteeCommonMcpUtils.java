package com.mineza.common.mcp.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.common.mcp.model.JsonRpcRequest;
import com.mineza.common.mcp.model.JsonRpcResponse;
import com.mineza.common.mcp.model.ParseMcpRequest;
import com.mineza.common.mcp.model.ParseMcpResponse;

import java.util.Map;
import java.util.Optional;

import lombok.experimental.UtilityClass;

/**
 * JSON-RPC helpers shared by the MCP endpoints.
 */
@UtilityClass
public class GraviteeCommonMcpUtils {

    public static final int PARSE_ERROR = -32700;
    public static final int INVALID_REQUEST = -32600;

    public static final ObjectMapper mcpJsonMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final Map<Integer, String> ERROR_CODE_LABELS = Map.of(
        PARSE_ERROR, "PARSE_ERROR",
        INVALID_REQUEST, "INVALID_REQUEST",
        -32601, "METHOD_NOT_FOUND",
        -32602, "INVALID_PARAMS",
        -32603, "INTERNAL_ERROR"
    );

    /**
     * Reads a message from an upstream server. Never null: a JSON-RPC response is returned as such,
     * a request or notification from the server as no error, and anything else as a parse error.
     */
    public static ParseMcpResponse parseMcpServerResponse(String text) {
        try {
            JsonNode message = mcpJsonMapper.readTree(text);
            if (message != null && message.isObject() && "2.0".equals(message.path("jsonrpc").asText())) {
                if (message.path("method").isTextual()) {
                    return new ParseMcpResponse(null, null);
                }
                if (message.has("id") && (message.has("result") || message.path("error").isObject())) {
                    return new ParseMcpResponse(mcpJsonMapper.treeToValue(message, JsonRpcResponse.class), null);
                }
            }
            return parseError("Not a JSON-RPC message");
        } catch (Exception e) {
            return parseError(e.getMessage());
        }
    }

    private static ParseMcpResponse parseError(String reason) {
        return new ParseMcpResponse(null, JsonRpcResponse.error(null, PARSE_ERROR, "Parse error: " + reason));
    }

    /**
     * Reads a client's message: text that is no JSON gives a parse error (-32700), JSON that is
     * no request an invalid-request error (-32600), and a notification neither.
     */
    public static ParseMcpRequest parseMcpClientRequest(String text) {
        JsonNode message;
        try {
            message = mcpJsonMapper.readTree(text);
        } catch (Exception e) {
            return new ParseMcpRequest(null, JsonRpcResponse.error(null, PARSE_ERROR, "Parse error: " + e.getMessage()));
        }
        if (message == null || !message.isObject() || !"2.0".equals(message.path("jsonrpc").asText()) || !message.path("method").isTextual()) {
            JsonNode id = message != null && message.isObject() ? message.get("id") : null;
            return new ParseMcpRequest(null, JsonRpcResponse.error(id == null ? null : mcpJsonMapper.convertValue(id, Object.class), INVALID_REQUEST, "Invalid Request"));
        }
        if (!message.has("id")) {
            return new ParseMcpRequest(null, null);
        }
        return new ParseMcpRequest(mcpJsonMapper.convertValue(message, JsonRpcRequest.class), null);
    }

    /**
     * The {@code name} parameter of a request, such as the tool a {@code tools/call} names.
     */
    public static Optional<String> getMethodParamName(JsonRpcRequest request) {
        JsonNode params = mcpJsonMapper.valueToTree(request.params());
        return Optional.ofNullable(params).map(p -> p.path("name")).filter(JsonNode::isTextual).map(JsonNode::asText);
    }

    /**
     * The upper-snake name of a JSON-RPC error code, e.g. PARSE_ERROR.
     */
    public static String getErrorCodeLabel(Integer code) {
        return ERROR_CODE_LABELS.getOrDefault(code, "UNKNOWN_ERROR");
    }
}
