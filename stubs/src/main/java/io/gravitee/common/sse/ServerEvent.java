// Stand-in for the gateway host's API: one server-sent event.
package io.gravitee.common.sse;

import io.gravitee.gateway.api.buffer.Buffer;

public record ServerEvent(String event, String data, String id, String retry) {

    public ServerEvent(String data) {
        this(null, data, null, null);
    }

    public ServerEvent withData(String data) {
        return new ServerEvent(event, data, id, retry);
    }

    /**
     * The event in SSE wire form, ended by a blank line; each data line gets its own field.
     */
    public Buffer toBuffer() {
        StringBuilder out = new StringBuilder();
        if (id != null) {
            out.append("id: ").append(id).append('\n');
        }
        if (event != null) {
            out.append("event: ").append(event).append('\n');
        }
        if (retry != null) {
            out.append("retry: ").append(retry).append('\n');
        }
        if (data != null) {
            for (String line : data.split("\n", -1)) {
                out.append("data: ").append(line).append('\n');
            }
        }
        return Buffer.buffer(out.append('\n').toString());
    }
}
