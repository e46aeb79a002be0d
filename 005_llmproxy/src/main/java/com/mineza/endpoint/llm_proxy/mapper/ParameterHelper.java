/*
 * Reads fields out of a JSON request body in chat-completions, responses or embeddings shape and
 * turns them into neutral values: prompt lists, system prompt strings, sampling options and an
 * endpoint kind taken from the request path. Message arrays go through a shared mapPrompt step
 * that turns each element into zero or more Prompt values according to its role, and the public
 * message methods differ only in where they look and whether system prompts are kept. Option
 * getters return null or an empty list when a field is absent or has the wrong JSON type, while a
 * tool call lacking a required text field raises a mapping exception.
 */
package com.mineza.endpoint.llm_proxy.mapper;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.mapper.annotation.Feature;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UtilityClass
public class ParameterHelper {

    private static final String PROVIDER_ATTRIBUTE_MODEL = "llmproxy.model";
    /**
     * Only systemPromptsResponses reads this set; mapPrompt spells out the same two roles in its
     * own switch.
     */
    public static final Set<String> SYSTEM_ROLES = Set.of("developer", "system");
    private static final JsonPointer INPUT_POINTER = JsonPointer.compile("/input");

    /**
     * Returns whatever an earlier step stored under the model attribute, or null if nothing was
     * stored.
     */
    public static @Nullable String targetModel(HttpExecutionContext ctx) {
        return ctx.getAttribute(PROVIDER_ATTRIBUTE_MODEL);
    }

    @Feature(feature = LLMParameter.STREAM)
    public boolean streamingMode(JsonNode payload) {
        // A missing field gives a missing node whose asBoolean is false, so a request without
        // stream is treated as non-streaming.
        return payload.at("/stream").asBoolean();
    }

    public Collection<Prompt> messagesEmbeddingsEndpoint(JsonNode payload) {
        final JsonNode input = payload.at(INPUT_POINTER);
        // A bare string input becomes one USER prompt; otherwise input is walked as a message
        // array with system and developer entries dropped, and a missing input yields an empty
        // list because a missing node iterates as empty.
        return input.isTextual() ? List.of(new Prompt.Text(Prompt.Role.USER, input.asText())) : messagesNonSystem(payload, INPUT_POINTER);
    }

    public Collection<Prompt> messagesResponseEndpoint(JsonNode payload) {
        final JsonNode input = payload.at(INPUT_POINTER);
        // Same rule as the embeddings variant, applied to the responses input field.
        return input.isTextual() ? List.of(new Prompt.Text(Prompt.Role.USER, input.asText())) : messagesNonSystem(payload, INPUT_POINTER);
    }

    public Collection<Prompt> messagesChatCompletionAllRoles(JsonNode payload) {
        // Unlike messagesChatCompletionEndpoint, SYSTEM prompts are kept.
        return messagesAll(payload, JsonPointer.compile("/messages"));
    }

    public Collection<Prompt> messagesResponseAllRoles(JsonNode payload) {
        final JsonNode input = payload.at(INPUT_POINTER);
        return input.isTextual() ? List.of(new Prompt.Text(Prompt.Role.USER, input.asText())) : messagesAll(payload, INPUT_POINTER);
    }

    public Collection<Prompt> messagesChatCompletionEndpoint(JsonNode payload) {
        return messagesNonSystem(payload, JsonPointer.compile("/messages"));
    }

    /**
     * The filter runs after mapping, so FunctionCall and FunctionResponse prompts survive. For
     * example, [{role:system,content:"a"},{role:user,content:"b"}] yields only Text(USER,"b").
     */
    private Collection<Prompt> messagesNonSystem(JsonNode payload, JsonPointer pointer) {
        final JsonNode node = payload.at(pointer);
        return StreamSupport.stream(node.spliterator(), false)
                .flatMap(ParameterHelper::mapPrompt)
                .filter(prompt -> prompt.role() != Prompt.Role.SYSTEM)
                .toList();
    }

    private Collection<Prompt> messagesAll(JsonNode payload, JsonPointer pointer) {
        final JsonNode node = payload.at(pointer);
        return StreamSupport.stream(node.spliterator(), false).flatMap(ParameterHelper::mapPrompt).toList();
    }

