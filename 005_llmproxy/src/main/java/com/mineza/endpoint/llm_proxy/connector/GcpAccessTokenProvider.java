/*
 * Gets Google access tokens for one service-account key. The key is parsed and its private key
 * decoded once, when the provider is built. Each exchange signs a fresh JWT assertion, posts it as
 * a form to the token URI and turns the JSON answer into a token with an expiry. The cache decides
 * when an exchange runs. close() ends the cache, which then fails requests with
 * ProviderClosedException and releases the token authority.
 */
package com.mineza.endpoint.llm_proxy.connector;

import com.fasterxml.jackson.databind.JsonNode;

import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.Vertx;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Clock;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.function.Predicate;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

/**
 * Google access tokens for one service-account key: a JWT-bearer assertion signed (RS256) with the
 * key's {@code private_key} for its {@code client_email}, exchanged at the key's {@code token_uri}.
 * The token is kept until shortly before it expires.
 */
public class GcpAccessTokenProvider {

    private static final String SCOPE = "https://www.googleapis.com/auth/cloud-platform";
    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    /**
     * The lifetime of each assertion. It is also the token lifetime assumed when the answer has no
     * expires_in.
     */
    private static final long ASSERTION_LIFETIME_SECONDS = 3600;

    private final TokenCache cache;

    /**
     * @param keyJson the service-account key JSON
     * @param vertx the Vert.x instance the token calls run on
     * @param tokenUriAllowed accepts the key's {@code token_uri}; a refused one fails every token request
     */
    public GcpAccessTokenProvider(String keyJson, Vertx vertx, Predicate<String> tokenUriAllowed) {
        // Parsing happens here, so a broken key fails when the endpoint is created rather than on
        // the first request.
        JsonNode key = TokenAuthority.json(keyJson, () -> new GcpAuthenticationException("The service account key is not JSON"));
        String clientEmail = key.path("client_email").asText();
        String tokenUri = key.path("token_uri").asText();
        PrivateKey privateKey = privateKey(key.path("private_key").asText());
        // A token_uri that is not a valid URI fails here, before the allowance check ever runs.
        TokenAuthority authority = TokenAuthority.at(vertx, URI.create(tokenUri), "gcp-token");
        this.cache = TokenCache.serving(
            Clock.systemUTC(),
            new TokenCache.TokenExchange() {
                @Override
                public Single<TokenCache.Token> exchange() {
                    // The check runs on each exchange, so a refused URI still lets the provider be
                    // built but fails every token request.
                    if (!tokenUriAllowed.test(tokenUri)) {
                        return Single.error(new GcpAuthenticationException("The token_uri " + tokenUri + " is not allowed"));
                    }
                    // fromCallable defers signing until subscription, so each exchange carries its
                    // own issue and expiry times, and a signing error becomes the Single's error.
                    return Single.fromCallable(() -> assertion(clientEmail, tokenUri, privateKey))
                        .flatMap(assertion -> {
                            // The compact JWS uses only base64url characters and dots, which are
                            // safe to place in a form body without encoding.
                            String form = "grant_type=" + URLEncoder.encode(JWT_BEARER, StandardCharsets.UTF_8) + "&assertion=" + assertion;
                            var request = new TokenRequest.Post(
                                URI.create(tokenUri).getRawPath(),
                                Map.of("Content-Type", "application/x-www-form-urlencoded", "Accept", "application/json"),
                                form
                            );
                            return authority.body(
                                request,
                                rejection -> new GcpAuthenticationException("The token endpoint answered HTTP " + rejection.status())
                            );
                        })
                        .map(body -> {
                            JsonNode token = TokenAuthority.json(body, () -> new GcpAuthenticationException("The token answer is not JSON"));
                            if (!token.path("access_token").isTextual()) {
                                throw new GcpAuthenticationException("The token answer has no access_token");
                            }
                            // Expiry is counted from receipt of the answer. For example,
                            // expires_in 3599 gives now plus 3599 seconds, and a missing
                            // expires_in gives now plus 3600.
                            Instant expiresAt = Instant.now().plusSeconds(token.path("expires_in").asLong(ASSERTION_LIFETIME_SECONDS));
                            return new TokenCache.Token(token.path("access_token").asText(), expiresAt);
                        });
                }

                @Override
                public RuntimeException closedError() {
                    return new ProviderClosedException();
                }

                @Override
                public void release() {
                    authority.release();
                }
            }
        );
    }

    public Single<String> getAccessToken() {
        return cache.accessToken();
    }

    public void close() {
        cache.close();
    }

    private static String assertion(String clientEmail, String tokenUri, PrivateKey privateKey) throws Exception {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(clientEmail);
        claims.setSubject(clientEmail);
        claims.setAudience(tokenUri);
        claims.setClaim("scope", SCOPE);
        claims.setIssuedAtToNow();
        // 3600 / 60f gives 60.0, so the assertion expires an hour after it is issued.
        claims.setExpirationTimeMinutesInTheFuture(ASSERTION_LIFETIME_SECONDS / 60f);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(privateKey);
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    private static PrivateKey privateKey(String pem) {
        try {
            // Strips the PEM armor lines and all whitespace, then decodes the rest as a PKCS#8 RSA
            // key. A key in another encoding fails to decode and is reported below.
            String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            throw new GcpAuthenticationException("The service account key holds no usable private_key", e);
        }
    }

    /**
     * The failure of a token request made after the provider was closed.
     */
    public static class ProviderClosedException extends GcpAuthenticationException {
        /**
         * Extends GcpAuthenticationException, so handlers of that type also catch requests made
         * after close.
         */
        public ProviderClosedException() {
            super("The service account token provider is closed");
        }
    }
}
