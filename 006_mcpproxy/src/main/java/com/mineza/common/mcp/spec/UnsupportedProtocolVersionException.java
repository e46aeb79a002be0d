package com.mineza.common.mcp.spec;

import lombok.Getter;

/**
 * The gateway cannot build a message for this protocol revision.
 */
@Getter
public class UnsupportedProtocolVersionException extends RuntimeException {

    private final String method;
    private final McpProtocolVersion version;

    public UnsupportedProtocolVersionException(String method, McpProtocolVersion version) {
        super("Unsupported MCP protocol version %s for %s".formatted(version, method));
        this.method = method;
        this.version = version;
    }
}
