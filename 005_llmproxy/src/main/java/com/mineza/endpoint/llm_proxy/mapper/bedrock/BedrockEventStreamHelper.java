package com.mineza.endpoint.llm_proxy.mapper.bedrock;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import io.gravitee.common.sse.ServerEvent;
import io.gravitee.common.utils.TimeProvider;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Flowable;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.CustomLog;
import lombok.experimental.UtilityClass;

import software.amazon.eventstream.HeaderValue;
import software.amazon.eventstream.Message;
import software.amazon.eventstream.MessageDecoder;

/**
 * Helper class for decoding Bedrock's AWS EventStream binary protocol.
 * Bedrock's streaming API returns responses in the AWS EventStream format, not standard SSE.
 * <p>
 * Each binary frame contains headers (e.g. {@code :event-type}) and a JSON payload.
 * This class decodes frames using the AWS event-stream SDK and normalizes them
 * into OpenAI-compatible {@link ServerEvent} objects.
 * <p>
 * Event types handled:
 * <ul>
 *   <li>{@code messageStart} — skipped (no user-visible output)</li>
 *   <li>{@code contentBlockStart} — emits role + first tool call fragment if tool use</li>
 *   <li>{@code contentBlockDelta} — emits text content or tool call argument delta</li>
 *   <li>{@code contentBlockStop} — resets tool call state</li>
 *   <li>{@code messageStop} — emits finish_reason</li>
 *   <li>{@code metadata} — emits usage</li>
 * </ul>
 * A chat stream ends with a done marker, after the usage.
 */
@CustomLog
@UtilityClass
public class BedrockEventStreamHelper {

    /**
     * Decode Bedrock EventStream binary frames into normalized ServerEvents.
     *
     * @param buffers the raw binary buffer chunks from the upstream
     * @param ctx the execution context for logging and warnings
     * @return a Flowable of normalized ServerEvents
     */
    public Flowable<ServerEvent> decodeEventStream(Flowable<Buffer> buffers, HttpExecutionContext ctx, String object, String model) {
        return Flowable.defer(() -> {
            // Stateful per-subscription objects: defined inside defer() so
            // re-subscribing creates a fresh state and never replays stale data.
            var decoder = new MessageDecoder();
            // Generated once per subscription, so every chat chunk of one streamed reply carries
            // the same id.
            final String chunkId = UUID.randomUUID().toString();
            // The index of the current tool call among the reply's tool calls, counted from 0.
            AtomicInteger toolCallIndex = new AtomicInteger(-1);
            // Shared by all Responses-API events of the stream. incrementAndGet is used, so the
            // first event gets sequence_number 1.
            AtomicLong sequenceNumber = new AtomicLong(0);

            // Set to false by the first text delta or tool-call start. Only that one chunk carries
            // role "assistant".
            AtomicBoolean isFirstDelta = new AtomicBoolean(true);
            // Only "response.chunk" selects Responses-API events. Any other value, including null,
            // gives Chat Completions chunks.
            boolean isResponsesApi = "response.chunk".equals(object);

            // Tool call state: tracks the current active tool call
            AtomicReference<String> activeToolCallId = new AtomicReference<>(null);
            AtomicReference<String> activeToolCallName = new AtomicReference<>(null);
            // Set to true on each toolUse block start and cleared by the first argument delta of
            // that block.
            AtomicBoolean isFirstToolCallDelta = new AtomicBoolean(false);

            // The decoder keeps partial frames between feeds. A frame split across two buffers
            // yields nothing until its last bytes arrive, so buffers must be fed in arrival order.
            // concatMap keeps that order.
            Flowable<ServerEvent> events = buffers.concatMap(buffer -> {
                decoder.feed(ByteBuffer.wrap(buffer.getBytes()));
                var messages = decoder.getDecodedMessages();
                if (messages.isEmpty()) {
                    return Flowable.empty();
                }
                // concatMap keeps the events in the order the frames were decoded.
                return Flowable.fromIterable(messages).concatMap(message ->
                    processMessage(message, ctx, object, model, chunkId, toolCallIndex, sequenceNumber, isFirstDelta, isResponsesApi, activeToolCallId, activeToolCallName, isFirstToolCallDelta));
            });
            return isResponsesApi ? events : events.concatWith(Flowable.just(new ServerEvent("[DONE]")));
        });
    }

