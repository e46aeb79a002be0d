package com.mineza.endpoint.kafka.configuration.security.sasl;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum SaslMechanism {
    GSSAPI("GSSAPI"),
    PLAIN("PLAIN"),
    SCRAM_SHA_256("SCRAM-SHA-256"),
    SCRAM_SHA_512("SCRAM-SHA-512"),
    OAUTHBEARER("OAUTHBEARER"),
    AWS_MSK_IAM("AWS_MSK_IAM");

    /** The value of Kafka's sasl.mechanism, also read and written in JSON. */
    @JsonValue
    private final String value;
}
