/*
 * Sealed hierarchy of runtime failures that explain why no managed identity token could be
 * obtained. LLMConnectorFactory turns each case into a gateway failure: Throttled becomes a 503
 * with a Retry-After header, Unavailable becomes a 502 carrying its own message, and
 * ProviderClosed becomes a 502 with the generic authentication message. Any other throwable also
 * becomes that generic 502.
 */
package com.mineza.endpoint.llm_proxy.connector;

import org.jspecify.annotations.Nullable;

/**
 * Why no managed identity token could be obtained.
 */
public abstract sealed class ManagedIdentityException extends RuntimeException
        permits ManagedIdentityException.Unavailable, ManagedIdentityException.Throttled,
        ManagedIdentityException.ProviderClosed {

    /**
     * Package-private, so together with the permits clause only the three nested cases extend this
     * type.
     */
    ManagedIdentityException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    /**
     * Obtaining a token failed.
     */
    public static final class Unavailable extends ManagedIdentityException {

        public Unavailable(String message) {
            this(message, null);
        }

        public Unavailable(String message, @Nullable Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The token request was refused by throttling; carries how long to wait before retrying.
     */
    public static final class Throttled extends ManagedIdentityException {

        private final long retryAfterSeconds;

        /**
         * The seconds are kept as given, and the factory writes them unchanged into the
         * Retry-After response header.
         */
        public Throttled(String message, long retryAfterSeconds) {
            super(message, null);
            this.retryAfterSeconds = retryAfterSeconds;
        }

        /**
         * Seconds to wait before retrying.
         */
        public long retryAfterSeconds() {
            return retryAfterSeconds;
        }
    }

    /**
     * The token provider was closed.
     */
    public static final class ProviderClosed extends ManagedIdentityException {

        public ProviderClosed() {
            super("The Azure managed identity provider is closed", null);
        }
    }
}
