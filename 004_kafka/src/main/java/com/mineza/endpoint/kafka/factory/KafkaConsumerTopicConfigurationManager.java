/*
 * Called by the connector on each subscribe, before receiver options are built. Which topics to
 * use depends only on the shared consumer block; the endpoint configuration supplies just the
 * bootstrap servers for the listing. An existence check opens a short-lived Kafka Admin client
 * with the same security settings as the consumer and closes it after one listing.
 */
package com.mineza.endpoint.kafka.factory;

import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorConfiguration;
import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.kafka.error.TopicNotFoundException;

import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;

/**
 * What a subscription listens to: the consumer's topic pattern when it has one, else its topics.
 * When the consumer checks topic existence, absent topics (or a pattern no topic matches) fail
 * with a {@link TopicNotFoundException}.
 */
public class KafkaConsumerTopicConfigurationManager {

    /**
     * A slower listing ends in a TimeoutException, which propagates to the caller.
     */
    private static final long LIST_TOPICS_TIMEOUT_SECONDS = 10;

    /** Exactly one of a topic list and a pattern. */
    public record TopicConfiguration(Set<String> topicList, Pattern topicPattern) {
        public boolean isTopicList() {
            return topicPattern == null;
        }
    }

    public TopicConfiguration topicConfiguration(
        HttpMessageExecutionContext ctx,
        KafkaEndpointConnectorConfiguration configuration,
        KafkaEndpointConnectorSharedConfiguration sharedConfiguration
    ) throws Exception {
        KafkaEndpointConnectorSharedConfiguration.Consumer consumer = sharedConfiguration.getConsumer();
        // A blank pattern such as a single space counts as absent and falls back to the topics,
        // and null topics become an empty set. Pattern.compile throws PatternSyntaxException on an
        // invalid regex.
        TopicConfiguration topics = consumer.getTopicPattern() != null && !consumer.getTopicPattern().isBlank()
            ? new TopicConfiguration(null, Pattern.compile(consumer.getTopicPattern()))
            : new TopicConfiguration(consumer.getTopics() != null ? consumer.getTopics() : Set.of(), null);
        if (consumer.isCheckTopicExistence()) {
            Set<String> existing = existingTopics(ctx, configuration, sharedConfiguration);
            if (topics.isTopicList()) {
                // Copying into a TreeSet leaves the consumer's set untouched and sorts the names.
                // Topics {c, a, b} with only a existing report [b, c].
                Set<String> missing = new TreeSet<>(topics.topicList());
                missing.removeAll(existing);
                if (!missing.isEmpty()) {
                    throw new TopicNotFoundException(missing);
                }
            } else if (existing.stream().noneMatch(topic -> topics.topicPattern().matcher(topic).matches())) {
                // Reached only when no existing name matches the whole pattern: x-.* matches
                // x-orders but not my-x-orders.
                throw new TopicNotFoundException(topics.topicPattern());
            }
        }
        // An empty topic list passes the check because nothing is missing.
        return topics;
    }

    private static Set<String> existingTopics(
        HttpMessageExecutionContext ctx,
        KafkaEndpointConnectorConfiguration configuration,
        KafkaEndpointConnectorSharedConfiguration sharedConfiguration
    ) throws Exception {
        // The security map is copied so the bootstrap servers can be added without changing the
        // returned map; the value put here replaces any earlier entry for that key.
        Map<String, Object> config = new HashMap<>(KafkaSecurityOptionsFactory.buildSecurityConfig(ctx, sharedConfiguration));
        config.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, configuration.getBootstrapServers());
        // try-with-resources closes the admin client even when the listing fails or times out.
        try (Admin admin = Admin.create(config)) {
            // By default listTopics leaves out Kafka's internal topics.
            return admin.listTopics().names().get(LIST_TOPICS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
    }
}
