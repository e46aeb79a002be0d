/*
 * Builds a Consumer from JSON by reading the whole node tree and copying only the keys that are
 * present onto a Consumer builder, so absent keys keep the builder's defaults. enabled is the one
 * field always set. topics becomes a set, and topicPattern is taken unless it is missing or JSON
 * null.
 */
package com.mineza.endpoint.kafka.configuration.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorSharedConfiguration.Consumer;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

public class ConsumerDeserializer extends StdDeserializer<Consumer> {

    public ConsumerDeserializer() {
        // Passes null as the handled type to StdDeserializer.
        this(null);
    }

    public ConsumerDeserializer(final Class<?> vc) {
        super(vc);
    }

    @Override
    public Consumer deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext) throws IOException {
        final JsonNode node = jsonParser.getCodec().readTree(jsonParser);

        // A missing enabled key gives false, and a JSON null also gives false through asBoolean,
        // so enabled never falls back to a builder default.
        final Consumer.ConsumerBuilder builder = Consumer.builder().enabled(node.get("enabled") != null && node.get("enabled").asBoolean());

        // A key given as JSON null still counts as present, and asBoolean then yields false rather
        // than the builder default.
        if (node.get("encodeMessageId") != null) {
            builder.encodeMessageId(node.get("encodeMessageId").asBoolean());
        }

        if (node.get("autoOffsetReset") != null) {
            builder.autoOffsetReset(node.get("autoOffsetReset").asText());
        }

        if (node.get("checkTopicExistence") != null) {
            builder.checkTopicExistence(node.get("checkTopicExistence").asBoolean());
        }

        if (node.get("removeConfluentHeader") != null) {
            builder.removeConfluentHeader(node.get("removeConfluentHeader").asBoolean());
        }

        JsonNode topicsNode = node.get("topics");
        if (topicsNode != null && topicsNode.isArray()) {
            // A HashSet drops duplicates and order, so ["a","b","a"] becomes {a,b}; a topics value
            // that is not an array leaves the builder default untouched.
            final HashSet<String> topics = new HashSet<>();
            for (final Iterator<JsonNode> iterator = topicsNode.elements(); iterator.hasNext(); ) {
                topics.add(iterator.next().asText());
            }
            builder.topics(topics);
        }

        JsonNode topicPatternNode = node.get("topicPattern");
        // Unlike the earlier fields, an explicit JSON null is skipped here, so it keeps the
        // builder default.
        if (topicPatternNode != null && !topicPatternNode.isNull()) {
            builder.topicPattern(topicPatternNode.asText());
        }

        return builder.build();
    }
}
