/*
 * Binds the JSON shared by a group's Kafka endpoints. The consumer block goes through
 * ConsumerDeserializer, and both consumer and producer start as default instances, so an absent
 * block still yields usable values.
 */
package com.mineza.endpoint.kafka.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.mineza.endpoint.kafka.configuration.deserializer.ConsumerDeserializer;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the Kafka endpoints of a group share: security, and how they consume and produce.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class KafkaEndpointConnectorSharedConfiguration {

    private KafkaSecurityConfiguration security;

    @Builder.Default
    @JsonDeserialize(using = ConsumerDeserializer.class)
    private Consumer consumer = Consumer.builder().build();

    @Builder.Default
    private Producer producer = new Producer();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Consumer {

        /**
         * False by default, and then subscribe completes without consuming.
         */
        private boolean enabled;

        /**
         * Message ids are Base64-encoded unless this is turned off.
         */
        @Builder.Default
        private boolean encodeMessageId = true;

        @Builder.Default
        private String autoOffsetReset = "latest";

        /**
         * When set, subscribe lists the broker's topics first and fails on any topic that is
         * missing.
         */
        private boolean checkTopicExistence;
        private boolean removeConfluentHeader;
        private Set<String> topics;
        /**
         * A non-blank pattern takes precedence over topics.
         */
        private String topicPattern;
    }

    /**
     * The Kafka producer refuses nulls for these settings, hence their defaults.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Producer {

        /**
         * Plain field initializers with no builder, so Jackson and both constructors start from
         * these values.
         */
        private String compressionType = "none";
        private int maxRequestSize = 1048576;
    }
}
