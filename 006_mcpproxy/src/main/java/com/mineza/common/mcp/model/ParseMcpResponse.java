package com.mineza.common.mcp.model;

/**
 * What an upstream MCP server sent: the JSON-RPC response it holds (null for a request or
 * notification from the server), or, when the text is no JSON-RPC message, the error response
 * to answer instead.
 */
public record ParseMcpResponse(JsonRpcResponse response, JsonRpcResponse error) {}
