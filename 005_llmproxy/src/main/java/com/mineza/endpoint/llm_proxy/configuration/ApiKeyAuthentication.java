package com.mineza.endpoint.llm_proxy.configuration;

import io.gravitee.secrets.api.annotation.Secret;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Sends the API key, an expression evaluated per request, in the named header.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class ApiKeyAuthentication extends Authentication {

    @Secret
    private String apiKey;

    private String headerName;

    public ApiKeyAuthentication() {
        super(AuthenticationType.API_KEY);
    }
}
