/*
 * Turns upstream message replies (content blocks, usage and stop reasons) into Responses-style
 * JSON, both for a single complete reply and for an SSE stream. Direct mode builds one response
 * object: text blocks become message items, tool_use blocks become function_call items, and the
 * two token counts are summed. Stream mode parses each SSE event, dispatches on its "type" and
 * emits zero or one translated event per input, in order. A per-stream AtomicLong carries the
 * input token count from message_start to the later message_delta. Upstream error events and
 * unparsable events become execution warnings and are dropped, and the stream continues.
 */
package com.mineza.endpoint.llm_proxy.mapper.anthropic.responses;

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

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class AnthropicResponseResponseMapper implements ResponseMapper.DirectMode, ResponseMapper.StreamMode {

    private static final Logger log = NodeLoggerFactory.getLogger(AnthropicResponseResponseMapper.class);

    @Override
    public ResponseMapper.Result mapResponse(HttpExecutionContext ctx, JsonNode payload) {
        // status is always "completed" whatever the stop reason. created_at is epoch seconds
        // from the gateway clock, not from the upstream reply.
        ObjectNode result = JsonTool.OBJECT_MAPPER.createObjectNode();
        // A missing id or model becomes "" because asText on a missing node returns an empty
        // string.
        result.put("id", payload.path("id").asText());
        result.put("object", "response");
        result.put("created_at", TimeProvider.instantNow().getEpochSecond());
        result.put("model", payload.path("model").asText());
        result.put("status", "completed");

        ArrayNode output = JsonTool.OBJECT_MAPPER.createArrayNode();
        JsonNode contentBlocks = payload.path("content");

        if (contentBlocks.isArray()) {
            for (JsonNode block : contentBlocks) {
                String type = block.path("type").asText();
                // Each text block becomes its own message item with a single output_text part, so
                // two text blocks produce two message items.
                switch (type) {
                    case "text" -> {
                        ObjectNode outputItem = JsonTool.OBJECT_MAPPER.createObjectNode();
                        outputItem.put("type", "message");
                        outputItem.put("role", "assistant");

                        ArrayNode content = JsonTool.OBJECT_MAPPER.createArrayNode();
                        ObjectNode textItem = JsonTool.OBJECT_MAPPER.createObjectNode();
                        textItem.put("type", "output_text");
                        textItem.put("text", block.path("text").asText());
                        content.add(textItem);

                        outputItem.set("content", content);
                        output.add(outputItem);
                    }
                    case "tool_use" -> {
                        ObjectNode outputItem = JsonTool.OBJECT_MAPPER.createObjectNode();
                        outputItem.put("type", "function_call");
                        outputItem.put("id", block.path("id").asText());
                        // id and call_id both take the block id, so a later tool result can be
                        // matched by either.
                        outputItem.put("call_id", block.path("id").asText());
                        outputItem.put("name", block.path("name").asText());
                        // The input object is serialized as a JSON string, so {"city":"Paris"}
                        // becomes the string "{\"city\":\"Paris\"}".
                        outputItem.put("arguments", block.path("input").toString());
                        output.add(outputItem);
                    }
                    default -> {
                        // Other block types are ignored
                    }
                }
            }
        }
        result.set("output", output);

        JsonNode usage = payload.path("usage");
        // Missing token fields count as 0 through asLong. For example, input 12 and output 30 give
        // total_tokens 42.
        if (!usage.isMissingNode()) {
            ObjectNode usageNode = JsonTool.OBJECT_MAPPER.createObjectNode();
            usageNode.put("input_tokens", usage.path("input_tokens").asLong());
            usageNode.put("output_tokens", usage.path("output_tokens").asLong());
            usageNode.put("total_tokens", usage.path("input_tokens").asLong() + usage.path("output_tokens").asLong());
            result.set("usage", usageNode);
        }

        return new ResponseMapper.Result.Update(result);
    }

    @Override
    public Flowable<ServerEvent> mapResponseStream(Flowable<Buffer> buffers, HttpExecutionContext ctx) {
        // A fresh counter per call keeps token counts separate between streams. It starts at 0, so
        // if message_start carries no usage, message_delta reports input_tokens 0.
        AtomicLong promptTokens = new AtomicLong(0);

        // concatMap handles events one at a time and in arrival order. message_delta depends on
        // this order, because it reads the counter that message_start wrote.
        return ResponseMapper.sseToEvents(buffers).concatMap(event -> mapSingleEvent(event, ctx, promptTokens));
    }

    private Flowable<ServerEvent> mapSingleEvent(ServerEvent event, HttpExecutionContext ctx, AtomicLong promptTokens) {
        try {
            // Each event's data must be a JSON document; anything else throws and is handled by
            // the catch below.
            JsonNode payload = JsonTool.OBJECT_MAPPER.readTree(event.data());
            String eventType = payload.path("type").asText();

            return switch (eventType) {
                case "message_start" -> {
                    ObjectNode chunk = JsonTool.OBJECT_MAPPER.createObjectNode();
                    JsonNode msg = payload.path("message");
                    chunk.put("id", msg.path("id").asText());
                    chunk.put("object", "response");
                    chunk.put("type", "response.created");
                    chunk.put("model", msg.path("model").asText());
                    chunk.put("status", "in_progress");

                    // message_delta reports only output tokens in its usage, so the input count is
                    // captured here for reuse.
                    JsonNode msgUsage = msg.path("usage");
                    if (!msgUsage.isMissingNode()) {
                        // Prompt tokens are kept for the final usage in message_delta
                        promptTokens.set(msgUsage.path("input_tokens").asLong());
                        ObjectNode usageNode = JsonTool.OBJECT_MAPPER.createObjectNode();
                        usageNode.put("input_tokens", promptTokens.get());
                        chunk.set("usage", usageNode);
                    }
                    yield Flowable.just(new ServerEvent(chunk.toString()));
                }
                case "content_block_delta" -> {
                    // Text deltas and tool-argument deltas are translated, and any other delta
                    // type yields no event.
                    String deltaType = payload.at("/delta/type").asText();
                    if ("text_delta".equals(deltaType)) {
                        ObjectNode chunk = JsonTool.OBJECT_MAPPER.createObjectNode();
                        chunk.put("type", "response.output_text.delta");
                        chunk.put("delta", payload.at("/delta/text").asText());
                        yield Flowable.just(new ServerEvent(chunk.toString()));
                    } else if ("input_json_delta".equals(deltaType)) {
                        ObjectNode chunk = JsonTool.OBJECT_MAPPER.createObjectNode();
                        chunk.put("type", "response.function_call_arguments.delta");
                        // A missing partial_json is sent as an empty delta rather than failing.
                        chunk.put("delta", payload.at("/delta/partial_json").asText(""));
                        yield Flowable.just(new ServerEvent(chunk.toString()));
                    }
                    yield Flowable.empty();
                }
                // This becomes the completion event, and its status is always "completed". For
                // example, a stop_reason of "max_tokens" is sent as "length".
                case "message_delta" -> {
                    ObjectNode chunk = JsonTool.OBJECT_MAPPER.createObjectNode();
                    chunk.put("type", "response.completed");
                    
                    String stopReason = payload.at("/delta/stop_reason").asText();
                    chunk.put("status", "completed");
                    // A missing stop_reason reads as "", which the mapper returns unchanged.
                    chunk.put("stop_reason", StopReasonMapper.mapStopReason(stopReason));

                    JsonNode usage = payload.path("usage");
                    if (!usage.isMissingNode()) {
                        // For example, 12 input tokens stored from message_start plus 30 output
                        // tokens here give total_tokens 42.
                        long pt = promptTokens.get();
                        long ct = usage.path("output_tokens").asLong();
                        ObjectNode usageNode = JsonTool.OBJECT_MAPPER.createObjectNode();
                        usageNode.put("input_tokens", pt);
                        usageNode.put("output_tokens", ct);
                        usageNode.put("total_tokens", pt + ct);
                        chunk.set("usage", usageNode);
                    }
                    yield Flowable.just(new ServerEvent(chunk.toString()));
                }
                // The terminating event carries the literal data [DONE], not JSON.
                case "message_stop" -> Flowable.just(new ServerEvent("[DONE]"));
                // Only tool_use block starts emit an output_item.added event, with empty arguments
                // that later argument deltas fill in. Text blocks emit nothing here because their
                // text arrives through content_block_delta.
                case "content_block_start" -> {
                    JsonNode contentBlock = payload.path("content_block");
                    String blockType = contentBlock.path("type").asText();
                    if ("tool_use".equals(blockType)) {
                        ObjectNode chunk = JsonTool.OBJECT_MAPPER.createObjectNode();
                        chunk.put("type", "response.output_item.added");
                        ObjectNode item = JsonTool.OBJECT_MAPPER.createObjectNode();
                        item.put("type", "function_call");
                        item.put("id", contentBlock.path("id").asText());
                        item.put("call_id", contentBlock.path("id").asText());
                        item.put("name", contentBlock.path("name").asText());
                        item.put("arguments", "");
                        chunk.set("item", item);
                        yield Flowable.just(new ServerEvent(chunk.toString()));
                    }
                    yield Flowable.empty();
                }
                case "content_block_stop", "ping" -> Flowable.empty();
                // If /error/message is absent, "Unknown Anthropic error" is used. A warning is
                // recorded, no event is emitted and the stream keeps running.
                case "error" -> {
                    String errorMsg = payload.at("/error/message").asText("Unknown Anthropic error");
                    ctx.warnWith(new ExecutionWarn("ANTHROPIC_STREAM_ERROR").message(errorMsg));
                    yield Flowable.empty();
                }
                // Event types not listed above are dropped silently.
                default -> Flowable.empty();
            };
        } catch (Exception e) {
            ctx.warnWith(new ExecutionWarn("MAPPING_WARNING").message("Unable to parse streaming response from Anthropic").cause(e));
            return Flowable.empty();
        }
    }
}