    /**
     * Maps one decoded frame to zero or more events and updates the shared per-stream state.
     * Exception frames end the stream with an error. Any other failure becomes a warning and drops
     * only that frame.
     */
    private Flowable<ServerEvent> processMessage(Message message,
                                                  HttpExecutionContext ctx,
                                                  String object,
                                                  String model,
                                                  String chunkId,
                                                  AtomicInteger toolCallIndex,
                                                  AtomicLong sequenceNumber,
                                                  AtomicBoolean isFirstDelta,
                                                  boolean isResponsesApi,
                                                  AtomicReference<String> activeToolCallId,
                                                  AtomicReference<String> activeToolCallName,
                                                  AtomicBoolean isFirstToolCallDelta) {
        try {
            Map<String, HeaderValue> headers = message.getHeaders();
            HeaderValue eventTypeHeader = headers.get(":event-type");
            // Frames without an event type are either AWS exception frames or are ignored.
            if (eventTypeHeader == null) {
                // Check for exception messages
                HeaderValue exceptionType = headers.get(":exception-type");
                if (exceptionType != null) {
                    String exType = exceptionType.getString();
                    ctx.withLogger(log).error("Bedrock EventStream exception [{}]", exType);
                    // Returned rather than thrown, so the catch below does not turn it into a
                    // warning. The raw payload never reaches the message or the log.
                    return Flowable.error(new BedrockStreamException(exType, "(payload redacted)"));
                }
                return Flowable.empty();
            }

            String eventType = eventTypeHeader.getString();
            // Parsed for every event type, even skipped ones. An unparsable payload drops the
            // frame through the catch.
            JsonNode payload = JsonTool.OBJECT_MAPPER.readTree(message.getPayload());

            return switch (eventType) {
                case "messageStart" -> Flowable.empty();

                case "contentBlockStart" -> {
                    // Check if a new tool call is starting
                    JsonNode toolUseStart = payload.at("/start/toolUse");
                    if (!toolUseStart.isMissingNode()) {
                        // Later argument deltas of the block carry the same tool-call index.
                        toolCallIndex.incrementAndGet();
                        activeToolCallId.set(toolUseStart.path("toolUseId").asText());
                        activeToolCallName.set(toolUseStart.path("name").asText());
                        isFirstToolCallDelta.set(true);

                        // Emit first tool_calls delta with id/name, empty arguments
                        boolean emitRole = isFirstDelta.compareAndSet(true, false);
                        // Tool-call events always use the chat chunk shape, even when
                        // Responses-API output is selected.
                        yield Flowable.just(buildToolCallStartEvent(chunkId, object, model,
                                toolCallIndex.get(), activeToolCallId.get(), activeToolCallName.get(), emitRole));
                    } else {
                        // New text content block starting
                        activeToolCallId.set(null);
                        activeToolCallName.set(null);
                        yield Flowable.empty();
                    }
                }

                case "contentBlockDelta" -> {
                    // asText(null) yields null when the path is absent. An empty string emits
                    // nothing and falls through to the tool-use check.
                    String textDelta = payload.at("/delta/text").asText(null);
                    if (textDelta != null && !textDelta.isEmpty()) {
                        // Text delta
                        boolean emitRole = isFirstDelta.compareAndSet(true, false);
                        // A frame that carries text never reaches the tool-use check below.
                        yield isResponsesApi
                                ? Flowable.just(buildResponsesDelta(textDelta, sequenceNumber))
                                : Flowable.just(buildChatChunkEvent(chunkId, object, model, textDelta, null, emitRole));
                    }

                    // Check for tool use delta (JSON payload fragment for the current tool call)
                    String toolUseDelta = payload.at("/delta/toolUse/input").asText(null);
                    // Unlike text, an empty argument fragment is still emitted.
                    if (toolUseDelta != null) {
                        // Incremental argument fragment
                        boolean isFirst = isFirstToolCallDelta.compareAndSet(true, false);
                        yield Flowable.just(buildToolCallDeltaEvent(chunkId, object, model, toolCallIndex.get(),
                                toolUseDelta, isFirst));
                    }

                    yield Flowable.empty();
                }

                case "contentBlockStop" -> {
                    activeToolCallId.set(null);
                    activeToolCallName.set(null);
                    yield Flowable.empty();
                }

                case "messageStop" -> {
                    // A missing stopReason is treated as "end_turn", which maps to "stop".
                    String stopReason = payload.path("stopReason").asText("end_turn");
                    String mapped = InternalReplyParserHelper.endReason(stopReason);
                    // Unknown reasons are reported as a warning and replaced with "stop", so a
                    // finish reason is always sent.
                    if (mapped == null) {
                        ctx.warnWith(new ExecutionWarn("MAPPING_WARNING")
                                .message("Bedrock returned unmapped stop reason [%s], defaulting to 'stop'".formatted(stopReason)));
                        mapped = "stop";
                    }
                    // Chat mode sends a content-less chunk with finish_reason; the done marker
                    // ends the stream, after the usage. Responses mode sends only response.completed.
                    yield isResponsesApi
                            ? Flowable.just(buildResponsesCompleted(mapped, sequenceNumber))
                            : Flowable.just(buildChatChunkEvent(chunkId, object, model, null, mapped, false));
                }

                case "metadata" -> {
                    JsonNode usage = payload.path("usage");
                    // A metadata frame without usage emits nothing. Missing token counts are sent
                    // as 0.
                    if (!usage.isMissingNode()) {
                        long inputTokens = usage.path("inputTokens").asLong(0);
                        long outputTokens = usage.path("outputTokens").asLong(0);
                        yield isResponsesApi
                                ? Flowable.just(buildResponsesUsageEvent(inputTokens, outputTokens, sequenceNumber))
                                : Flowable.just(buildChatUsageEvent(chunkId, object, model, inputTokens, outputTokens));
                    }
                    yield Flowable.empty();
                }

                default -> {
                    ctx.withLogger(log).debug("Unknown Bedrock EventStream event type: {}", eventType);
                    yield Flowable.empty();
                }
            };

        } catch (Exception e) {
            // Covers payload parsing and header reads. The stream continues with the next frame.
            ctx.warnWith(new ExecutionWarn("MAPPING_WARNING")
                    .message("Failed to parse Bedrock EventStream message payload")
                    .cause(e));
            return Flowable.empty();
        }
    }

