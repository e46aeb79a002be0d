package com.mineza.endpoint.jms.connection.provider;

import jakarta.jms.ConnectionFactory;

/**
 * A connection factory together with what its broker URL tells.
 */
public record JmsConnectionFactoryWithMetadata(ConnectionFactory connectionFactory, JmsConnectionMetadata metadata) {}
