/*
 * Turns provider-neutral prompts and sampling settings into a Bedrock request body. The body holds
 * user/assistant messages and a system list. It also gets inferenceConfig and toolConfig objects,
 * each added only when it holds at least one field. mapQuery drives the work. toolCall and
 * toolResult convert function calls and their results into content blocks, and tool definitions
 * and tool choice are handed to ToolMapper and ToolChoiceMapper. No state is kept between calls.
 */
package com.mineza.endpoint.llm_proxy.mapper.bedrock;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.mapper.MappingException;
import com.mineza.endpoint.llm_proxy.mapper.MessageTurns;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper.Prompt;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.internal.ToolChoiceMapper;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.internal.ToolMapper;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class InternalGenerateQueryMapper {

    /**
     * A null nullable field leaves its setting out of the request. An empty stop collection is
     * treated the same way.
     */
    public record Input(@NonNull Collection<Prompt> prompts,
                        @NonNull Collection<String> systemPrompts,
                        @Nullable Long maxTokens,
                        @NonNull Collection<String> stop,
                        @Nullable Double topP,
                        @Nullable Double temperature,
                        @Nullable String toolChoice,
                        @Nullable JsonNode tools) {}

    public @NonNull JsonNode mapQuery(Input input) {
        var systemPrompts = input.systemPrompts().stream().map(Query.Content.Text::new).toList();
        // One message per turn (see MessageTurns), holding one content block per prompt: parallel
        // tool calls share one assistant message and their results one user message. Tool results
        // are sent as user messages carrying toolResult blocks. System prompts are dropped here
        // because system text goes only through systemPrompts. Bedrock needs the roles to
        // alternate, so a turn of the previous message's role, such as user text after tool
        // results, joins that message.
        var messages = MessageTurns.group(input.prompts()).stream().map(turn -> new Query.Message(
                turn.role() == Prompt.Role.AGENT ? "assistant" : "user",
                turn.prompts().stream().map(prompt -> switch (prompt) {
                    // A text prompt's own role is ignored here; the message role comes from its
                    // turn.
                    case Prompt.Text(var _, var content) -> (Query.Content) Query.Content.text(content);
                    // A function response becomes a toolResult block tied to its call through
                    // callRef.
                    case Prompt.FunctionResponse(var content, var callRef) -> toolResult(content, callRef);
                    // The call's arguments arrive as a JSON string and are parsed into a JSON
                    // value before being sent.
                    case Prompt.FunctionCall(var functionName, var callId, var argument, var _) -> toolCall(functionName, argument, callId);
                }).toList())).collect(ArrayList<Query.Message>::new, (joined, message) -> {
                    // Example: turns of assistant, user (tool results) and user (text) become two
                    // messages. The second message holds the toolResult blocks followed by the
                    // text block, keeping their order.
                    if (!joined.isEmpty() && joined.getLast().role().equals(message.role())) {
                        message = new Query.Message(message.role(), Stream.concat(joined.removeLast().content().stream(), message.content().stream()).toList());
                    }
                    joined.add(message);
                }, ArrayList::addAll);
        var query = new Query(messages, systemPrompts);
        // The two optional sections are attached afterwards, so a request with no settings has
        // neither key.
        var jsonNode = JsonTool.OBJECT_MAPPER.valueToTree(query);
        var inferenceConfig = inferenceConfig(input);
        if (inferenceConfig != null) {
            // set returns the object node itself, so jsonNode stays the same body with the key
            // added.
            jsonNode = JsonTool.asObjectNode(jsonNode).set("inferenceConfig", inferenceConfig);
        }
        var toolConfig = toolConfig(input);
        if (toolConfig != null) {
            jsonNode = JsonTool.asObjectNode(jsonNode).set("toolConfig", toolConfig);
        }
        return jsonNode;
    }

    private static Query.Content.ToolUse toolCall(String functionName, String argument, String callId) {
        try {
            var args = JsonTool.OBJECT_MAPPER.readTree(argument);
            return Query.Content.toolUse(args, functionName, callId);
        } catch (JsonProcessingException e) {
            // A malformed argument string aborts the whole mapping. The error names the function
            // whose arguments failed to parse.
            throw new MappingException.RequestMappingException(e.getMessage(), "args of %s call function".formatted(functionName), e);
        }
    }

    private static Query.Content.ToolResult toolResult(String content, String callRef) {
        try {
            // A JSON tool result is sent as a json block. For example, "42" parses, but plain words
            // such as done do not, and go as a text block.
            var result = JsonTool.OBJECT_MAPPER.readTree(content);
            return Query.Content.toolResult(callRef, List.of(
                    Query.Content.json(result)));
        } catch (JsonProcessingException e) {
            // Parse failure is not an error for results; the raw string is kept as text.
            return Query.Content.toolResult(callRef, List.of(Query.Content.text(content)));
        }
    }

    /**
     * Returns null when neither tools nor toolChoice is given, so mapQuery leaves the key out. A
     * toolChoice without tools still yields a toolConfig holding only toolChoice.
     */
    private ObjectNode toolConfig(Input input) {
        var toolConfig = JsonTool.OBJECT_MAPPER.createObjectNode();
        if (input.tools() != null) {
            toolConfig.set("tools", ToolMapper.mapAllTools(input.tools()));
        }
        if (input.toolChoice() != null) {
            toolConfig.set("toolChoice", ToolChoiceMapper.mapToToolConfig(input.toolChoice()));
        }
        return toolConfig.isEmpty() ? null : toolConfig;
    }

    /**
     * Example: maxTokens 256 and stop ["END"], with no topP or temperature, give
     * {"maxTokens":256,"stopSequences":["END"]}. With nothing set, the result is null.
     */
    private ObjectNode inferenceConfig(Input input) {
        var inferenceConfig = JsonTool.OBJECT_MAPPER.createObjectNode();
        var maxTokens = input.maxTokens();
        if (maxTokens != null) {
            inferenceConfig.put("maxTokens", maxTokens);
        }
        var stop = input.stop();
        // stop is declared non-null, so only emptiness is checked. An empty list adds no
        // stopSequences key.
        if (!stop.isEmpty()) {
            var arrayNode = JsonTool.OBJECT_MAPPER.createArrayNode();
            stop.forEach(arrayNode::add);
            inferenceConfig.set("stopSequences", arrayNode);
        }
        var topP = input.topP();
        if (topP != null) {
            inferenceConfig.put("topP", topP);
        }
        var temperature = input.temperature();
        if (temperature != null) {
            inferenceConfig.put("temperature", temperature);
        }
        return inferenceConfig.isEmpty() ? null : inferenceConfig;
    }

}
