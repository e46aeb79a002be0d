package com.mineza.endpoint.llm_proxy.mapper.gemini.chat_completion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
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

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Converts Gemini replies, whole or streamed, into OpenAI chat completion shapes.
 */
public class GeminiChatCompletionResponseMapper implements ResponseMapper.DirectMode, ResponseMapper.StreamMode {

    private static final Logger log = NodeLoggerFactory.getLogger(GeminiChatCompletionResponseMapper.class);

    /**
     * Transform a gemini reply into an Open-AI payload.
     * @param payload the incoming gemini payload
     * @return the converted payload which is aligned with the Open-AI contract (for a chat completion)
     */
    @Override
    public ResponseMapper.Result mapResponse(HttpExecutionContext ctx, JsonNode payload) {
        var response = mapToOpenAI(payload, "chat.completion", null);
        ObjectNode openAIPayload = response.first();

        // Send back a warning if we have any
        if (!response.second().isEmpty()) {
            // Candidate warnings do not fail the request. They are reported as one warning, with
            // one line per issue.
            ctx.warnWith(new ExecutionWarn("MAPPING_WARNING").message(String.join("\n", response.second())));
        }

        ObjectNode usage = JsonTool.OBJECT_MAPPER.createObjectNode();
        // A missing usageMetadata field reads as 0 through asLong, so usage is always present.
        usage.put("prompt_tokens", payload.at("/usageMetadata/promptTokenCount").asLong());
        usage.put("completion_tokens", payload.at("/usageMetadata/candidatesTokenCount").asLong());
        openAIPayload.set("usage", usage);

        return new ResponseMapper.Result.Update(openAIPayload);
    }

    @Override
    public Flowable<ServerEvent> mapResponseStream(final Flowable<Buffer> body, HttpExecutionContext ctx) {
        // Each Gemini SSE frame maps to zero, one or two OpenAI events, hence flatMap.
        return Flowable.defer(() -> {
            // One tool-call count per subscription, so calls sent in separate frames keep apart.
            AtomicInteger toolCallIndex = new AtomicInteger(0);
            return ResponseMapper.sseToEvents(body).flatMap(event -> mapSseEvent(event, ctx, toolCallIndex));
        });
    }

    private Flowable<ServerEvent> mapSseEvent(final ServerEvent sseEvent, HttpExecutionContext ctx, AtomicInteger toolCallIndex) {
        try {
            final JsonNode payload = JsonTool.OBJECT_MAPPER.readTree(sseEvent.data());

            var response = mapToOpenAI(payload, "chat.completion.chunk", toolCallIndex);

            // send back a warning if have any issues in the response
            if (!response.second().isEmpty()) {
                ctx.warnWith(new ExecutionWarn("MAPPING_WARNING").message(String.join("\n", response.second())));
            }

            ObjectNode openAIPayload = response.first();

            // The usage and the terminating event are only emitted once all candidates are finished.
            if (InternalReplyParserHelper.allCandidatesAreFinished(payload)) {
                // Only the last chunk carries usage. Earlier chunks have none.
                ObjectNode usage = JsonTool.OBJECT_MAPPER.createObjectNode();
                usage.put("prompt_tokens", payload.at("/usageMetadata/promptTokenCount").asLong());
                usage.put("completion_tokens", payload.at("/usageMetadata/candidatesTokenCount").asLong());
                openAIPayload.set("usage", usage);

                // The terminating event always comes right after the chunk that holds usage.
                return Flowable.just(new ServerEvent(openAIPayload.toString()), new ServerEvent("[DONE]"));
            } else {
                return Flowable.just(new ServerEvent(openAIPayload.toString()));
            }
        } catch (Exception e) {
            // A frame that cannot be parsed is dropped with a warning, so the rest of the stream
            // goes on.
            ctx.warnWith(new ExecutionWarn("MAPPING_WARNING").message("Unable to parse response from Gemini").cause(e));
            return Flowable.empty(); // ignore the unparsable frame
        }
    }

    /**
     * Builds the fields both modes share. objectType decides whether each choice gets message or
     * delta; toolCallIndex, the stream's tool-call count, is null for a whole reply.
     */
    private @NonNull Pair<ObjectNode, Collection<String>> mapToOpenAI(JsonNode payload, String objectType, @Nullable AtomicInteger toolCallIndex) {
        ObjectNode openAIPayload;
        openAIPayload = JsonTool.OBJECT_MAPPER.createObjectNode();

        // A missing responseId or modelVersion becomes an empty string rather than failing.
        openAIPayload.put("id", payload.at("/responseId").asText());
        openAIPayload.put("object", objectType);
        openAIPayload.put("created", TimeProvider.instantNow().getEpochSecond()); // the current time is used as creation date
        openAIPayload.put("model", payload.at("/modelVersion").asText());

        CandidateMapper.CandidateResult mappedCandidates = CandidateMapper.mapAllCandidates(payload.at("/candidates"), objectType, toolCallIndex);
        openAIPayload.set("choices", mappedCandidates.choices());
        return new Pair<>(openAIPayload, mappedCandidates.warnings());
    }
}
