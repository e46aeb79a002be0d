package com.mineza.common.mcp.model;

/**
 * A JSON-RPC 2.0 request sent by an MCP client.
 */
public record JsonRpcRequest(String jsonrpc, Object id, String method, Object params) {}
