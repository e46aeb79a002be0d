/*
 * Builds the JSON body of a Gemini generate request from a provider-neutral Input. mapQuery first
 * serialises a Query record, holding the grouped conversation turns and the optional system
 * instruction, into a Jackson tree. It then attaches generationConfig, toolConfig and tools only
 * when each has content. A function call reference is split at its first colon: a call's suffix
 * becomes its thought signature, and a response's prefix becomes its function name. Function
 * results that are not JSON objects are wrapped under a "result" key, so a response part's payload
 * is always an object.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.mapper.MappingException;
import com.mineza.endpoint.llm_proxy.mapper.MessageTurns;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.internal.ToolChoiceMapper;
import com.mineza.endpoint.llm_proxy.mapper.gemini.internal.ToolMapper;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class InternalGenerateQueryMapper {

    public @NonNull JsonNode mapQuery(final Input input) throws MappingException {
        // Each system prompt becomes its own text part, and with no system prompts the system
        // instruction is left null rather than empty.
        final var systemInstructions = input.systemPrompts().stream().map(Query.Part.Text::new).toList();

        // The system instruction content carries no role.
        final var systemPrompts = systemInstructions.isEmpty() ? null : new Query.Content(null, systemInstructions);

        final var query = new Query(messages(input), systemPrompts);

        // Converting the records to a tree first lets the optional sections below be added as
        // plain fields.
        ObjectNode jsonNode = JsonTool.asObjectNode(JsonTool.OBJECT_MAPPER.valueToTree(query));

        final var generationConfig = generationConfig(input);
        if (generationConfig != null) {
            jsonNode = jsonNode.set("generationConfig", generationConfig);
        }

        // A null tool choice yields no toolConfig key.
        final var toolConfig = toolConfig(input.toolChoice());
        if (toolConfig != null) {
            jsonNode = jsonNode.set("toolConfig", toolConfig);
        }

        final var tools = tools(input.tools());
        if (tools != null) {
            jsonNode = jsonNode.set("tools", tools);
        }

        return jsonNode;
    }

    /**
     * One content per turn (see {@link MessageTurns}), holding each of its prompts' parts: parallel
     * function calls share one "model" turn and their responses one "user" turn. System prompts are
     * dropped here because they travel in systemInstruction. Agent turns become role "model"; user
     * and tool turns become "user".
     */
    private static @NonNull List<Query.Content> messages(@NonNull final Input input) {
        return MessageTurns.group(input.prompts())
            .stream()
            .map(turn ->
                new Query.Content(
                    turn.role() == ParameterHelper.Prompt.Role.AGENT ? "model" : "user",
                    turn.prompts().stream().<Query.Part>flatMap(prompt -> mapPrompt(prompt).stream()).toList()
                )
            )
            .toList();
    }

    /**
     * The switch covers each Prompt subtype without a default, so a new subtype must be handled
     * here. A text prompt's role and the last component of a function call are not used.
     */
    private static @NonNull Collection<? extends Query.Part> mapPrompt(final ParameterHelper.Prompt prompt) {
        return switch (prompt) {
            case ParameterHelper.Prompt.Text(ParameterHelper.Prompt.Role ignored, String content) -> List.of(Query.Part.text(content));
            case ParameterHelper.Prompt.FunctionCall(
                String functionName,
                String callId,
                String argument,
                String ignored
            ) -> functionArguments(functionName, callId, argument);
            // The function name is the call reference up to its first colon, so "getWeather:abc"
            // gives "getWeather", and a reference with no colon is used whole.
            case ParameterHelper.Prompt.FunctionResponse(String content, String callRef) -> functionResponse(extractFunctionName(callRef), content);
        };
    }

    /**
     * Arguments must be valid JSON text, and a parse failure becomes a RequestMappingException
     * that names the function.
     */
    private static Collection<Query.Part.FctCall> functionArguments(
        final String functionName,
        final String callId,
        final String argument
    ) {
        try {
            final var args = JsonTool.OBJECT_MAPPER.readTree(argument);
            final String thoughtSignature = extractThoughtSignature(callId);
            return List.of(Query.Part.fctCall(functionName, args, thoughtSignature));
        } catch (JsonProcessingException e) {
            throw new MappingException.RequestMappingException(e.getMessage(), "args of %s call function".formatted(functionName), e);
        }
    }

    /**
     * Returns everything after the first colon, so "getWeather:abc" gives "abc", "a:b:c" gives
     * "b:c", and "call1" gives null. callId must be non-null.
     */
    private static @Nullable String extractThoughtSignature(String callId) {
        int colonIndex = callId.indexOf(':');
        return colonIndex >= 0 ? callId.substring(colonIndex + 1) : null;
    }

    private static String extractFunctionName(String callId) {
        int colonIndex = callId.indexOf(':');
        return colonIndex >= 0 ? callId.substring(0, colonIndex) : callId;
    }

    /**
     * Content that parses as JSON is kept as a tree, so "42" becomes {"result":42}. Text that is
     * not JSON, such as "sunny", becomes {"result":"sunny"}.
     */
    private static Collection<Query.Part.FctResponse> functionResponse(final String callRef, final String response) {
        try {
            final var resp = JsonTool.OBJECT_MAPPER.readTree(response);
            return List.of(Query.Part.fctResponse(callRef, ensureObject(resp)));
        } catch (JsonProcessingException e) {
            return List.of(Query.Part.fctResponse(callRef, wrapAsObject(response)));
        }
    }

    /**
     * JSON objects pass through unchanged, while arrays, numbers and other non-object nodes are
     * nested under "result".
     */
    private static ObjectNode ensureObject(final JsonNode node) {
        if (node.isObject()) {
            return (ObjectNode) node;
        } else {
            final var wrapper = JsonTool.OBJECT_MAPPER.createObjectNode();
            wrapper.set("result", node);
            return wrapper;
        }
    }

    private static ObjectNode wrapAsObject(final String rawValue) {
        final var wrapper = JsonTool.OBJECT_MAPPER.createObjectNode();
        wrapper.put("result", rawValue);
        return wrapper;
    }

    /**
     * Each setting is copied only when present, and null is returned when none are set so that
     * mapQuery omits generationConfig entirely. stop must be non-null, though it may be empty.
     */
    private ObjectNode generationConfig(final Input input) {
        final var generationConfig = JsonTool.OBJECT_MAPPER.createObjectNode();

        final var maxTokens = input.maxTokens();
        if (maxTokens != null) {
            generationConfig.put("maxOutputTokens", maxTokens);
        }

        final var seed = input.seed();
        if (seed != null) {
            generationConfig.put("seed", seed);
        }

        final var stop = input.stop();
        if (!stop.isEmpty()) {
            final ArrayNode arrayNode = JsonTool.OBJECT_MAPPER.createArrayNode();
            stop.forEach(arrayNode::add);
            generationConfig.set("stopSequences", arrayNode);
        }

        final var topP = input.topP();
        if (topP != null) {
            generationConfig.put("topP", topP);
        }

        final var temperature = input.temperature();
        if (temperature != null) {
            generationConfig.put("temperature", temperature);
        }

        return generationConfig.isEmpty() ? null : generationConfig;
    }

    /**
     * A null tool choice maps to null, which mapQuery treats as no tool configuration.
     */
    public ObjectNode toolConfig(final String toolChoice) {
        return toolChoice != null ? ToolChoiceMapper.mapToToolConfig(toolChoice) : null;
    }

    public ObjectNode tools(final @Nullable JsonNode tools) {
        return tools != null ? ToolMapper.mapAllTools(tools) : null;
    }

    /**
     * Input values for one generate request. maxTokens becomes maxOutputTokens, and stop becomes
     * stopSequences.
     */
    public record Input(
        @NonNull Collection<ParameterHelper.Prompt> prompts,
        @NonNull Collection<String> systemPrompts,
        @Nullable Long maxTokens,
        @Nullable Long seed,
        @NonNull Collection<String> stop,
        @Nullable Double topP,
        @Nullable Double temperature,
        @Nullable String toolChoice,
        @Nullable JsonNode tools
    ) {}
}
