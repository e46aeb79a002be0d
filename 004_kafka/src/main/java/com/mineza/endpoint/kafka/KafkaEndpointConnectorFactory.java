/*
 * Builds a KafkaEndpointConnector by binding its two JSON strings with one shared ObjectMapper. A
 * null shared configuration is read as an empty object, so its consumer and producer defaults
 * still apply. Any JSON failure is rethrown as an EndpointConfigurationException.
 */
package com.mineza.endpoint.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorConfiguration;
import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.kafka.error.EndpointConfigurationException;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorFactory;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;

/**
 * Creates the Kafka endpoint from its configuration and the group's shared configuration.
 */
public class KafkaEndpointConnectorFactory implements EndpointConnectorFactory<KafkaEndpointConnector> {

    /**
     * A configured ObjectMapper can be shared across threads for reading, so one instance serves
     * every call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public KafkaEndpointConnector createConnector(DeploymentContext deploymentContext, String configuration, String sharedConfiguration) {
        try {
            // Binding {} yields a producer whose compression type is none; the consumer falls back
            // to its own defaults.
            return new KafkaEndpointConnector(
                MAPPER.readValue(configuration, KafkaEndpointConnectorConfiguration.class),
                MAPPER.readValue(sharedConfiguration == null ? "{}" : sharedConfiguration, KafkaEndpointConnectorSharedConfiguration.class)
            );
        } catch (JsonProcessingException e) {
            // JsonProcessingException covers malformed JSON and unknown or mistyped fields, which
            // Jackson rejects by default. The cause is kept for diagnosis.
            throw new EndpointConfigurationException("Invalid Kafka endpoint configuration", e);
        }
    }
}
