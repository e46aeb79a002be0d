package com.mineza.common.mcp.model;

/**
 * What an MCP client sent: the request, or the JSON-RPC error to answer instead. Both are null for
 * a notification, which gets no answer.
 */
public record ParseMcpRequest(JsonRpcRequest request, JsonRpcResponse error) {}
