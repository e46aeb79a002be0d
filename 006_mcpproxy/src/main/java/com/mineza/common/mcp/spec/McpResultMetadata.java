package com.mineza.common.mcp.spec;

import com.fasterxml.jackson.databind.node.ObjectNode;

import lombok.experimental.UtilityClass;

/**
 * The metadata a revision requires on a result: {@code resultType} on every result, and the
 * {@code ttlMs} / {@code cacheScope} cache metadata on list results.
 */
@UtilityClass
public class McpResultMetadata {

    public static final String RESULT_TYPE_COMPLETE = "complete";
    /** A list result may not be reused: no lifetime, no scope to share it in. */
    static final long NO_CACHE_TTL_MS = 0;
    static final String NO_CACHE_SCOPE = "none";

    /**
     * Adds, in place, the keys the version requires that the result lacks. A null version adds
     * nothing.
     */
    public static void stamp(String method, McpProtocolVersion version, ObjectNode result) {
        if (version == null) {
            return;
        }
        if (version.requiresResultType() && !result.has("resultType")) {
            result.put("resultType", RESULT_TYPE_COMPLETE);
        }
        if (version.requiresCacheMetadata() && method != null && method.endsWith("/list")) {
            if (!result.has("ttlMs")) {
                result.put("ttlMs", NO_CACHE_TTL_MS);
            }
            if (!result.has("cacheScope")) {
                result.put("cacheScope", NO_CACHE_SCOPE);
            }
        }
    }

    /**
     * Stamps a result the gateway builds itself, refusing a version it cannot build for.
     */
    public static void shape(String method, McpProtocolVersion version, ObjectNode result) {
        McpVersionSupport.requireBuildable(method, version);
        stamp(method, version, result);
    }
}
