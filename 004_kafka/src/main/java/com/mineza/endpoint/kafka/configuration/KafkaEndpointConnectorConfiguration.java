package com.mineza.endpoint.kafka.configuration;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorConfiguration;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The Kafka endpoint: the brokers it connects to and the topics published messages go to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class KafkaEndpointConnectorConfiguration implements EndpointConnectorConfiguration {

    private String bootstrapServers;

    /** Each published message is sent to every one of these topics. */
    private Set<String> topics;
}
