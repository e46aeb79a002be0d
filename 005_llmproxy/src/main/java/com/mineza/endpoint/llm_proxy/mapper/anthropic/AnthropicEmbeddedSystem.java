package com.mineza.endpoint.llm_proxy.mapper.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.llmbridge4j.core.or.v1.model.ContentPart;
import io.gravitee.llmbridge4j.core.or.v1.model.Item;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;
import io.gravitee.llmbridge4j.core.or.v1.model.MessageItem;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Pins an Anthropic system prompt to the position the client put it at.
 *
 * <p>Anthropic carries the system prompt in a request-level {@code system} field, so the position
 * a system turn held in the canonical conversation - after which turns - is lost. Each text-only
 * system turn arriving after a non-system turn therefore becomes an assistant turn: its own parts,
 * under the same id, prefixed with a NUL-bracketed marker text part giving the number of parts
 * which follow.
 *
 * <p>{@link #restore} finds those markers in the mapped body and splits the marked blocks back
 * into system messages.
 */
public final class AnthropicEmbeddedSystem {

    private static final String HEADER_PREFIX = "\u0000llmproxy:embedded-system:";
    private static final String HEADER_SUFFIX = "\u0000";
    private static final String TEXT = "text";

    private AnthropicEmbeddedSystem() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Realizes the system prompts' position for the upstream. Only a system turn with turns before
     * it gets embedded, so only a conversation that actually puts one mid-stream pays the detour.
     */
    public static LlmRequest shield(LlmRequest canonical) {
        List<Item> input = canonical.input();
        if (input == null || input.isEmpty()) {
            return canonical;
        }
        List<Item> shielded = new ArrayList<>(input.size());
        boolean conversationStarted = false;
        boolean changed = false;
        for (Item item : input) {
            boolean embedded = conversationStarted && isShieldable(item);
            shielded.add(embedded ? shieldItem((MessageItem) item) : item);
            changed |= embedded;
            conversationStarted |= !isSystem(item);
        }
        return changed ? canonical.update(builder -> builder.input(shielded)) : canonical;
    }

    /**
     * Undoes {@link #shield} in an upstream body. Every marker opens a contiguous run of blocks;
     * the run is the body of one system message, so the message is split back into a system
     * message per run and the client sees its transcript as it sent it.
     */
    public static JsonNode restore(JsonNode upstreamBody) {
        if (!(upstreamBody instanceof ObjectNode body) || !(body.get("messages") instanceof ArrayNode messages)) {
            return upstreamBody;
        }
        ArrayNode restored = JsonNodeFactory.instance.arrayNode();
        boolean changed = false;
        for (JsonNode message : messages) {
            List<JsonNode> expanded = expand(message);
            changed |= expanded.size() != 1 || expanded.get(0) != message;
            expanded.forEach(restored::add);
        }
        return changed ? body.set("messages", restored) : upstreamBody;
    }

    private static List<JsonNode> expand(JsonNode message) {
        if (!(message instanceof ObjectNode object) || !(object.get("content") instanceof ArrayNode blocks)) {
            return List.of(message);
        }
        List<JsonNode> expanded = new ArrayList<>();
        ArrayNode kept = JsonNodeFactory.instance.arrayNode();
        for (int index = 0; index < blocks.size(); ) {
            JsonNode block = blocks.get(index);
            Integer count = headerCount(block);
            if (count == null) {
                kept.add(block);
                index++;
                continue;
            }
            ++index;
            ArrayNode entry = JsonNodeFactory.instance.arrayNode();
            for (int taken = 0; taken < count && index < blocks.size(); ++taken, ++index) {
                entry.add(blocks.get(index));
            }
            // Blocks before the marker stay in a copy of the original message.
            if (!kept.isEmpty()) {
                expanded.add(object.deepCopy().set("content", kept));
                kept = JsonNodeFactory.instance.arrayNode();
            }
            expanded.add(
                JsonNodeFactory.instance.objectNode().put("role", "system").set("content", entry));
        }
        if (expanded.isEmpty()) {
            return List.of(message);
        }
        if (!kept.isEmpty()) {
            expanded.add(object.deepCopy().set("content", kept));
        }
        return expanded;
    }

    // A marker whose count is not an integer is not ours.
    private static @Nullable Integer headerCount(JsonNode block) {
        String text = block.path(TEXT).asText("");
        if (!TEXT.equals(block.path("type").asText())
            || !text.startsWith(HEADER_PREFIX)
            || !text.endsWith(HEADER_SUFFIX)) {
            return null;
        }
        try {
            return Integer.parseInt(text.substring(HEADER_PREFIX.length(), text.length() - HEADER_SUFFIX.length()));
        } catch (NumberFormatException notOurs) {
            return null;
        }
    }

    private static boolean isSystem(Item item) {
        return item instanceof MessageItem message && message.role() == MessageItem.Role.SYSTEM;
    }

    // Only a system turn made entirely of text parts is embedded; anything else keeps its turn.
    private static boolean isShieldable(Item item) {
        return isSystem(item)
            && ((MessageItem) item).content().stream().allMatch(AnthropicEmbeddedSystem::isText);
    }

    private static boolean isText(ContentPart part) {
        return part instanceof ContentPart.InputText || part instanceof ContentPart.OutputText || part instanceof ContentPart.Text;
    }

    private static Item shieldItem(MessageItem system) {
        List<ContentPart> content = new ArrayList<>(system.content().size() + 1);
        // A part has no role, so the marker declares its shape instead: exactly the parts
        // which follow and not a part more.
        content.add(new ContentPart.OutputText(HEADER_PREFIX + system.content().size() + HEADER_SUFFIX, null, null, null));
        content.addAll(system.content());
        return new MessageItem(system.id(), MessageItem.Role.ASSISTANT, content, system.status(), system.phase(), system.providerMetadata());
    }
}
