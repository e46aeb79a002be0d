package com.mineza.endpoint.kafka.configuration.security;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum SecurityProtocol {
    PLAINTEXT("PLAINTEXT"),
    SSL("SSL"),
    SASL_PLAINTEXT("SASL_PLAINTEXT"),
    SASL_SSL("SASL_SSL");

    /** The value of Kafka's security.protocol, also read and written in JSON. */
    @JsonValue
    private final String value;
}
