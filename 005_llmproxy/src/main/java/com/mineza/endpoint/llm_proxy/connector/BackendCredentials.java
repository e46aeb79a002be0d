package com.mineza.endpoint.llm_proxy.connector;

import com.mineza.endpoint.llm_proxy.configuration.ApiKeyAuthentication;
import com.mineza.endpoint.llm_proxy.configuration.Authentication;
import com.mineza.endpoint.llm_proxy.configuration.BearerAuthentication;
import com.mineza.endpoint.llm_proxy.configuration.ManagedIdentityAuthentication;
import com.mineza.endpoint.llm_proxy.configuration.NoneAuthentication;
import com.mineza.endpoint.llm_proxy.configuration.ServiceAccountAuthentication;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * What a backend config authenticates with, closed over the five credential modes: a switch over
 * this requires every mode.
 */
public sealed interface BackendCredentials {
    /**
     * A static API key.
     *
     * @param configured the authentication the key came from
     */
    record ApiKey(ApiKeyAuthentication configured) implements BackendCredentials {}

    /**
     * A static bearer token.
     *
     * @param configured the authentication the token came from
     */
    record Bearer(BearerAuthentication configured) implements BackendCredentials {}

    /** A service-account token. */
    record ServiceAccountToken() implements BackendCredentials {}

    /**
     * A token minted from the host's managed identity.
     *
     * @param tokens the token provider backing the identity
     */
    record ManagedIdentity(AzureManagedIdentityTokenProvider tokens) implements BackendCredentials {}

    /** No authentication. */
    record None() implements BackendCredentials {}

    /**
     * Downcasts the user-facing authentication to the mode's payload. The {@code tokens} argument
     * is ignored for every mode but {@link ManagedIdentity} - where it must be non-null, or
     * this throws a {@link NullPointerException}.
     *
     * @param authentication the configured authentication
     * @param tokens the managed identity's token provider
     * @return the typed mode
     */
    static BackendCredentials of(@Nullable Authentication authentication, @Nullable AzureManagedIdentityTokenProvider tokens) {
        // The case null branch maps an absent authentication to None instead of throwing. With no
        // default branch, a new Authentication mode fails to compile until it is handled here.
        return switch (authentication) {
            case null -> new None();
            case ApiKeyAuthentication apiKey -> new ApiKey(apiKey);
            case BearerAuthentication bearer -> new Bearer(bearer);
            case ServiceAccountAuthentication ignored -> new ServiceAccountToken();
            // Only this branch reads tokens, so a null provider is harmless for every other mode.
            case ManagedIdentityAuthentication ignored -> new ManagedIdentity(
                Objects.requireNonNull(tokens, "authenticating as a managed identity needs a token provider")
            );
            // An explicit none and an absent authentication yield the same None.
            case NoneAuthentication ignored -> new None();
        };
    }
}
