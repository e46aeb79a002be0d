/*
 * Turns Gemini replies into responses-style JSON, either as one body or as a stream of server-sent
 * events. Both modes share mapToOpenAI, which builds the response object and collects warnings
 * instead of failing on them. In stream mode, each call to mapResponseStream gets its own
 * StreamingState. That state numbers every emitted event and joins the text fragments, so that the
 * chunk marking every candidate finished can close the stream with the full text.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini.responses;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.mapper.MappingException;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.InternalReplyParserHelper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.internal.CandidateMapper;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;
import com.mineza.endpoint.llm_proxy.utils.Pair;

import io.gravitee.common.sse.ServerEvent;
import io.gravitee.common.utils.TimeProvider;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import lombok.NoArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

@NoArgsConstructor
public class GeminiResponseResponseMapper implements ResponseMapper.DirectMode, ResponseMapper.StreamMode {

    private static final Logger log = NodeLoggerFactory.getLogger(GeminiResponseResponseMapper.class);

    /**
     * Missing usage counts come out as 0, because asLong on an absent node returns 0. Candidate
     * warnings are joined into one execution warning rather than stopping the response.
     */
    @Override
    public ResponseMapper.Result mapResponse(HttpExecutionContext ctx, final JsonNode payload) {
        var mapped = mapToOpenAI(payload, null);

        if (!mapped.second().isEmpty()) {
            ctx.warnWith(new ExecutionWarn("MAPPING_WARNING").message(String.join("\n", mapped.second())));
        }

        var objectNode = (ObjectNode) mapped.first().set(
            "usage",
            JsonTool.OBJECT_MAPPER.createObjectNode()
                .put("input_tokens", payload.at("/usageMetadata/promptTokenCount").asLong())
                .put("output_tokens", payload.at("/usageMetadata/candidatesTokenCount").asLong())
        );

        return new ResponseMapper.Result.Update(objectNode);
    }

    /**
     * Each candidate becomes one assistant message with a single content element. A non-null
     * overrideText replaces the text of text candidates, so the stream can report the joined text
     * instead of only the last chunk's fragment. If "candidates" is missing or not an array, the
     * result has no "output" field.
     */
    private static @NonNull Pair<ObjectNode, Collection<String>> mapToOpenAI(JsonNode payload, @Nullable String overrideText) {
        ObjectNode objectNode = JsonTool.OBJECT_MAPPER.createObjectNode();

        objectNode.put("id", payload.at("/responseId").asText());
        objectNode.put("object", "response");
        // The status is set to completed whatever finish reason Gemini reported.
        objectNode.put("status", "completed");
        // Epoch seconds from the gateway clock, not a time reported by Gemini.
        objectNode.put("created_at", TimeProvider.instantNow().getEpochSecond());
        objectNode.put("model", payload.at("/modelVersion").asText());

        final JsonNode candidates = payload.at("/candidates");
        final ArrayList<String> warns = new ArrayList<>();
        if (candidates.isArray()) {
            ArrayNode choices = JsonTool.OBJECT_MAPPER.createArrayNode();

            for (JsonNode candidate : candidates) {
                final var candidatePart = CandidateMapper.getCandidatePart(candidate);
                if (candidatePart.warning() != null) {
                    warns.add(candidatePart.warning());
                }

                // Text candidates become output_text, and tool calls build their own node. Any
                // other kind throws, and in stream mode that exception is caught in mapSseEvent
                // and turned into a warning.
                ObjectNode msg = switch (candidatePart) {
                    case CandidateMapper.Candidate.Text(String text, String _, @Nullable String _) -> JsonTool.OBJECT_MAPPER
                        .createObjectNode()
                        .put("type", "output_text")
                        .put("text", Objects.requireNonNullElse(overrideText, text));
                    case CandidateMapper.Candidate.ToolCall tc -> tc.messageNodeResponse();
                    default -> throw new MappingException.ResponseMappingException("Unable to serialize candidates", "candidates");
                };
                ArrayNode content = JsonTool.OBJECT_MAPPER.createArrayNode().add(msg);
                ObjectNode choice = JsonTool.OBJECT_MAPPER
                    .createObjectNode()
                    .put("type", "message")
                    .put("role", "assistant")
                    .put("status", "completed")
                    .set("content", content);
                choices.add(choice);
            }
            objectNode.set("output", choices);
        }
        return new Pair<>(objectNode, warns);
    }

    /**
     * A new state per call keeps sequence numbers and text separate between streams. concatMap
     * handles one event at a time and in order, which the state's counter and buffer depend on.
     */
    @Override
    public Flowable<ServerEvent> mapResponseStream(final Flowable<Buffer> upstream, HttpExecutionContext ctx) {
        var state = new StreamingState();
        return ResponseMapper.sseToEvents(upstream).concatMap(streamEvent -> state.mapSseEvent(streamEvent, ctx));
    }

    /**
     * Holds the per-stream counter and text buffer that mapSseEvent and its builders update in
     * upstream event order.
     */
    private class StreamingState {

        /**
         * Starts at 0 and is read with incrementAndGet, so the first event gets 1. For example,
         * one plain chunk followed by a final chunk gives delta 1, delta 2, content done 3, output
         * done 4 and completed 5.
         */
        private final AtomicLong sequenceNumber = new AtomicLong();
        private final StringBuilder accumulatedText = new StringBuilder();

        /**
         * Emits one text delta per upstream chunk. On the chunk where all candidates are finished,
         * it also emits content done, output item done and response completed, in that order.
         */
        Flowable<ServerEvent> mapSseEvent(ServerEvent streamEvent, HttpExecutionContext ctx) {
            try {
                JsonNode payload = JsonTool.OBJECT_MAPPER.readTree(streamEvent.data());

                String responseId = payload.at("/responseId").asText();

                // Only the first candidate's first text part is streamed, which is why output and
                // content indexes are fixed at 0.
                var textPart = InternalReplyParserHelper.getFirstTextPart(payload.at("/candidates/0"));

                // A chunk without text adds nothing to the buffer, but a delta is still sent, with
                // "delta" set to JSON null.
                if (textPart.text() != null) {
                    accumulatedText.append(textPart.text());
                }

                var objectNode = mapToOpenAIStreamDelta(responseId, textPart.text());
                ServerEvent delta = new ServerEvent("response.output_text.delta", objectNode.toString(), null, null);

                if (InternalReplyParserHelper.allCandidatesAreFinished(payload)) {
                    final String fullText = accumulatedText.toString();

                    final var contentDoneData = mapToOpenAIStreamContentDone(responseId, fullText);
                    final ServerEvent contentDone = new ServerEvent(
                        "response.content_part.done",
                        contentDoneData.toString(),
                        null,
                        null
                    );

                    final var doneData = mapToOpenAIStreamOutputDone(responseId, fullText);
                    final ServerEvent done = new ServerEvent("response.output_item.done", doneData.toString(), null, null);

                    // The joined text replaces the final chunk's own text, so the completed
                    // response holds the whole answer.
                    final var mapped = mapToOpenAI(payload, fullText);

                    if (!mapped.second().isEmpty()) {
                        ctx.warnWith(new ExecutionWarn("MAPPING_WARNING").message(String.join("\n", mapped.second())));
                    }

                    var completed = mapped.first();

                    // Usage comes from the final chunk's usageMetadata only.
                    var usage = JsonTool.OBJECT_MAPPER.createObjectNode()
                        .put("input_tokens", payload.at("/usageMetadata/promptTokenCount").asLong())
                        .put("output_tokens", payload.at("/usageMetadata/candidatesTokenCount").asLong());

                    completed.set("usage", usage);

                    // The completed event takes the counter after the three events built above, so
                    // it always carries the highest number in the stream.
                    var completedData = (ObjectNode) JsonTool.OBJECT_MAPPER
                        .createObjectNode()
                        .put("type", "response.completed")
                        .put("sequence_number", sequenceNumber.incrementAndGet())
                        .set("response", completed);

                    ServerEvent completedEvent = new ServerEvent("response.completed", completedData.toString(), null, null);

                    return Flowable.just(delta, contentDone, done, completedEvent);
                } else {
                    // The text-part warning is reported only on chunks that are not final; on the
                    // final chunk, warnings come from mapToOpenAI's candidates instead.
                    if (textPart.warning() != null) {
                        ctx.warnWith(new ExecutionWarn("MAPPING_WARNING").message(textPart.warning()));
                    }
                    return Flowable.just(delta);
                }
            } catch (Exception e) {
                ctx.warnWith(new ExecutionWarn("MAPPING_WARNING").message("Unable to parse response from Gemini").cause(e));
                return Flowable.empty();
            }
        }

        /**
         * Each builder uses up one sequence number, so the order of the calls in mapSseEvent sets
         * the numbering. The response id is used as item_id.
         */
        private @NonNull ObjectNode mapToOpenAIStreamDelta(final String responseId, final String text) {
            return JsonTool.OBJECT_MAPPER.createObjectNode()
                .put("item_id", responseId)
                .put("type", "response.output_text.delta")
                .put("sequence_number", sequenceNumber.incrementAndGet())
                .put("output_index", 0)
                .put("content_index", 0)
                .put("delta", text);
        }

        private @NonNull ObjectNode mapToOpenAIStreamContentDone(final String responseId, final String text) {
            return JsonTool.OBJECT_MAPPER.createObjectNode()
                .put("item_id", responseId)
                .put("type", "response.content_part.done")
                .put("sequence_number", sequenceNumber.incrementAndGet())
                .put("output_index", 0)
                .put("content_index", 0)
                .set("part", JsonTool.OBJECT_MAPPER.createObjectNode().put("type", "output_text").put("text", text));
        }

        /**
         * The item repeats the full text as a single completed assistant message, the same shape
         * mapToOpenAI gives one text candidate.
         */
        private @NonNull ObjectNode mapToOpenAIStreamOutputDone(final String responseId, final String text) {
            return JsonTool.OBJECT_MAPPER.createObjectNode()
                .put("item_id", responseId)
                .put("type", "response.output_item.done")
                .put("sequence_number", sequenceNumber.incrementAndGet())
                .put("output_index", 0)
                .set(
                    "item",
                    JsonTool.OBJECT_MAPPER.createObjectNode()
                        .put("id", responseId)
                        .put("type", "message")
                        .put("status", "completed")
                        .put("role", "assistant")
                        .set(
                            "content",
                            JsonTool.OBJECT_MAPPER.createArrayNode()
                                .add(JsonTool.OBJECT_MAPPER.createObjectNode().put("type", "output_text").put("text", text))
                        )
                );
        }
    }
}
