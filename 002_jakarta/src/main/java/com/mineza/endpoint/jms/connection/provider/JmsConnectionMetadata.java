package com.mineza.endpoint.jms.connection.provider;

/**
 * What a broker URL tells: its scheme, host and port (null when the URL names none).
 */
public record JmsConnectionMetadata(String scheme, String host, Integer port) {}
