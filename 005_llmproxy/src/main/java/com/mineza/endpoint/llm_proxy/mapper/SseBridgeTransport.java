package com.mineza.endpoint.llm_proxy.mapper;

import io.gravitee.common.sse.ServerEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * SSE transport bridge — turns a provider wire frame into a Gravitee
 * {@link ServerEvent}.
 */
public final class SseBridgeTransport {

    private SseBridgeTransport() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    private static final String SSE_DATA_PREFIX = "data:";
    private static final String SSE_EVENT_PREFIX = "event:";

    /**
     * Parse one provider wire frame block into a server event: {@code data:}
     * lines are joined with newlines, the last {@code event:} line names the
     * event, and a frame without data lines becomes its stripped text.
     */
    public static ServerEvent toServerEvent(String frame) {
        String eventName = null;
        List<String> data = new ArrayList<>();
        // The frame is split on "\n" only. A trailing "\r" is removed by strip, and lines other
        // than data and event are ignored.
        for (String line : frame.split("\n")) {
            String stripped = line.strip();
            if (stripped.startsWith(SSE_DATA_PREFIX)) {
                // Stripping after the prefix makes "data: x" and "data:x" both give "x".
                data.add(stripped.substring(SSE_DATA_PREFIX.length()).strip());
            } else if (stripped.startsWith(SSE_EVENT_PREFIX)) {
                eventName = stripped.substring(SSE_EVENT_PREFIX.length()).strip();
            }
        }
        // For example, "data: a\ndata: b" gives "a\nb". With no data lines, the whole stripped
        // frame is used, including any event line.
        String payload = data.isEmpty() ? frame.strip() : String.join("\n", data);
        return eventName == null ? new ServerEvent(payload) : new ServerEvent(eventName, payload, null, null);
    }
}