    /**
     * content is null on finish chunks. The role is included only on the first emitted chunk.
     */
    private ServerEvent buildChatChunkEvent(String id, String object, String model, String content, String finishReason, boolean includeRole) {
        ChatChunkEvent.Delta delta = new ChatChunkEvent.Delta(
                includeRole ? "assistant" : null,
                content,
                null
        );
        ChatChunkEvent.Choice choice = new ChatChunkEvent.Choice(0, delta, finishReason);
        ChatChunkEvent chunk = new ChatChunkEvent(id, object,
                TimeProvider.instantNow().getEpochSecond(),
                model,
                List.of(choice));
        return serializeChunk(chunk);
    }

    /** First tool call delta: includes id, type, function name, and empty arguments. */
    private ServerEvent buildToolCallStartEvent(String chunkId, String object, String model, int index,
                                                String toolCallId, String toolCallName, boolean includeRole) {
        // Arguments start as an empty string, and later fragments are appended to it.
        ChatChunkEvent.Function function = new ChatChunkEvent.Function(toolCallName, "");
        ChatChunkEvent.ToolCallDelta toolCallDelta = new ChatChunkEvent.ToolCallDelta(index, toolCallId, "function", function);
        ChatChunkEvent.Delta delta = new ChatChunkEvent.Delta(
                includeRole ? "assistant" : null,
                null,
                List.of(toolCallDelta));
        ChatChunkEvent.Choice choice = new ChatChunkEvent.Choice(0, delta, null);
        ChatChunkEvent chunk = new ChatChunkEvent(chunkId, object,
                TimeProvider.instantNow().getEpochSecond(), model, List.of(choice));
        return serializeChunk(chunk);
    }

