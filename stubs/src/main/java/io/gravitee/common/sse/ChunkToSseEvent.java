// Stand-in for the gateway host's API: decodes SSE events from chunks, events may span chunk borders.
package io.gravitee.common.sse;

import io.gravitee.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.List;

public final class ChunkToSseEvent {

    private ChunkToSseEvent() {}

    public static Flowable<ServerEvent> chunkToEvent(Flowable<Buffer> chunks) {
        return Flowable.defer(() -> {
            StringBuilder pending = new StringBuilder();
            return chunks
                .concatMapIterable(chunk -> {
                    pending.append(chunk.toString());
                    return drain(pending, false);
                })
                .concatWith(Flowable.defer(() -> Flowable.fromIterable(drain(pending, true))));
        });
    }

    /**
     * Takes every complete event (ended by a blank line, LF or CRLF) off the front of the text; at
     * the end of the stream the rest counts as a last event.
     */
    private static List<ServerEvent> drain(StringBuilder pending, boolean end) {
        List<ServerEvent> events = new ArrayList<>();
        String text = pending.toString().replace("\r\n", "\n").replace('\r', '\n');
        int start = 0;
        int blank;
        while ((blank = text.indexOf("\n\n", start)) >= 0) {
            parse(text.substring(start, blank), events);
            start = blank + 2;
        }
        if (end) {
            parse(text.substring(start), events);
            start = text.length();
        }
        pending.setLength(0);
        pending.append(text.substring(start));
        return events;
    }

    private static void parse(String block, List<ServerEvent> events) {
        String event = null;
        String id = null;
        String retry = null;
        StringBuilder data = null;
        for (String line : block.split("\n")) {
            if (line.isEmpty() || line.startsWith(":")) {
                continue;
            }
            int colon = line.indexOf(':');
            String field = colon < 0 ? line : line.substring(0, colon);
            String value = colon < 0 ? "" : line.substring(colon + 1);
            if (value.startsWith(" ")) {
                value = value.substring(1);
            }
            switch (field) {
                case "event" -> event = value;
                case "id" -> id = value;
                case "retry" -> retry = value;
                case "data" -> data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
                default -> {}
            }
        }
        if (data != null || event != null) {
            events.add(new ServerEvent(event, data == null ? null : data.toString(), id, retry));
        }
    }
}
