/*
 * Kafka SASL OAUTHBEARER login callback handler that supplies an access token and SASL extensions
 * from the options of the single JAAS entry. configure must run first: it checks the mechanism and
 * the entry count, keeps the options read-only and builds a JWT consumer used only to read claims.
 * handle then serves each callback in turn. A token callback gets a BasicOAuthBearerToken built
 * from the claims of the access_token option. An extensions callback gets every option whose key
 * starts with the extension prefix.
 */
package com.mineza.endpoint.kafka.security;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.sasl.SaslException;

import lombok.CustomLog;
import lombok.Getter;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.SaslExtensions;
import org.apache.kafka.common.security.auth.SaslExtensionsCallback;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerTokenCallback;
import org.apache.kafka.common.security.oauthbearer.internals.OAuthBearerClientInitialResponse;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

@CustomLog
public class OAuthAuthenticateLoginCallbackHandler implements AuthenticateCallbackHandler {

    /**
     * The options are set by configure and read by both callback paths.
     */
    private Map<String, ?> moduleOptions = null;
    private static final String EXTENSION_PREFIX = "extension_";

    /**
     * handle refuses to run until configure has set this flag.
     */
    @Getter
    private boolean configured = false;

    private JwtConsumer jwtConsumer;

    @Override
    public void configure(Map<String, ?> configs, String saslMechanism, List<AppConfigurationEntry> jaasConfigEntries) {
        if (!"OAUTHBEARER".equals(saslMechanism)) {
            throw new IllegalArgumentException(String.format("Unexpected SASL mechanism: %s", saslMechanism));
        }
        // A null list throws NullPointerException, and a list that is empty, has several entries
        // or holds a null entry is rejected.
        if (Objects.requireNonNull(jaasConfigEntries).size() != 1 || jaasConfigEntries.get(0) == null) {
            throw new IllegalArgumentException(
                String.format(
                    "Must supply exactly 1 non-null JAAS mechanism configuration (size was %d)",
                    jaasConfigEntries.size()
                )
            );
        }
        this.moduleOptions = Collections.unmodifiableMap(jaasConfigEntries.get(0).getOptions());
        // The token is only read for its claims, it is not validated here
        this.jwtConsumer = new JwtConsumerBuilder().setSkipAllValidators().setDisableRequireSignature().setSkipSignatureVerification().build();
        // The flag is set only after the options and the consumer are both in place, so a failed
        // configure leaves the handler unusable.
        this.configured = true;
    }

    @Override
    public void close() {}

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        if (!isConfigured()) {
            throw new IllegalStateException("Callback handler not configured");
        }
        // Callbacks are handled in array order, and the first unsupported one stops the loop;
        // callbacks after it are left unfilled.
        for (Callback c : callbacks) {
            if (c instanceof OAuthBearerTokenCallback tokenCallback) {
                handleTokenCallback(tokenCallback);
            } else if (c instanceof SaslExtensionsCallback extensionsCallback) {
                handleExtensionsCallback(extensionsCallback);
            } else {
                throw new UnsupportedCallbackException(c);
            }
        }
    }

    private void handleTokenCallback(OAuthBearerTokenCallback callback) throws IOException {
        // A callback is filled only once, and one that already carries a token is rejected.
        if (callback.token() != null) {
            throw new IllegalArgumentException("Callback had a token already");
        }
        // The access_token option is cast to String, so an option of another type fails with
        // ClassCastException.
        final String accessToken = (String) moduleOptions.get("access_token");
        log.debug("Retrieved token");
        try {
            JwtClaims claims = this.jwtConsumer.processToClaims(accessToken);

            // JWT exp and iat are in seconds and are turned into milliseconds, e.g. 1700000000
            // becomes 1700000000000.
            // A missing claim stays null; BasicOAuthBearerToken reports a missing start time as 0.
            Long lifeTimeMs = claims.getExpirationTime() != null ? claims.getExpirationTime().getValueInMillis() : null;
            // The JWT subject claim becomes the principal name and may be null.
            String principalName = claims.getSubject();
            Long startTimeMs = claims.getIssuedAt() != null ? claims.getIssuedAt().getValueInMillis() : null;
            // Scopes are split on single spaces; for example "read write" gives {read, write}, and
            // a missing scope claim gives an empty set.
            Set<String> scopes = claims.hasClaim("scope")
                ? Arrays.stream(claims.getClaimValueAsString("scope").split(" ")).collect(Collectors.toSet())
                : Set.of();
            callback.token(new BasicOAuthBearerToken(accessToken, lifeTimeMs, principalName, startTimeMs, scopes));
        } catch (InvalidJwtException | MalformedClaimException e) {
            // Parse and claim errors surface to Kafka as an IOException.
            throw new IOException("Unable to parse the token", e);
        }
    }

    private void handleExtensionsCallback(SaslExtensionsCallback callback) {
        Map<String, String> extensions = new HashMap<>();

        for (Map.Entry<String, ?> configEntry : moduleOptions.entrySet()) {
            String key = configEntry.getKey();
            // Only options named with the prefix become extensions. For example,
            // extension_traceId=abc becomes traceId=abc.
            if (key.startsWith(EXTENSION_PREFIX)) {
                Object valueRaw = configEntry.getValue();
                String value;
                if (valueRaw instanceof String text) {
                    value = text;
                } else {
                    // A value that is not a String is turned into text, so an Integer 5 becomes
                    // "5".
                    value = String.valueOf(valueRaw);
                }

                extensions.put(key.substring(EXTENSION_PREFIX.length()), value);
            }
        }

        SaslExtensions saslExtensions = new SaslExtensions(extensions);
        try {
            // Kafka's own check is applied here, and a failure is reported as a configuration
            // error rather than a SASL error.
            OAuthBearerClientInitialResponse.validateExtensions(saslExtensions);
        } catch (SaslException e) {
            throw new ConfigException(e.getMessage(), e);
        }
        // The extensions are set even when the map is empty.
        callback.extensions(saslExtensions);
    }
}
