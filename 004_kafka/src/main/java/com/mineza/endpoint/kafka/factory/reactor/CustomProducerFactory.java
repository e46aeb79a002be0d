/*
 * Reactor Kafka producer factory shared as one INSTANCE (its constructor is private). It differs
 * from its parent only in how it creates each producer, shown below.
 */
package com.mineza.endpoint.kafka.factory.reactor;

import com.mineza.endpoint.kafka.KafkaEndpointConnector;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.kafka.clients.producer.Producer;

import reactor.kafka.sender.SenderOptions;
import reactor.kafka.sender.internals.ProducerFactory;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CustomProducerFactory extends ProducerFactory {

    public static final CustomProducerFactory INSTANCE = new CustomProducerFactory();

    @Override
    public <K, V> Producer<K, V> createProducer(SenderOptions<K, V> senderOptions) {
        // The parent's producer is built inside ClassLoaderHelper.switchCCL, which is given the
        // class loader that loaded KafkaEndpointConnector.
        return ClassLoaderHelper.switchCCL(() -> super.createProducer(senderOptions), KafkaEndpointConnector.class.getClassLoader());
    }
}
