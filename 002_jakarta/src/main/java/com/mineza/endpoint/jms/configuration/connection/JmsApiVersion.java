package com.mineza.endpoint.jms.configuration.connection;

/**
 * JMS API versions a connection factory provider can serve.
 */
public enum JmsApiVersion {
    V3,
}
