/*
 * Enumerates the A2A tracing attributes, pairing each constant with its fixed dotted key.
 */
package com.mineza.endpoint.a2a_proxy;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Trace attribute used for A2A
 */
@AllArgsConstructor
@Getter
public enum A2ATracingAttribute {
    RPC_SYSTEM_NAME("rpc.system.name"),
    RPC_METHOD("rpc.method"),
    JSONRPC_REQUEST_ID("jsonrpc.request.id"),
    OPERATION_NAME("gen_ai.operation.name"),
    SERVER_ADDRESS("server.address"),
    SERVER_PORT("server.port");

    /**
     * Set through the Lombok-generated constructor and read through getKey().
     */
    private final String key;
}
