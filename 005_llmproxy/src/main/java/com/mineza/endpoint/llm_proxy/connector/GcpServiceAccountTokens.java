package com.mineza.endpoint.llm_proxy.connector;

import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.Vertx;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Google service-account tokens: one {@link GcpAccessTokenProvider} per service-account key,
 * keyed by the key's SHA-256 fingerprint and shared by every request using that key.
 */
public final class GcpServiceAccountTokens {

    /** The most providers kept; past it, the least recently used one is closed. */
    static final int MAX_KEYS = 8;

    private final Function<String, GcpAccessTokenProvider> providerFactory;

    // Access order: the eldest entry is the least recently used.
    private final LinkedHashMap<String, GcpAccessTokenProvider> providers = new LinkedHashMap<>(16, 0.75f, true);
    private boolean closed;

    /**
     * Creates the registry of service-account providers.
     *
     * @param vertx the Vert.x instance the providers run on
     * @param tokenUriAllowed the check each provider applies to its key's {@code token_uri}
     */
    public GcpServiceAccountTokens(Vertx vertx, Predicate<String> tokenUriAllowed) {
        this(keyJson -> new GcpAccessTokenProvider(keyJson, vertx, tokenUriAllowed));
    }

    /**
     * Builds providers with the given factory (tests).
     *
     * @param providerFactory builds the provider for a key's JSON
     */
    GcpServiceAccountTokens(Function<String, GcpAccessTokenProvider> providerFactory) {
        this.providerFactory = providerFactory;
    }

    /**
     * Mints or reuses the access token of a service-account key.
     *
     * <p>A provider closed under the request (for instance by eviction) fails with
     * {@link GcpAccessTokenProvider.ProviderClosedException}: the request is then retried once
     * against the provider the registry now holds for the key.
     *
     * @param serviceAccountKeyJson the key JSON
     * @return a Google access token
     */
    public Single<String> accessToken(String serviceAccountKeyJson) {
        // The retry happens once only: a second ProviderClosedException, or any other error,
        // reaches the caller. defer makes each attempt look up the provider when subscribed, so
        // the retry sees whatever provider replaced the closed one.
        return Single.defer(() -> providerFor(serviceAccountKeyJson).getAccessToken()).onErrorResumeNext(error ->
            error instanceof GcpAccessTokenProvider.ProviderClosedException
                ? Single.defer(() -> providerFor(serviceAccountKeyJson).getAccessToken())
                : Single.error(error)
        );
    }

    /**
     * The provider for a key, built and cached if none is; a key that arrives while closed fails as a stopped endpoint.
     *
     * @param serviceAccountKeyJson the key JSON naming the provider
     * @return the provider for the key
     */
    GcpAccessTokenProvider providerFor(String serviceAccountKeyJson) {
        // Hashed outside the lock. The exact bytes count, so the same key with different
        // whitespace gets its own provider.
        var id = fingerprint(serviceAccountKeyJson);
        synchronized (providers) {
            if (closed) {
                throw stopped();
            }
            var known = providers.get(id);
            if (known != null) {
                return known;
            }
        }

        // Built outside the lock: construction may throw or take time.
        var candidate = providerFactory.apply(serviceAccountKeyJson);

        GcpAccessTokenProvider provider;
        GcpAccessTokenProvider evictee = null;
        GcpAccessTokenProvider discarded = null;
        // Checked again under the lock, because while the candidate was built the registry may
        // have closed or another request may have stored a provider for this key.
        synchronized (providers) {
            if (closed) {
                discarded = candidate;
                provider = null;
            } else if ((provider = providers.get(id)) != null) {
                discarded = candidate; // Another request's candidate won the race.
            } else {
                provider = candidate;
                providers.put(id, provider);
                // Access order means the get() calls above count as use. With eight keys cached, a
                // ninth evicts the one that was looked up longest ago.
                if (providers.size() > MAX_KEYS) {
                    var eldest = providers.entrySet().iterator().next();
                    evictee = eldest.getValue();
                    providers.remove(eldest.getKey());
                }
            }
        }
        // Closed outside the lock. Requests still using the evictee fail with
        // ProviderClosedException, which accessToken retries once against a fresh provider.
        if (evictee != null) {
            evictee.close();
        }
        if (discarded != null) {
            discarded.close();
        }
        // provider is null only when the registry closed during construction, and that candidate
        // was already closed above.
        if (provider == null) {
            throw stopped();
        }
        return provider;
    }

    /**
     * The failure of a request to a stopped registry.
     *
     * @return the stopped-endpoint failure
     */
    private static GcpAuthenticationException stopped() {
        return new GcpAuthenticationException("The endpoint is stopped");
    }

    /**
     * Closes every cached provider; later requests are refused.
     */
    public void close() {
        List<GcpAccessTokenProvider> toClose;
        synchronized (providers) {
            // Set before the copy, so a candidate that finishes construction after this is
            // discarded at the second check and never cached past close.
            closed = true;
            toClose = new ArrayList<>(providers.values());
            providers.clear();
        }
        toClose.forEach(GcpAccessTokenProvider::close);
    }

    /** Providers cached. @return the number of cached providers */
    int size() {
        synchronized (providers) {
            return providers.size();
        }
    }

    /** The key's identity in the registry. @return the hex SHA-256 digest of the key JSON */
    private static String fingerprint(String serviceAccountKeyJson) {
        try {
            var digest = MessageDigest.getInstance("SHA-256").digest(serviceAccountKeyJson.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to throw.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
