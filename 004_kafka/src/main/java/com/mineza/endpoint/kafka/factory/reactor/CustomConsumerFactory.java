/*
 * Reactor Kafka consumer factory shared as one INSTANCE (its constructor is private). It differs
 * from its parent only in how it creates each consumer, shown below.
 */
package com.mineza.endpoint.kafka.factory.reactor;

import com.mineza.endpoint.kafka.KafkaEndpointConnector;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.kafka.clients.consumer.Consumer;

import reactor.kafka.receiver.ReceiverOptions;
import reactor.kafka.receiver.internals.ConsumerFactory;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CustomConsumerFactory extends ConsumerFactory {

    public static final CustomConsumerFactory INSTANCE = new CustomConsumerFactory();

    @Override
    public <K, V> Consumer<K, V> createConsumer(ReceiverOptions<K, V> receiverOptions) {
        // The parent's consumer is built inside ClassLoaderHelper.switchCCL, which is given the
        // class loader that loaded KafkaEndpointConnector.
        return ClassLoaderHelper.switchCCL(() -> super.createConsumer(receiverOptions), KafkaEndpointConnector.class.getClassLoader());
    }
}
