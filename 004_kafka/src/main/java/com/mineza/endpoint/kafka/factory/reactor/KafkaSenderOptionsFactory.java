/*
 * Builds Reactor Kafka sender options for a producer. The map holds the bootstrap servers,
 * byte-array serializers, a 1000 ms retry backoff, and the compression type and maximum request
 * size from the shared producer settings. It also holds the security entries from
 * KafkaSecurityOptionsFactory.
 */
package com.mineza.endpoint.kafka.factory.reactor;

import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.COMPRESSION_TYPE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.MAX_REQUEST_SIZE_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.RETRY_BACKOFF_MS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;

import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorConfiguration;
import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.kafka.factory.KafkaSecurityOptionsFactory;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.serialization.ByteArraySerializer;

import reactor.kafka.sender.SenderOptions;

public class KafkaSenderOptionsFactory {

    public <K, V> SenderOptions<K, V> createSenderOptions(
        HttpExecutionContext ctx,
        KafkaEndpointConnectorConfiguration configuration,
        KafkaEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        // A new map is built on each call, so the returned options share no state with earlier
        // calls.
        Map<String, Object> config = new HashMap<>();

        // Kafka connection
        config.put(BOOTSTRAP_SERVERS_CONFIG, configuration.getBootstrapServers());

        // Kafka producing
        config.put(KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);
        // Records are sent as raw byte arrays, so callers must pass keys and values that are
        // already encoded.
        config.put(VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class);
        // A failed send waits 1000 ms before it is retried.
        config.put(RETRY_BACKOFF_MS_CONFIG, 1000);
        config.put(COMPRESSION_TYPE_CONFIG, sharedConfiguration.getProducer().getCompressionType());

        // SSL/SASL/PLAIN
        config.putAll(KafkaSecurityOptionsFactory.buildSecurityConfig(ctx, sharedConfiguration));

        // This is put after the security entries, so it wins if the security map holds the same
        // key.
        config.put(MAX_REQUEST_SIZE_CONFIG, sharedConfiguration.getProducer().getMaxRequestSize());

        return SenderOptions.create(config);
    }
}
