/*
 * Store formats, each serialized to JSON through @JsonValue as its string value, which matches the
 * constant's name.
 */
package com.mineza.endpoint.kafka.configuration.security.ssl;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum StoreType {

    NONE("NONE"),
    PEM("PEM"),
    PKCS12("PKCS12"),
    JKS("JKS");

    @JsonValue
    private final String value;
}
