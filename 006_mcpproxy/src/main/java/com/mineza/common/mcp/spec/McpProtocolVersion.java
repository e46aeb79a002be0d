package com.mineza.common.mcp.spec;

import java.util.List;
import java.util.Objects;

/**
 * An MCP protocol revision, named by its date. Revisions compare by date; {@link #of} also gives
 * a revision for a date this gateway does not know, so an upstream's counter-offers can be
 * compared.
 */
public final class McpProtocolVersion implements Comparable<McpProtocolVersion> {

    public static final McpProtocolVersion V_2024_11_05 = new McpProtocolVersion("2024-11-05");
    public static final McpProtocolVersion V_2025_03_26 = new McpProtocolVersion("2025-03-26");
    public static final McpProtocolVersion V_2025_06_18 = new McpProtocolVersion("2025-06-18");
    public static final McpProtocolVersion V_2025_11_25 = new McpProtocolVersion("2025-11-25");
    /** The session-less revision: every request carries its own protocol metadata. */
    public static final McpProtocolVersion V_2026_07_28 = new McpProtocolVersion("2026-07-28");

    private static final List<McpProtocolVersion> KNOWN = List.of(V_2024_11_05, V_2025_03_26, V_2025_06_18, V_2025_11_25, V_2026_07_28);

    private final String value;

    private McpProtocolVersion(String value) {
        this.value = value;
    }

    public static McpProtocolVersion of(String value) {
        return KNOWN.stream().filter(known -> known.value.equals(value)).findFirst().orElseGet(() -> new McpProtocolVersion(value));
    }

    /**
     * The revision an attribute holds: a revision as negotiated, or the revision its date names,
     * known or not; null when absent.
     */
    public static McpProtocolVersion fromAttribute(Object attribute) {
        return switch (attribute) {
            case McpProtocolVersion version -> version;
            case String text -> of(text);
            case null, default -> null;
        };
    }

    public String value() {
        return value;
    }

    public boolean isKnown() {
        return KNOWN.contains(this);
    }

    public boolean isAtLeast(McpProtocolVersion other) {
        return compareTo(other) >= 0;
    }

    /** Session-less revisions: each request carries the protocol version and client capabilities. */
    public boolean carriesPerRequestMetadata() {
        return equals(V_2026_07_28);
    }

    /** Revisions whose results name their {@code resultType}. */
    public boolean requiresResultType() {
        return isAtLeast(V_2026_07_28);
    }

    /** Revisions whose list results carry the {@code ttlMs} and {@code cacheScope} cache metadata. */
    public boolean requiresCacheMetadata() {
        return isAtLeast(V_2026_07_28);
    }

    @Override
    public int compareTo(McpProtocolVersion other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof McpProtocolVersion version && value.equals(version.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
