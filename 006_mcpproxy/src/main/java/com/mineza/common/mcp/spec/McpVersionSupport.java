package com.mineza.common.mcp.spec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import lombok.experimental.UtilityClass;

/**
 * Which revisions the gateway can build its own messages for: every revision it knows.
 */
@UtilityClass
public class McpVersionSupport {

    /** The JSON-RPC application error for a protocol revision the gateway cannot serve. */
    public static final int UNSUPPORTED_PROTOCOL_VERSION = -32022;

    /**
     * Throws when the gateway cannot build {@code method} for the version; null (no negotiated
     * version) is accepted.
     */
    public static void requireBuildable(String method, McpProtocolVersion version) {
        if (version != null && !version.isKnown()) {
            throw new UnsupportedProtocolVersionException(method, version);
        }
    }

    /**
     * The JSON-RPC error answering the request {@code id}, naming the unsupported version.
     */
    public static String unsupportedVersionErrorJson(Object id, UnsupportedProtocolVersionException e) {
        ObjectNode response = GraviteeCommonMcpUtils.mcpJsonMapper.createObjectNode().put("jsonrpc", "2.0");
        response.set("id", GraviteeCommonMcpUtils.mcpJsonMapper.valueToTree(id));
        ObjectNode error = response.putObject("error").put("code", UNSUPPORTED_PROTOCOL_VERSION).put("message", e.getMessage());
        error.putObject("data").put("requested", e.getVersion() != null ? e.getVersion().value() : null);
        try {
            return GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(response);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
