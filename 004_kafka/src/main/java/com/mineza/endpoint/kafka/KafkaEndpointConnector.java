/*
 * Connects a message API to Kafka in both directions. publish builds a new KafkaSender on each
 * subscription, turns every request message into one record per configured topic, and completes
 * once all records are sent. The sender is closed whatever the outcome. subscribe acts only when
 * the shared consumer is enabled: it resolves the topic list or pattern, builds receiver options
 * from them, and hands the response a flow of records mapped to messages. Both configurations are
 * fixed at construction and read by both paths.
 */
package com.mineza.endpoint.kafka;

import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorConfiguration;
import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.kafka.error.TopicNotFoundException;
import com.mineza.endpoint.kafka.factory.KafkaConsumerTopicConfigurationManager;
import com.mineza.endpoint.kafka.factory.reactor.CustomConsumerFactory;
import com.mineza.endpoint.kafka.factory.reactor.CustomProducerFactory;
import com.mineza.endpoint.kafka.factory.reactor.KafkaReceiverOptionsFactory;
import com.mineza.endpoint.kafka.factory.reactor.KafkaSenderOptionsFactory;

import io.gravitee.common.service.AbstractService;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.connector.Connector;
import io.gravitee.gateway.reactive.api.connector.endpoint.async.EndpointAsyncConnector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.apache.kafka.clients.producer.ProducerRecord;

import reactor.core.publisher.Flux;
import reactor.kafka.receiver.KafkaReceiver;
import reactor.kafka.receiver.ReceiverRecord;
import reactor.kafka.sender.KafkaSender;
import reactor.kafka.sender.SenderRecord;

/**
 * The Kafka endpoint of a message API: publishing sends each request message to the configured
 * topics, subscribing hands the records of the consumer's topics on as response messages.
 */
public class KafkaEndpointConnector extends AbstractService<Connector> implements EndpointAsyncConnector {

    private static final String ENDPOINT_ID = "kafka";
    /** A Confluent schema-registry value starts with a magic byte 0 and a 4-byte schema id. */
    private static final int CONFLUENT_HEADER_LENGTH = 5;

    private final KafkaEndpointConnectorConfiguration configuration;
    private final KafkaEndpointConnectorSharedConfiguration sharedConfiguration;
    /**
     * The option factories and topic manager are created per connector instance and hold no
     * per-request state in the code shown.
     */
    private final KafkaSenderOptionsFactory senderOptionsFactory = new KafkaSenderOptionsFactory();
    private final KafkaReceiverOptionsFactory receiverOptionsFactory = new KafkaReceiverOptionsFactory();
    private final KafkaConsumerTopicConfigurationManager topicConfigurationManager = new KafkaConsumerTopicConfigurationManager();

    public KafkaEndpointConnector(
        KafkaEndpointConnectorConfiguration configuration,
        KafkaEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        this.configuration = configuration;
        this.sharedConfiguration = sharedConfiguration;
    }

    @Override
    public String id() {
        return ENDPOINT_ID;
    }

    @Override
    public Completable publish(HttpExecutionContext ctx) {
        // Deferring creates the sender when the Completable is subscribed, not when publish is
        // called, so each subscription gets its own sender.
        return Completable.defer(() -> {
            KafkaSender<byte[], byte[]> sender = KafkaSender.create(
                CustomProducerFactory.INSTANCE,
                senderOptionsFactory.<byte[], byte[]>createSenderOptions(ctx, configuration, sharedConfiguration)
            );
            // concatMapIterable keeps message order. With topics {a, b}, message m1 becomes
            // records for a and b before m2 is handled, with topic order following the set's
            // iteration. The correlation metadata is null because no result is read.
            Flux<SenderRecord<byte[], byte[], Void>> records = Flux.from(
                ctx.request()
                    .messages()
                    .concatMapIterable(message ->
                        configuration.getTopics().stream().map(topic -> SenderRecord.<byte[], byte[], Void>create(new ProducerRecord<>(topic, message.content().getBytes()), null)).toList()
                    )
            );
            // ignoreElements drops the per-record send results. doFinally closes the sender on
            // completion, error or cancel.
            return Flowable.fromPublisher(sender.send(records)).ignoreElements().doFinally(sender::close);
        });
    }

    @Override
    public Completable subscribe(HttpExecutionContext ctx) {
        // A disabled consumer completes at once and sets no response messages.
        if (!sharedConfiguration.getConsumer().isEnabled()) {
            return Completable.complete();
        }
        // fromCallable runs the possibly blocking topic resolution, including an admin listing, at
        // subscription time, and turns its checked exceptions into errors. doOnSuccess only
        // attaches the lazy receiver flux; records are polled when the response messages are
        // consumed. A TopicNotFoundException interrupts the execution with its own failure, while
        // any other error is passed on.
        return Single.fromCallable(() -> topicConfigurationManager.topicConfiguration(ctx, configuration, sharedConfiguration))
            .flatMap(topics -> receiverOptionsFactory.<byte[], byte[]>createReceiverOptions(ctx, configuration, sharedConfiguration, topics))
            .doOnSuccess(options ->
                ctx.response()
                    .messages(
                        Flowable.fromPublisher(KafkaReceiver.create(CustomConsumerFactory.INSTANCE, options).receive()).map(this::toMessage)
                    )
            )
            .ignoreElement()
            .onErrorResumeNext(error -> error instanceof TopicNotFoundException notFound ? ctx.interruptWith(notFound.toExecutionFailure()) : Completable.error(error));
    }

    private Message toMessage(ReceiverRecord<byte[], byte[]> record) {
        // The offset is acknowledged as the record is converted, before the message goes further
        // downstream.
        record.receiverOffset().acknowledge();
        // Partition 3 and offset 42 give the id 3-42. When encoding is on, the id becomes the
        // Base64 of its UTF-8 bytes: My00Mg==.
        String id = record.partition() + "-" + record.offset();
        // A null value, as in a tombstone record, becomes an empty buffer.
        byte[] value = record.value() == null ? new byte[0] : record.value();
        // The header is stripped only when the flag is set, at least 5 bytes exist and the first
        // is 0. An 8-byte value starting with 0 keeps its last 3 bytes, and a 5-byte value becomes
        // empty.
        if (sharedConfiguration.getConsumer().isRemoveConfluentHeader() && value.length >= CONFLUENT_HEADER_LENGTH && value[0] == 0) {
            value = Arrays.copyOfRange(value, CONFLUENT_HEADER_LENGTH, value.length);
        }
        return new Message(
            sharedConfiguration.getConsumer().isEncodeMessageId() ? Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8)) : id,
            Buffer.buffer(value),
            Map.of("topic", record.topic(), "partition", record.partition(), "offset", record.offset())
        );
    }
}
