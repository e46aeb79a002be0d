package com.mineza.endpoint.tools_mcp;

import com.mineza.common.mcp.spec.McpProtocolVersion;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * The upstream sessions opened per endpoint group and target. Targets are normalised here, so a
 * session stored under one spelling of a target is found under another. A session may have no id:
 * stateless and legacy-SSE upstreams issue none.
 */
public class UpstreamSessionCache {

    private static final Logger log = NodeLoggerFactory.getLogger(UpstreamSessionCache.class);

    /** An opened upstream session: its id (null when the upstream issues none) and agreed version. */
    public record UpstreamSession(String sessionId, McpProtocolVersion protocolVersion) {}

    /** The group name may be null; the record holds it where a map key could not. */
    private record Key(String groupName, String target) {}

    private final ConcurrentHashMap<Key, UpstreamSession> sessions = new ConcurrentHashMap<>();

    /**
     * The target with its scheme and host in lower case, its default port and trailing slash
     * dropped; a target that is no URI is only trimmed.
     */
    public static String normalizeTarget(String target) {
        if (target == null) {
            return null;
        }
        String trimmed = target.trim();
        try {
            URI uri = URI.create(trimmed);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return stripTrailingSlash(trimmed);
            }
            String scheme = uri.getScheme().toLowerCase();
            boolean defaultPort = uri.getPort() == -1 || (uri.getPort() == 80 && "http".equals(scheme)) || (uri.getPort() == 443 && "https".equals(scheme));
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            return stripTrailingSlash(scheme + "://" + uri.getHost().toLowerCase() + (defaultPort ? "" : ":" + uri.getPort()) + path)
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (IllegalArgumentException e) {
            return stripTrailingSlash(trimmed);
        }
    }

    private static String stripTrailingSlash(String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private static Key key(String groupName, String target) {
        return new Key(groupName, normalizeTarget(Objects.requireNonNull(target, "target")));
    }

    /**
     * Records that the upstream's capabilities were fetched, with the session it opened.
     */
    public void markInitialized(String groupName, String target, String sessionIdOrNull, McpProtocolVersion protocolVersion) {
        sessions.put(key(groupName, target), new UpstreamSession(sessionIdOrNull, protocolVersion));
        log.debug("Marked group={} target={} initialized (session={}, version={})", groupName, target, sessionIdOrNull != null, protocolVersion);
    }

    public boolean isInitialized(String groupName, String target) {
        return sessions.containsKey(key(groupName, target));
    }

    /** The cached session, or null when none was opened. */
    public UpstreamSession getSession(String groupName, String target) {
        return sessions.get(key(groupName, target));
    }

    /** Drops the session, whatever its id. */
    public void invalidateSession(String groupName, String target) {
        sessions.remove(key(groupName, target));
        log.debug("Invalidated upstream session for group={} target={}", groupName, target);
    }

    /**
     * Drops the session only while it is still the rejected one, so a session another request
     * has just re-opened is kept.
     */
    public void invalidateSession(String groupName, String target, String rejectedSessionId) {
        sessions.computeIfPresent(key(groupName, target), (_, session) -> Objects.equals(session.sessionId(), rejectedSessionId) ? null : session);
    }
}
