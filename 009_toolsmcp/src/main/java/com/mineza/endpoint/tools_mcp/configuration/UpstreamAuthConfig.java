package com.mineza.endpoint.tools_mcp.configuration;

import io.gravitee.secrets.api.annotation.Secret;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How the gateway authenticates to an upstream server. {@code type} is one of the constants below
 * (compared ignoring case).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UpstreamAuthConfig {

    public static final String TYPE_NONE = "NONE";
    /** The client's own credential is forwarded to the upstream. */
    public static final String TYPE_PASSTHROUGH = "PASSTHROUGH";
    /** Interactive OAuth: the user authorizes, and the token it yields is used upstream. */
    public static final String TYPE_ELICITATION_OAUTH = "ELICITATION_OAUTH";

    private String type;
    private String authorizeUrl;
    private String tokenUrl;
    private String clientId;

    @Secret
    private String clientSecret;

    private List<String> scopes;
    private String audience;

    @Secret
    private String token;

    @Secret
    private String apiKey;

    private String apiKeyHeader;
    private String username;

    @Secret
    private String password;

    public boolean isPassthrough() {
        return TYPE_PASSTHROUGH.equalsIgnoreCase(type);
    }

    public boolean isElicitationOAuth() {
        return TYPE_ELICITATION_OAUTH.equalsIgnoreCase(type);
    }

    /**
     * Whether this configuration brings a credential of its own: neither none nor passthrough.
     */
    public boolean hasCredential() {
        return type != null && !type.isBlank() && !TYPE_NONE.equalsIgnoreCase(type) && !isPassthrough();
    }
}
