package com.mineza.endpoint.tools_arazzo.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.gravitee.secrets.api.annotation.Secret;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How the backend calls under {@code baseUrl} authenticate. {@code type} is one of NONE, BEARER,
 * API_KEY, BASIC, PASSTHROUGH (the caller's bearer), CLIENT_CREDENTIALS or TOKEN_EXCHANGE (OAuth
 * grants against {@code tokenUrl}), compared ignoring case; no type means none.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class StepAuthConfig {

    public static final String DEFAULT_API_KEY_HEADER = "X-API-Key";

    private String type;
    private String baseUrl;

    @Secret
    private String token;

    @Secret
    private String apiKey;

    private String apiKeyHeader;
    private String username;

    @Secret
    private String password;

    private String tokenUrl;
    private String clientId;

    @Secret
    private String clientSecret;

    private List<String> scopes;
    private String audience;

    public String getEffectiveApiKeyHeader() {
        return apiKeyHeader != null && !apiKeyHeader.isBlank() ? apiKeyHeader : DEFAULT_API_KEY_HEADER;
    }

    public boolean isNone() {
        return type == null || type.isBlank() || is("NONE");
    }

    public boolean isBearer() {
        return is("BEARER");
    }

    public boolean isApiKey() {
        return is("API_KEY");
    }

    public boolean isBasic() {
        return is("BASIC");
    }

    public boolean isPassthrough() {
        return is("PASSTHROUGH");
    }

    public boolean isClientCredentials() {
        return is("CLIENT_CREDENTIALS");
    }

    public boolean isTokenExchange() {
        return is("TOKEN_EXCHANGE");
    }

    private boolean is(String name) {
        return name.equalsIgnoreCase(type);
    }
}