    /**
     * Bare string elements become USER prompts; a missing role reads as the empty string and, like
     * any unknown role, falls back to USER.
     */
    private Stream<Prompt> mapPrompt(JsonNode jsonNode) {
        if (jsonNode.isTextual()) {
            return Stream.of(new Prompt.Text(Prompt.Role.USER,jsonNode.asText()));
        }
        return switch (jsonNode.at("/role").asText()) {
            case "assistant"        -> ParameterHelper.mapPrompt(Prompt.Role.AGENT,jsonNode);
            case "user"             -> ParameterHelper.mapPrompt(Prompt.Role.USER,jsonNode);
            // Developer messages are treated the same as system messages.
            case "system", "developer" -> ParameterHelper.mapPrompt(Prompt.Role.SYSTEM,jsonNode);
            case "tool"             -> ParameterHelper.mapPrompt(Prompt.Role.TOOL,jsonNode);
            case null, default      -> ParameterHelper.mapPrompt(Prompt.Role.USER,jsonNode);
        };
    }

    private Stream<Prompt> mapPrompt(Prompt.Role role, JsonNode jsonNode) {
        if(jsonNode.isTextual()){
            return Stream.of(new Prompt.Text(role,jsonNode.asText()));
        }

        final JsonNode content = jsonNode.at("/content");
        final JsonNode toolCallId = jsonNode.at("/tool_call_id");
        // A text content plus a text tool_call_id marks a tool result: the message role is ignored
        // and the prompt reports TOOL. {role:tool,content:"42",tool_call_id:"c1"} becomes
        // FunctionResponse("42","c1").
        if (content.isTextual() && toolCallId.isTextual()) {
            return Stream.of(new Prompt.FunctionResponse(content.asText(), toolCallId.asText()));
        }
        // Text content comes first, followed by the message's tool calls, if any.
        final Stream<Prompt> text = content.isTextual() ? Stream.of(new Prompt.Text(role, content.asText())) : Stream.empty();
        // An absent or non-array tool_calls returns only the text part, so a message whose content
        // is an array of parts and that has no tool calls yields nothing.
        JsonNode toolCalls = jsonNode.at("/tool_calls");
        if (!toolCalls.isArray()) {
            return text;
        }
        return Stream.concat(text, StreamSupport.stream(toolCalls.spliterator(), false)
                .filter(JsonNode::isObject)
                .map(toolCall -> {
                    // Each of the four fields must be a JSON string; the stream is lazy, so a
                    // missing one throws when the caller collects the list.
                    String functionName = mandatoryField(toolCall,"/function/name");
                    String argument = mandatoryField(toolCall,"/function/arguments");
                    String callId = mandatoryField(toolCall,"/id");
                    String type = mandatoryField(toolCall,"/type");
                    return (Prompt) new Prompt.FunctionCall(functionName, callId, argument, type);
                }));
    }

    /**
     * Only text nodes are accepted; a numeric id such as 42 throws just as an absent one does.
     */
    String mandatoryField(JsonNode json, String jsonPtrExpr) {
        JsonNode node = json.at(jsonPtrExpr);
            if (node.isTextual()) {
            return node.asText();
        }
        throw new MappingException.RequestMappingException("missing",jsonPtrExpr);
    }

    /**
     * Reuses mapPrompt, so both system and developer roles count, but only string content is
     * collected, and a malformed tool call in any message throws here too.
     */
    public Collection<String> systemPromptsChatCompletion(JsonNode payload) {
        return StreamSupport.stream(payload.at("/messages").spliterator(),false)
                .flatMap(ParameterHelper::mapPrompt)
                .flatMap(prompt -> switch (prompt) {
                    case Prompt.Text(var role, var text) when role == Prompt.Role.SYSTEM -> Stream.of(text);
                    default -> Stream.empty();
                }).toList();
    }

    public Collection<String> systemPromptsResponses(JsonNode payload) {
        // A missing instructions field reads as the empty string and is skipped by the blank
        // check.
        final String instructionsPrompt = payload.at("/instructions").asText();
        final Stream<String> instructions = StringUtils.isNotBlank(instructionsPrompt) ? Stream.of(instructionsPrompt) : Stream.empty();
        final ArrayList<String> systemPrompt = new ArrayList<>();
        // Reads the input array directly rather than through mapPrompt; a string input iterates as
        // empty, and non-text content is converted with asText as it stands.
        for (JsonNode jsonNode : payload.at("/input")) {
            if(jsonNode.isObject() && SYSTEM_ROLES.contains(jsonNode.path("role").asText())){
                systemPrompt.add(jsonNode.path("content").asText());
            }
        }
        return Stream.concat(instructions, systemPrompt.stream()).toList();
    }

    @Feature(feature = LLMParameter.MAX_TOKENS)
    public @Nullable Long maxTokensChatCompletion(JsonNode payload) {
        // max_completion_tokens wins over max_tokens: {max_tokens:100, max_completion_tokens:50}
        // yields 50, and a fractional 12.7 becomes 12.
        JsonNode jsonNode = payload.path("max_completion_tokens");
        if (jsonNode.isNumber()) {
            return jsonNode.asLong();
        }
        jsonNode = payload.path("max_tokens");
        if (jsonNode.isNumber()) {
            return jsonNode.asLong();
        }
        return null;
    }

