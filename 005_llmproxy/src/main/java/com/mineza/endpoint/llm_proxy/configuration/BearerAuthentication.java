package com.mineza.endpoint.llm_proxy.configuration;

import io.gravitee.secrets.api.annotation.Secret;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Sends the token, an expression evaluated per request, as {@code Authorization: Bearer}.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class BearerAuthentication extends Authentication {

    @Secret
    private String bearer;

    public BearerAuthentication() {
        super(AuthenticationType.BEARER);
    }
}
