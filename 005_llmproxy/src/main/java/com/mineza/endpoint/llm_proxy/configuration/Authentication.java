/*
 * Binds upstream credentials from JSON. The type property picks one of four final subclasses, and
 * each subclass's constructor fixes that same type on the instance. The sealed class admits no
 * other kind.
 */
package com.mineza.endpoint.llm_proxy.configuration;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Upstream credentials, bound from JSON by their {@code type}.
 */
@Getter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = NoneAuthentication.class, name = "NONE"),
    @JsonSubTypes.Type(value = ApiKeyAuthentication.class, name = "API_KEY"),
    @JsonSubTypes.Type(value = BearerAuthentication.class, name = "BEARER"),
    @JsonSubTypes.Type(value = ServiceAccountAuthentication.class, name = "SERVICE_ACCOUNT"),
})
public abstract sealed class Authentication
    permits NoneAuthentication, ApiKeyAuthentication, BearerAuthentication, ServiceAccountAuthentication {

    // Set only by the subclass constructors. Because the type is an existing property, the type
    // value read from JSON matches the class that was chosen.
    private final AuthenticationType type;

    protected Authentication(AuthenticationType type) {
        this.type = type;
    }
}
