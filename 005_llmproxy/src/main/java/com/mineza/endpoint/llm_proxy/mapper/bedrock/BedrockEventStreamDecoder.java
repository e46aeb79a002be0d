/*
 * Turns a stream of raw byte buffers carrying AWS EventStream frames into JSON strings, one per
 * decoded frame. Each subscription gets its own MessageDecoder, which holds partial frames across
 * buffer boundaries. Each complete frame is rewrapped as an object keyed by its :event-type
 * header, or by its :exception-type header when there is none, with the parsed payload as the
 * value. A frame naming neither, or one whose payload is not JSON, ends the stream with a
 * ResponseMappingException.
 */
package com.mineza.endpoint.llm_proxy.mapper.bedrock;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.mapper.MappingException;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import io.gravitee.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Flowable;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import software.amazon.eventstream.HeaderValue;
import software.amazon.eventstream.Message;
import software.amazon.eventstream.MessageDecoder;

/**
 * Decodes the Bedrock EventStream binary framing into single-key JSON objects, one per frame.
 */
public final class BedrockEventStreamDecoder {

    private BedrockEventStreamDecoder() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static Flowable<String> decode(Flowable<Buffer> buffers) {
        // Decoder state is per-subscription; defer so each subscription decodes independently.
        return Flowable.defer(() -> {
            MessageDecoder decoder = new MessageDecoder();
            // concatMap keeps frames in arrival order. A buffer that completes no frame emits
            // nothing, and its bytes wait inside the decoder for the next buffer.
            return buffers.concatMap(buffer -> {
                decoder.feed(ByteBuffer.wrap(buffer.getBytes()));
                List<Message> messages = decoder.getDecodedMessages();
                return messages.isEmpty() ? Flowable.<String>empty() : Flowable.fromIterable(messages).map(BedrockEventStreamDecoder::rewrap);
            });
        });
    }

    // Rewrap a frame as the single-key object keyed by its event or exception type.
    private static String rewrap(Message message) {
        Map<String, HeaderValue> headers = message.getHeaders();
        // The event type wins when both headers are present; for example, a frame with :event-type
        // x and payload {"a":1} becomes {"x":{"a":1}}.
        HeaderValue member = headers.get(":event-type") != null
            ? headers.get(":event-type")
            : headers.get(":exception-type");
        if (member == null) {
            throw new MappingException.ResponseMappingException("Bedrock EventStream frame names neither an event nor an exception type", "eventStream");
        }
        JsonNode payload = parse(message);
        return JsonTool.OBJECT_MAPPER.createObjectNode().set(member.getString(), payload).toString();
    }

    private static JsonNode parse(Message message) {
        try {
            return JsonTool.OBJECT_MAPPER.readTree(message.getPayload());
        } catch (Exception e) {
            throw new MappingException.ResponseMappingException("Unable to parse a Bedrock EventStream frame payload", "eventStream", e);
        }
    }
}
