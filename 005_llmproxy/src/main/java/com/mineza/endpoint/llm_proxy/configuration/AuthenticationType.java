package com.mineza.endpoint.llm_proxy.configuration;

/**
 * How the endpoint authenticates to the LLM provider; the value of the authentication's
 * {@code type} field.
 */
public enum AuthenticationType {
    NONE,
    API_KEY,
    BEARER,
    SERVICE_ACCOUNT,
}