    /** Incremental argument fragment: only index + arguments string, no id/name. */
    private ServerEvent buildToolCallDeltaEvent(String chunkId, String object, String model, int index,
                                                String argumentsFragment, boolean isFirstFragment) {
        ChatChunkEvent.Function function = new ChatChunkEvent.Function(isFirstFragment ? null : null, argumentsFragment);
        // id and type are left null on purpose. Clients tie fragments to the start event by the
        // tool-call index.
        ChatChunkEvent.ToolCallDelta toolCallDelta = new ChatChunkEvent.ToolCallDelta(index, null, null, function);
        ChatChunkEvent.Delta delta = new ChatChunkEvent.Delta(null, null, List.of(toolCallDelta));
        ChatChunkEvent.Choice choice = new ChatChunkEvent.Choice(0, delta, null);
        ChatChunkEvent chunk = new ChatChunkEvent(chunkId, object,
                TimeProvider.instantNow().getEpochSecond(), model, List.of(choice));
        return serializeChunk(chunk);
    }

    /**
     * A serialization failure yields an empty JSON object instead of failing the stream.
     */
    private ServerEvent serializeChunk(ChatChunkEvent chunk) {
        try {
            return new ServerEvent(JsonTool.OBJECT_MAPPER.writeValueAsString(chunk));
        } catch (Exception e) {
            log.warn("Failed to serialize ChatChunkEvent", e);
            return new ServerEvent("{}");
        }
    }

    private ServerEvent buildResponsesDelta(String text, AtomicLong sequenceNumber) {
        var data = JsonTool.OBJECT_MAPPER.createObjectNode()
                .put("type", "response.output_text.delta")
                .put("sequence_number", sequenceNumber.incrementAndGet())
                .put("output_index", 0)
                .put("content_index", 0)
                .put("delta", text);
        return new ServerEvent("response.output_text.delta", data.toString(), null, null);
    }

    private ServerEvent buildResponsesCompleted(String stopReason, AtomicLong sequenceNumber) {
        var responseInner = JsonTool.OBJECT_MAPPER.createObjectNode()
                .put("status", "completed")
                .put("stop_reason", stopReason);
        var data = JsonTool.OBJECT_MAPPER.createObjectNode()
                .put("type", "response.completed")
                .put("sequence_number", sequenceNumber.incrementAndGet());
        data.set("response", responseInner);
        return new ServerEvent("response.completed", data.toString(), null, null);
    }

    /** Chat Completions usage event:
     * top-level {@code usage} with prompt_tokens/completion_tokens, empty choices array. */
    private ServerEvent buildChatUsageEvent(String chunkId, String object, String model,
                                            long inputTokens, long outputTokens) {
        var usage = JsonTool.OBJECT_MAPPER.createObjectNode()
                .put("prompt_tokens", inputTokens)
                .put("completion_tokens", outputTokens);
        // Built by hand rather than as a ChatChunkEvent so that usage sits at top level next to an
        // empty choices list.
        var chunk = JsonTool.OBJECT_MAPPER.createObjectNode()
                .put("id", chunkId)
                .put("object", object)
                .put("created", TimeProvider.instantNow().getEpochSecond())
                .put("model", model);
        chunk.set("usage", usage);
        chunk.putArray("choices");
        return new ServerEvent(chunk.toString());
    }

    private ServerEvent buildResponsesUsageEvent(long inputTokens, long outputTokens, AtomicLong sequenceNumber) {
        var usage = JsonTool.OBJECT_MAPPER.createObjectNode()
                .put("input_tokens", inputTokens)
                .put("output_tokens", outputTokens);
        var data = JsonTool.OBJECT_MAPPER.createObjectNode()
                .put("type", "response.usage")
                .put("sequence_number", sequenceNumber.incrementAndGet());
        data.set("usage", usage);
        return new ServerEvent("response.usage", data.toString(), null, null);
    }

    /**
     * Thrown when AWS EventStream reports an exception frame (e.g. throttling, validation).
     * The payload is intentionally redacted from the message to avoid exposing raw AWS data.
     */
    public static class BedrockStreamException extends RuntimeException {
        public BedrockStreamException(String exceptionType, String payload) {
            super("Bedrock stream error [%s]: %s".formatted(exceptionType, payload));
        }
    }
}
