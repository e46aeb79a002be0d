/*
 * Holds the key for the SERVICE_ACCOUNT authentication type, marked @Secret, plus the name of the
 * internal context attribute from which LLMConnector reads the bearer token it sends upstream.
 */
package com.mineza.endpoint.llm_proxy.configuration;

import io.gravitee.secrets.api.annotation.Secret;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode(callSuper = true)
public final class ServiceAccountAuthentication extends Authentication {

    /**
     * LLMConnector reads this internal attribute per request, and sends no Authorization header
     * when it is empty or unset.
     */
    public static final String ATTR_SERVICE_ACCESS_TOKEN = "service_account.access_token";

    @Secret
    @Getter
    @Setter
    private String serviceAccountKey;

    public ServiceAccountAuthentication() {
        super(AuthenticationType.SERVICE_ACCOUNT);
    }

    public ServiceAccountAuthentication(String serviceAccountKey) {
        this();
        this.serviceAccountKey = serviceAccountKey;
    }
}
