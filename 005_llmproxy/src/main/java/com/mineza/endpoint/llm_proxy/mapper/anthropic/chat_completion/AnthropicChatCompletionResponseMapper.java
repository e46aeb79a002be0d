/*
 * Converts Anthropic message responses into OpenAI-style chat completion JSON, both for a whole
 * response body and for a server-sent event stream. The direct path builds one chat.completion
 * object with a single choice at index 0. The stream path splits upstream bytes into events with
 * ResponseMapper.sseToEvents and maps them one by one through mapSingleEvent, sharing per-stream
 * counters for the tool-call index and prompt tokens. createChunk and createChoice supply the
 * common chunk and choice shells. In the stream path, parse failures and upstream error events
 * become execution warnings and the event is dropped instead of failing the stream.
 */
package com.mineza.endpoint.llm_proxy.mapper.anthropic.chat_completion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.internal.StopReasonMapper;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import io.gravitee.common.sse.ServerEvent;
import io.gravitee.common.utils.TimeProvider;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Flowable;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class AnthropicChatCompletionResponseMapper implements ResponseMapper.DirectMode, ResponseMapper.StreamMode {

    private static final Logger log = NodeLoggerFactory.getLogger(AnthropicChatCompletionResponseMapper.class);

    @Override
    public ResponseMapper.Result mapResponse(HttpExecutionContext ctx, final JsonNode response) {
        ObjectNode openAIResponse = JsonTool.OBJECT_MAPPER.createObjectNode();
        // path() never returns null; a missing id or model yields an empty string here instead of
        // an exception.
        openAIResponse.put("id", response.path("id").asText());
        openAIResponse.put("object", "chat.completion");
        // The created value comes from the gateway clock in epoch seconds, not from the
        // upstream response.
        openAIResponse.put("created", TimeProvider.instantNow().getEpochSecond());
        openAIResponse.put("model", response.path("model").asText());

        ArrayNode choices = JsonTool.OBJECT_MAPPER.createArrayNode();
        ObjectNode choice = JsonTool.OBJECT_MAPPER.createObjectNode();
        choice.put("index", 0);

        ObjectNode message = JsonTool.OBJECT_MAPPER.createObjectNode();
        message.put("role", "assistant");

        // Process content blocks
        JsonNode contentBlocks = response.path("content");
        StringBuilder textContent = new StringBuilder();
        ArrayNode toolCalls = JsonTool.OBJECT_MAPPER.createArrayNode();

        // If content is missing or not an array, the message ends up carrying only its role.
        if (contentBlocks.isArray()) {
            for (JsonNode block : contentBlocks) {
                String type = block.path("type").asText();
                // Block types other than text and tool_use fall through the switch and are
                // skipped.
                switch (type) {
                    case "text":
                        // Text blocks are joined with no separator, so blocks "Hel" and "lo" give
                        // "Hello".
                        textContent.append(block.path("text").asText());
                        break;
                    case "tool_use":
                        ObjectNode toolCall = JsonTool.OBJECT_MAPPER.createObjectNode();
                        toolCall.put("id", block.path("id").asText());
                        toolCall.put("type", "function");
                        ObjectNode function = JsonTool.OBJECT_MAPPER.createObjectNode();
                        function.put("name", block.path("name").asText());
                        // The input object is serialised to a JSON string, so input
                        // {"city":"Paris"} becomes the string "{\"city\":\"Paris\"}".
                        function.put("arguments", block.path("input").toString());
                        toolCall.set("function", function);
                        toolCalls.add(toolCall);
                        break;
                }
            }
        }

        // With no text, the content key is left out entirely rather than set to null or an empty
        // string.
        if (!textContent.isEmpty()) {
            message.put("content", textContent.toString());
        }

        if (!toolCalls.isEmpty()) {
            message.set("tool_calls", toolCalls);
        }

        choice.set("message", message);

        // A missing stop_reason reaches StopReasonMapper as an empty string.
        choice.put("finish_reason", StopReasonMapper.mapStopReason(response.path("stop_reason").asText()));

        choices.add(choice);
        openAIResponse.set("choices", choices);

        // Add usage if present
        JsonNode usage = response.path("usage");
        // Missing token counts read as 0; for input_tokens 12 and output_tokens 30 the usage is
        // 12, 30 and total 42.
        if (!usage.isMissingNode()) {
            ObjectNode usageNode = JsonTool.OBJECT_MAPPER.createObjectNode();
            long promptTokens = usage.path("input_tokens").asLong();
            long completionTokens = usage.path("output_tokens").asLong();
            usageNode.put("prompt_tokens", promptTokens);
            usageNode.put("completion_tokens", completionTokens);
            usageNode.put("total_tokens", promptTokens + completionTokens);
            openAIResponse.set("usage", usageNode);
        }

        return new ResponseMapper.Result.Update(openAIResponse);
    }

    @Override
    public Flowable<ServerEvent> mapResponseStream(Flowable<Buffer> upstream, HttpExecutionContext ctx) {
        // The counters are created per call, so each stream keeps its own state; the atomics serve
        // as mutable holders the lambda can capture.
        AtomicInteger toolCallIndex = new AtomicInteger(0);
        AtomicLong promptTokens = new AtomicLong(0);

        // concatMap handles events one at a time in upstream order, which the tool-call index
        // tracking depends on.
        return ResponseMapper.sseToEvents(upstream).concatMap(sseEvent -> this.mapSingleEvent(sseEvent, ctx, toolCallIndex, promptTokens));
    }

    private Flowable<ServerEvent> mapSingleEvent(
        ServerEvent event,
        HttpExecutionContext ctx,
        AtomicInteger toolCallIndex,
        AtomicLong promptTokens
    ) {
        try {
            JsonNode payload = JsonTool.OBJECT_MAPPER.readTree(event.data());
            String eventType = payload.path("type").asText();

            return switch (eventType) {
                // The opening chunk carries id, model and the assistant role, and the input token
                // count is stored here because message_delta only reports output tokens.
                case "message_start" -> {
                    ObjectNode chunk = createChunk("chat.completion.chunk");
                    JsonNode msg = payload.path("message");
                    chunk.put("id", msg.path("id").asText());
                    chunk.put("model", msg.path("model").asText());
                    ObjectNode delta = JsonTool.OBJECT_MAPPER.createObjectNode();
                    delta.put("role", "assistant");
                    delta.put("content", "");
                    // A null finish reason is written as an explicit JSON null by createChoice.
                    ObjectNode choice = createChoice(0, delta, null);
                    chunk.set("choices", JsonTool.OBJECT_MAPPER.createArrayNode().add(choice));

                    JsonNode msgUsage = msg.path("usage");
                    if (!msgUsage.isMissingNode()) {
                        promptTokens.set(msgUsage.path("input_tokens").asLong());
                    }
                    yield Flowable.just(new ServerEvent(chunk.toString()));
                }

                case "content_block_start" -> {
                    JsonNode contentBlock = payload.path("content_block");
                    String blockType = contentBlock.path("type").asText();

                    // Each tool_use start takes the next index, so the first tool call is 0 and
                    // the second 1; its arguments start empty and are filled by later
                    // input_json_delta events.
                    if ("tool_use".equals(blockType)) {
                        ObjectNode chunk = createChunk("chat.completion.chunk");
                        ObjectNode delta = JsonTool.OBJECT_MAPPER.createObjectNode();
                        ObjectNode fnDelta = JsonTool.OBJECT_MAPPER.createObjectNode();
                        fnDelta.put("index", toolCallIndex.getAndIncrement());
                        fnDelta.put("id", contentBlock.path("id").asText());
                        fnDelta.put("type", "function");
                        ObjectNode fn = JsonTool.OBJECT_MAPPER.createObjectNode();
                        fn.put("name", contentBlock.path("name").asText());
                        fn.put("arguments", "");
                        fnDelta.set("function", fn);
                        delta.set("tool_calls", JsonTool.OBJECT_MAPPER.createArrayNode().add(fnDelta));
                        ObjectNode choice = createChoice(0, delta, null);
                        chunk.set("choices", JsonTool.OBJECT_MAPPER.createArrayNode().add(choice));
                        yield Flowable.just(new ServerEvent(chunk.toString()));
                    }

                    // Text content blocks don't need an initial chunk
                    yield Flowable.empty();
                }

                case "content_block_delta" -> {
                    // JSON-pointer lookups on absent fields yield an empty string, so unknown or
                    // missing delta types fall to the empty result below.
                    String deltaType = payload.at("/delta/type").asText();

                    if ("text_delta".equals(deltaType)) {
                        ObjectNode chunk = createChunk("chat.completion.chunk");
                        ObjectNode delta = JsonTool.OBJECT_MAPPER.createObjectNode();
                        delta.put("content", payload.at("/delta/text").asText());
                        ObjectNode choice = createChoice(0, delta, null);
                        chunk.set("choices", JsonTool.OBJECT_MAPPER.createArrayNode().add(choice));
                        yield Flowable.just(new ServerEvent(chunk.toString()));
                    }

                    if ("input_json_delta".equals(deltaType)) {
                        String partialJson = payload.at("/delta/partial_json").asText("");
                        ObjectNode chunk = createChunk("chat.completion.chunk");
                        ObjectNode delta = JsonTool.OBJECT_MAPPER.createObjectNode();
                        ObjectNode fnDelta = JsonTool.OBJECT_MAPPER.createObjectNode();
                        // Argument fragments go to the most recently started tool call: after two
                        // starts the counter is 2, so fragments use index 1; if no start was seen
                        // the counter is 0 and max clamps -1 to 0.
                        fnDelta.put("index", Math.max(0, toolCallIndex.get() - 1));
                        fnDelta.put("type", "function");
                        ObjectNode fn = JsonTool.OBJECT_MAPPER.createObjectNode();
                        fn.put("arguments", partialJson);
                        fnDelta.set("function", fn);
                        delta.set("tool_calls", JsonTool.OBJECT_MAPPER.createArrayNode().add(fnDelta));
                        ObjectNode choice = createChoice(0, delta, null);
                        chunk.set("choices", JsonTool.OBJECT_MAPPER.createArrayNode().add(choice));
                        yield Flowable.just(new ServerEvent(chunk.toString()));
                    }

                    // Delta types other than text_delta and input_json_delta produce no output.
                    yield Flowable.empty();
                }

                // Emits the closing chunk with the mapped finish reason and an empty delta.
                case "message_delta" -> {
                    ObjectNode chunk = createChunk("chat.completion.chunk");
                    String stopReason = payload.at("/delta/stop_reason").asText();
                    ObjectNode delta = JsonTool.OBJECT_MAPPER.createObjectNode();
                    ObjectNode choice = createChoice(0, delta, StopReasonMapper.mapStopReason(stopReason));
                    chunk.set("choices", JsonTool.OBJECT_MAPPER.createArrayNode().add(choice));

                    // Include usage information if available
                    JsonNode usage = payload.path("usage");
                    if (!usage.isMissingNode()) {
                        // Prompt tokens come from message_start and completion tokens from this
                        // event, e.g. 12 + 30 gives total 42; without an earlier message_start
                        // usage the prompt count stays 0.
                        long pt = promptTokens.get();
                        long ct = usage.path("output_tokens").asLong();
                        ObjectNode usageNode = JsonTool.OBJECT_MAPPER.createObjectNode();
                        usageNode.put("prompt_tokens", pt);
                        usageNode.put("completion_tokens", ct);
                        usageNode.put("total_tokens", pt + ct);
                        chunk.set("usage", usageNode);
                    }

                    yield Flowable.just(new ServerEvent(chunk.toString()));
                }

                // The literal [DONE] payload marks the end of the stream in the OpenAI streaming
                // format.
                case "message_stop" -> Flowable.just(new ServerEvent("[DONE]"));

                // Block ends and keep-alive pings have no counterpart in the output and are
                // dropped.
                case "content_block_stop", "ping" -> Flowable.empty();

                // An upstream error is reported as a warning on the context and the event is
                // dropped; the fallback text is used when no message is present.
                case "error" -> {
                    String errorMsg = payload.at("/error/message").asText("Unknown Anthropic error");
                    ctx.warnWith(new ExecutionWarn("ANTHROPIC_STREAM_ERROR").message(errorMsg));
                    yield Flowable.empty();
                }

                // Unknown event types are ignored
                default -> Flowable.empty();
            };
        } catch (Exception e) {
            // Any failure while parsing or mapping one event drops only that event, so later
            // events still get through.
            ctx.warnWith(new ExecutionWarn("MAPPING_WARNING").message("Unable to parse streaming response from Anthropic").cause(e));
            return Flowable.empty();
        }
    }

    /**
     * Each chunk is stamped with the gateway clock at build time; id and model are set only on the
     * message_start chunk.
     */
    private ObjectNode createChunk(String objectType) {
        ObjectNode chunk = JsonTool.OBJECT_MAPPER.createObjectNode();
        chunk.put("object", objectType);
        chunk.put("created", TimeProvider.instantNow().getEpochSecond());
        return chunk;
    }

    /**
     * finish_reason is always present on the choice, holding JSON null until a final reason is
     * supplied.
     */
    private ObjectNode createChoice(int index, ObjectNode delta, String finishReason) {
        ObjectNode choice = JsonTool.OBJECT_MAPPER.createObjectNode();
        choice.put("index", index);
        choice.set("delta", delta);
        if (finishReason != null) {
            choice.put("finish_reason", finishReason);
        } else {
            choice.putNull("finish_reason");
        }
        return choice;
    }
}
