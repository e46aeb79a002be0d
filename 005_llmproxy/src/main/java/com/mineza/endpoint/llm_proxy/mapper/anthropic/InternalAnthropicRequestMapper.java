/*
 * Turns a provider-neutral list of prompts plus the caller's original payload into an Anthropic
 * messages request body with a fixed target path. System prompts are collected into a top-level
 * system array. The remaining prompts become messages in their original order, with tool calls and
 * tool results written as tool_use and tool_result blocks. Sampling settings, stop sequences,
 * tools, tool choice and streaming are copied from the payload through helper lookups, and the
 * body is returned as an update carrying its own headers.
 */
package com.mineza.endpoint.llm_proxy.mapper.anthropic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.internal.ToolChoiceMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.internal.ToolMapper;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

public class InternalAnthropicRequestMapper {

    private static final String TARGET_PATH = "/v1/messages";
    private static final long DEFAULT_MAX_TOKENS = 4096L;

    /**
     * The prompts collection is streamed twice: once for system content and once for the messages.
     * It must therefore be re-iterable and keep a stable order.
     */
    public static RequestMapper.Result buildRequest(HttpExecutionContext ctx, JsonNode payload, Collection<ParameterHelper.Prompt> prompts, Supplier<Long> maxTokensSupplier) {
        ObjectNode body = JsonTool.OBJECT_MAPPER.createObjectNode();

        // A target model taken from the context takes precedence over the model named in the
        // payload. The payload model is used only when the context yields null.
        String model = ParameterHelper.targetModel(ctx);
        if (model != null) {
            body.put("model", model);
        } else {
            body.put("model", payload.path("model").asText());
        }

        ArrayNode systemArray = JsonTool.OBJECT_MAPPER.createArrayNode();
        // Only text prompts with the system role reach the system array. A system prompt of any
        // other kind is silently dropped.
        prompts.stream().filter(p -> p.role() == ParameterHelper.Prompt.Role.SYSTEM).forEach(p -> {
            if (p instanceof ParameterHelper.Prompt.Text(ParameterHelper.Prompt.Role ignored, String content)) {
                ObjectNode item = JsonTool.OBJECT_MAPPER.createObjectNode();
                item.put("type", "text");
                item.put("text", content);
                systemArray.add(item);
            }
        });
        // When no text system prompt exists, the system field is omitted rather than sent as an
        // empty array.
        if (!systemArray.isEmpty()) {
            body.set("system", systemArray);
        }

        ArrayNode messages = JsonTool.OBJECT_MAPPER.createArrayNode();
        // Each non-system prompt becomes its own message, in input order. Consecutive prompts with
        // the same role are not merged.
        prompts.stream().filter(p -> p.role() != ParameterHelper.Prompt.Role.SYSTEM).forEach(p -> {
            switch (p) {
                case ParameterHelper.Prompt.Text(ParameterHelper.Prompt.Role role, String content) -> {
                    ObjectNode msg = JsonTool.OBJECT_MAPPER.createObjectNode();
                    msg.put("role", mapRole(role));
                    ArrayNode contentArray = JsonTool.OBJECT_MAPPER.createArrayNode();
                    ObjectNode textBlock = JsonTool.OBJECT_MAPPER.createObjectNode();
                    textBlock.put("type", "text");
                    textBlock.put("text", content);
                    contentArray.add(textBlock);
                    msg.set("content", contentArray);
                    messages.add(msg);
                }
                // The type component is bound but not written into the tool_use block.
                case ParameterHelper.Prompt.FunctionCall(String functionName, String callId, String argument, String type) -> {
                    ObjectNode msg = JsonTool.OBJECT_MAPPER.createObjectNode();
                    msg.put("role", "assistant");
                    ArrayNode contentArray = JsonTool.OBJECT_MAPPER.createArrayNode();
                    ObjectNode toolUse = JsonTool.OBJECT_MAPPER.createObjectNode();
                    toolUse.put("type", "tool_use");
                    toolUse.put("id", callId);
                    toolUse.put("name", functionName);
                    // Arguments that parse as JSON are sent as a structured input object. For
                    // example, the text {"city":"Paris"} becomes an object. If parsing fails, the
                    // raw argument text is stored as a plain string instead.
                    try {
                        toolUse.set("input", JsonTool.OBJECT_MAPPER.readTree(argument));
                    } catch (JsonProcessingException e) {
                        toolUse.put("input", argument);
                    }
                    contentArray.add(toolUse);
                    msg.set("content", contentArray);
                    messages.add(msg);
                }
                // A function result is sent back as a user message holding one tool_result block.
                // The call id links that block to the earlier tool_use.
                case ParameterHelper.Prompt.FunctionResponse(String content, String callId) -> {
                    ObjectNode msg = JsonTool.OBJECT_MAPPER.createObjectNode();
                    msg.put("role", "user");
                    ArrayNode contentArray = JsonTool.OBJECT_MAPPER.createArrayNode();
                    ObjectNode toolResult = JsonTool.OBJECT_MAPPER.createObjectNode();
                    toolResult.put("type", "tool_result");
                    toolResult.put("tool_use_id", callId);
                    ArrayNode resultContent = JsonTool.OBJECT_MAPPER.createArrayNode();
                    ObjectNode textBlock = JsonTool.OBJECT_MAPPER.createObjectNode();
                    textBlock.put("type", "text");
                    textBlock.put("text", content);
                    resultContent.add(textBlock);
                    toolResult.set("content", resultContent);
                    contentArray.add(toolResult);
                    msg.set("content", contentArray);
                    messages.add(msg);
                }
                // Prompt kinds not matched above produce no message.
                default -> {}
            }
        });
        body.set("messages", messages);

        // A null from the supplier falls back to the default. For example, null gives 4096, while
        // 1000 gives 1000.
        body.put("max_tokens", Optional.ofNullable(maxTokensSupplier.get()).orElse(DEFAULT_MAX_TOKENS));

        // Temperature and top_p are written only when the helpers return non-null values, so
        // absent settings stay absent.
        Optional.ofNullable(ParameterHelper.temperature(payload)).ifPresent(v -> body.put("temperature", v));
        Optional.ofNullable(ParameterHelper.topP(payload)).ifPresent(v -> body.put("top_p", v));

        // The stop collection is used without a null check. stop_sequences is added only when it
        // holds at least one entry.
        Collection<String> stopSequences = ParameterHelper.stop(payload);
        if (!stopSequences.isEmpty()) {
            ArrayNode stopArray = JsonTool.OBJECT_MAPPER.createArrayNode();
            stopSequences.forEach(stopArray::add);
            body.set("stop_sequences", stopArray);
        }

        // Tools are set only if the payload has them and the mapping yields a non-empty array.
        JsonNode tools = ParameterHelper.tools(payload);
        if (tools != null) {
            ArrayNode anthropicTools = ToolMapper.mapTools(tools);
            if (!anthropicTools.isEmpty()) {
                body.set("tools", anthropicTools);
            }
        }

        // Tool choice is handled after tools on purpose, so that a RemoveTools result can delete
        // the tools set just above.
        JsonNode toolChoice = payload.path("tool_choice");
        if (!toolChoice.isMissingNode()) {
            switch (ToolChoiceMapper.mapToolChoice(toolChoice)) {
                case ToolChoiceMapper.Result.Set(ObjectNode node) -> body.set("tool_choice", node);
                case ToolChoiceMapper.Result.RemoveTools removeTools -> body.remove("tools");
                case ToolChoiceMapper.Result.Ignore ignore -> {
                    // leave tool_choice absent
                }
            }
        }

        // Streaming is enabled only for a JSON boolean true. A string such as "true" leaves stream
        // unset.
        if (isStream(payload)) {
            body.put("stream", true);
        }

        // This header is set here. A wrapping mapper that sets the same name later overwrites it.
        var headers = HttpHeaders.create();
        headers.set("anthropic-version", "2023-06-01");

        return new RequestMapper.Result.Update(TARGET_PATH, body, headers);
    }

    /**
     * Both USER and TOOL map to user. Every role other than AGENT ends up as user.
     */
    private static String mapRole(ParameterHelper.Prompt.Role role) {
        return switch (role) {
            case USER -> "user";
            case AGENT -> "assistant";
            case TOOL -> "user"; // tool results come as user messages in Anthropic
            default -> "user";
        };
    }

    /**
     * Using path avoids null: a missing stream field yields a missing node, which is not a
     * boolean, so the method returns false.
     */
    private static boolean isStream(JsonNode payload) {
        JsonNode stream = payload.path("stream");
        return stream.isBoolean() && stream.asBoolean();
    }
}
