/*
 * Builds Reactor Kafka receiver options for a consumer from the endpoint configuration and the
 * shared configuration. createReceiverOptions defers all of the work until subscription time. It
 * fills a config map with the connection settings, the offset reset policy, byte-array
 * deserializers, a group id and the security entries from KafkaSecurityOptionsFactory, then
 * subscribes either to a topic list or to a topic pattern. The group id is kept as an execution
 * context attribute, so repeated calls with the same context reuse it.
 */
package com.mineza.endpoint.kafka.factory.reactor;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.RECONNECT_BACKOFF_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;

import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorConfiguration;
import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.kafka.factory.KafkaConsumerTopicConfigurationManager;
import com.mineza.endpoint.kafka.factory.KafkaSecurityOptionsFactory;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;
import io.reactivex.rxjava3.core.Single;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.CustomLog;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;

import reactor.kafka.receiver.ReceiverOptions;

@CustomLog
public class KafkaReceiverOptionsFactory {

    public <K, V> Single<ReceiverOptions<K, V>> createReceiverOptions(
        HttpExecutionContext ctx,
        KafkaEndpointConnectorConfiguration configuration,
        KafkaEndpointConnectorSharedConfiguration sharedConfiguration,
        KafkaConsumerTopicConfigurationManager.TopicConfiguration topicConfiguration
    ) {
        // Because of the deferral, the options and the group id are built again for each
        // subscriber rather than once when the Single is created.
        return Single.defer(() -> {
            ReceiverOptions<K, V> receiverOptions = initReceiverOptions(ctx, configuration, sharedConfiguration);

            // When isTopicList is false, the pattern is used.
            if (topicConfiguration.isTopicList()) {
                return Single.just(receiverOptions.subscription(topicConfiguration.topicList()));
            }

            return Single.just(receiverOptions.subscription(topicConfiguration.topicPattern()));
        });
    }

    private <K, V> ReceiverOptions<K, V> initReceiverOptions(
        HttpExecutionContext ctx,
        KafkaEndpointConnectorConfiguration configuration,
        KafkaEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        Map<String, Object> config = new HashMap<>();

        // Kafka Connection
        config.put(BOOTSTRAP_SERVERS_CONFIG, configuration.getBootstrapServers());
        // The consumer waits 1000 ms before trying again to reach a broker it could not connect
        // to.
        config.put(RECONNECT_BACKOFF_MS_CONFIG, 1000);

        KafkaEndpointConnectorSharedConfiguration.Consumer configurationConsumer = sharedConfiguration.getConsumer();

        // Kafka consuming
        config.put(AUTO_OFFSET_RESET_CONFIG, configurationConsumer.getAutoOffsetReset());
        // Keys and values come out as raw byte arrays, and nothing is decoded here.
        config.put(KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class);
        config.put(VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class);

        // Kafka group id
        final String groupId = getGroupId(ctx);
        // Consumers built with the same context share this group id, because getGroupId stores it
        // in that context.
        config.put(GROUP_ID_CONFIG, groupId);

        // SSL/SASL/PLAINTEXT
        config.putAll(KafkaSecurityOptionsFactory.buildSecurityConfig(ctx, sharedConfiguration));

        // The security entries were added last, so they override any earlier entry that has the
        // same key.
        return ReceiverOptions.create(config);
    }

    /**
     * Returns the group id stored in the execution context. When none is stored yet, the client identifier
     * of the request is used, or a random id when there is none, and the result is stored in the context.
     *
     * @param ctx the HttpMessageExecutionContext
     * @return a non-null group id as String
     */
    private String getGroupId(HttpMessageExecutionContext ctx) {
        String groupId = ctx.getAttribute("gravitee.attribute.kafka.groupId");

        // A stored id that is empty counts as missing and is replaced.
        if (groupId == null || groupId.isEmpty()) {
            groupId = ctx.request().clientIdentifier();

            // When there is no client identifier, a random UUID is used, so this context gets a
            // consumer group of its own.
            if (groupId == null) {
                groupId = UUID.randomUUID().toString();
            }
            // Storing the id lets later calls with this context return it directly.
            ctx.setAttribute("gravitee.attribute.kafka.groupId", groupId);
        }
        return groupId;
    }
}
