/*
 * Immutable OAuth bearer token that Kafka's OAUTHBEARER login uses. Every accessor returns the
 * value given to the constructor, except that a null start time is reported as 0.
 */
package com.mineza.endpoint.kafka.security;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.ToString;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerToken;

@AllArgsConstructor
@ToString
public class BasicOAuthBearerToken implements OAuthBearerToken {

    private final String token;
    private final Long lifetimeMs;
    private final String principalName;
    private final Long startTimeMs;
    private final Set<String> scopes;

    @Override
    public String value() {
        return token;
    }

    @Override
    public Set<String> scope() {
        // The set passed to the constructor is returned as it is, not copied.
        return scopes;
    }

    @Override
    public long lifetimeMs() {
        return lifetimeMs;
    }

    @Override
    public String principalName() {
        return principalName;
    }

    @Override
    public Long startTimeMs() {
        return startTimeMs != null ? startTimeMs : 0L;
    }
}