    @Feature(feature = LLMParameter.MAX_TOKENS)
    public @Nullable Long maxTokensResponses(JsonNode payload) {
        JsonNode jsonNode = payload.path("max_output_tokens");
        // Only JSON numbers count; a string such as "256" gives null.
        return jsonNode.isNumber() ? jsonNode.asLong() : null;
    }

    @Feature(feature = LLMParameter.SEED)
    public @Nullable Long seed(JsonNode payload) {
        JsonNode jsonNode = payload.path("seed");
        return jsonNode.isNumber() ? jsonNode.asLong() : null;
    }

    @Feature(feature = LLMParameter.TOP_P)
    public @Nullable Double topP(JsonNode payload) {
        JsonNode jsonNode = payload.path("top_p");
        // Integer values are widened, so 1 becomes 1.0.
        return jsonNode.isNumber() ? jsonNode.asDouble() : null;
    }

    @Feature(feature = LLMParameter.TEMPERATURE)
    public @Nullable Double temperature(JsonNode payload) {
        JsonNode jsonNode = payload.path("temperature");
        return jsonNode.isNumber() ? jsonNode.asDouble() : null;
    }

    @Feature(feature = LLMParameter.STOP)
    public @NonNull Collection<String> stop(JsonNode payload) {
        JsonNode jsonNode = payload.path("stop");
        // Only an array is read, so a single string stop gives an empty list; elements go through
        // asText, so a number 5 becomes "5".
        return jsonNode.isArray() ? StreamSupport.stream(jsonNode.spliterator(), false).map(JsonNode::asText).toList() : List.of();
    }

    @Feature(feature = LLMParameter.DIMENSIONS)
    public @Nullable Long dimensions(JsonNode payload) {
        JsonNode jsonNode = payload.path("dimensions");
        return jsonNode.isNumber() ? jsonNode.asLong() : null;
    }

    @Feature(feature = LLMParameter.ENCODING_FORMAT)
    public @Nullable String encodingFormat(JsonNode payload) {
        JsonNode jsonNode = payload.path("encoding_format");
        return jsonNode.isTextual() ? jsonNode.asText() : null;
    }

    @Feature(feature = LLMParameter.TOOL_CHOICE)
    public @Nullable String toolChoice(JsonNode payload) {
        JsonNode jsonNode = payload.path("tool_choice");
        // An object-valued tool_choice is not textual and gives null.
        return jsonNode.isTextual() ? jsonNode.asText() : null;
    }

    @Feature(feature = LLMParameter.TOOLS)
    public @Nullable JsonNode tools(JsonNode payload) {
        JsonNode jsonNode = payload.path("tools");
        // Returns the node from the payload itself, or null when tools is absent or not an array.
        return jsonNode.isArray() ? jsonNode : null;
    }


    /**
     * Determines the type of LLM endpoint based on the request path.
     *
     * @param ctx the HTTP execution context
     * @return the identified endpoint type
     */
    public @NonNull Endpoint endpoint(HttpExecutionContext ctx) {
        // Paths must match exactly, so a trailing slash or any other path, including null, maps to
        // OTHER.
        return switch (ctx.request().pathInfo()) {
            case "/chat/completions" -> Endpoint.CHAT_COMPLETIONS_PATH;
            case "/responses" -> Endpoint.RESPONSES_PATH;
            case "/embeddings" -> Endpoint.EMBEDDINGS_PATH;
            case null, default -> Endpoint.OTHER;
        };
    }

    public enum Endpoint {
        CHAT_COMPLETIONS_PATH,
        RESPONSES_PATH,
        EMBEDDINGS_PATH,
        OTHER;
    }

    /**
     * Text carries its own role, while FunctionCall always reports AGENT and FunctionResponse
     * always reports TOOL, which is why only Text can be SYSTEM.
     */
    public sealed interface Prompt permits Prompt.Text, Prompt.FunctionCall, Prompt.FunctionResponse {

        record Text(Role role, String content) implements Prompt{}
        record FunctionCall(String functionName,String callId, String argument, String type) implements Prompt {
            @Override
            public Role role() {
                return Role.AGENT;
            }
        }

        record FunctionResponse(String content, String callId) implements Prompt {
            @Override
            public Role role() {
                return Role.TOOL;
            }
        }

        public Role role();

        enum Role {
            USER,
            AGENT,
            TOOL,
            SYSTEM
        }
    }


}
