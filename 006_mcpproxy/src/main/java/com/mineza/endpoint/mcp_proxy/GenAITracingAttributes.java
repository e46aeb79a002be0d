/*
 * Enumerates tracing attribute keys; each constant carries a dotted key string that Lombok exposes
 * through getValue().
 */
package com.mineza.endpoint.mcp_proxy;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum GenAITracingAttributes {
    SERVER_ADDRESS("server.address"),
    SERVER_PORT("server.port"),
    NETWORK_TRANSPORT("network.transport"),
    RPC_RESPONSE_STATUS_CODE("rpc.response.status_code"),
    ERROR_TYPE("error.type");

    /**
     * The prefix for GenAI tracing attributes.
     */
    public static final String GENAI_ATTR_PREFIX = "analytics.tracing.genai.attributes.";

    /**
     * Holds only the short key; GENAI_ATTR_PREFIX is not prepended anywhere in this enum.
     */
    private final String value;
}
