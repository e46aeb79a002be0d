package com.mineza.endpoint.tools_mcp;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Three maps keyed by group name, updated one after another rather than atomically.
 * ConcurrentHashMap rejects null keys and values, so a null group name (outside putSessionId and
 * invalidateSession) or a null target URL throws NullPointerException.
 */
public class UpstreamSessionCache {

    private static final Logger log = NodeLoggerFactory.getLogger(UpstreamSessionCache.class);

    private final ConcurrentHashMap<String, Boolean> initialized = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> groupToSessionId = new ConcurrentHashMap<>();

    /** groupName -> targetUrl */
    private final ConcurrentHashMap<String, String> groupToTarget = new ConcurrentHashMap<>();

    /**
     * Explicitly marks an endpoint group as initialized (capabilities have been discovered).
     *
     * @param groupName the endpoint group name
     * @param targetUrl the upstream target URL (used for reverse lookups)
     */
    public void markInitialized(String groupName, String targetUrl) {
        // Only TRUE is ever stored; isInitialized checks whether the key is present.
        initialized.put(groupName, Boolean.TRUE);
        groupToTarget.put(groupName, targetUrl);
        log.debug("Marked group={} initialized (target={})", groupName, targetUrl);
    }

    /**
     * Returns true if capabilities have been discovered for this group.
     */
    public boolean isInitialized(String groupName) {
        return initialized.containsKey(groupName);
    }

    /**
     * Stores an upstream session ID for the given group, replacing any existing one.
     */
    public void putSessionId(String groupName, String sessionId) {
        // A null or blank ID is ignored, so it never clears a stored one.
        if (groupName == null || sessionId == null || sessionId.isBlank()) {
            return;
        }
        groupToSessionId.put(groupName, sessionId);
        log.debug("Stored upstream session ID for group={}", groupName);
    }

    /**
     * Returns the stored upstream session ID for the given group, or null if none exists.
     */
    public String getSessionId(String groupName) {
        return groupToSessionId.get(groupName);
    }

    /**
     * Resolves a group name to its target URL.
     */
    public String resolveTargetForGroup(String groupName) {
        return groupToTarget.get(groupName);
    }

    /**
     * Removes all session state for a group.
     */
    public void invalidateSession(String groupName) {
        if (groupName == null) return;
        // All three maps are cleared, so isInitialized returns false and both lookups return null
        // afterwards.
        initialized.remove(groupName);
        groupToSessionId.remove(groupName);
        groupToTarget.remove(groupName);
        log.debug("Invalidated upstream session for group={}", groupName);
    }
}
