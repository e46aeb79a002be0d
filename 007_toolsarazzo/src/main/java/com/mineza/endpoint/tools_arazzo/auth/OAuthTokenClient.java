/*
 * Builds an OAuth token request as a URL-encoded form, posts it through the given TokenHttpCaller
 * to the config's tokenUrl, and reads access_token from the JSON answer. Each public grant fills
 * its own form fields. token then adds the client fields and sends the form. A non-2xx status or a
 * non-text access_token becomes null.
 */
package com.mineza.endpoint.tools_arazzo.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.endpoint.tools_arazzo.configuration.StepAuthConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Fetches step tokens with the two OAuth grants, each a form POST to the step's {@code tokenUrl}.
 * A refused or malformed answer gives no token.
 */
public class OAuthTokenClient {

    static final String TOKEN_EXCHANGE_GRANT = "urn:ietf:params:oauth:grant-type:token-exchange";
    static final String ACCESS_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:access_token";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final TokenHttpCaller caller;

    public OAuthTokenClient(TokenHttpCaller caller) {
        this.caller = caller;
    }

    public String clientCredentialsToken(StepAuthConfig config) throws IOException {
        // A LinkedHashMap keeps insertion order, so grant_type leads the body, e.g.
        // grant_type=client_credentials&client_id=arazzo&client_secret=s when scopes and audience
        // are unset.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "client_credentials");
        return token(config, form);
    }

    public String tokenExchangeToken(StepAuthConfig config, String subjectToken) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", TOKEN_EXCHANGE_GRANT);
        // The caller's token goes in as the subject and is always typed as an access token.
        form.put("subject_token", subjectToken);
        form.put("subject_token_type", ACCESS_TOKEN_TYPE);
        return token(config, form);
    }

    private String token(StepAuthConfig config, Map<String, String> form) throws IOException {
        form.put("client_id", config.getClientId());
        form.put("client_secret", config.getClientSecret());
        if (config.getScopes() != null && !config.getScopes().isEmpty()) {
            // Scopes join with spaces, which URLEncoder then turns into '+', e.g. [read, write]
            // becomes scope=read+write.
            form.put("scope", String.join(" ", config.getScopes()));
        }
        form.put("audience", config.getAudience());
        String body = form.entrySet()
            .stream()
            .filter(entry -> entry.getValue() != null)
            .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"));
        TokenHttpCaller.Response response = caller.post(config.getTokenUrl(), Map.of("Accept", "application/json"), "application/x-www-form-urlencoded", body);
        // Any status outside 200..299 yields null rather than an exception.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            return null;
        }
        JsonNode token = OBJECT_MAPPER.readTree(response.body()).path("access_token");
        // A missing, null or non-string access_token also yields null.
        return token.isTextual() ? token.asText() : null;
    }
}
