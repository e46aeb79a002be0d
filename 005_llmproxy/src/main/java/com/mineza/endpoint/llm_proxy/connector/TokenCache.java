package com.mineza.endpoint.llm_proxy.connector;

import io.reactivex.rxjava3.core.Single;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Caches one access token and hands it to the request path: a request that finds the token stale
 * or missing shares the exchange already in flight rather than starting its own.
 *
 * <p>{@link TokenExchange} is the one variation point: the vendor protocol behind the token.
 */
class TokenCache {

    /**
     * The margin shrinks for short-lived tokens; see Cached.at.
     */
    private static final Duration REFRESH_MARGIN = Duration.ofMinutes(5);

    /**
     * One vendor's token protocol, seen by {@link TokenCache} alone: the exchange itself, the
     * failure a request observes once the cache is closed, and the release of its resources.
     */
    interface TokenExchange {
        Single<Token> exchange();

        /** The failure a request receives once {@link TokenCache#close} has been called. */
        RuntimeException closedError();

        /** Releases the protocol's resources; run once the exchange has settled or never started. */
        void release();
    }

    /** An access token, and when it expires. */
    record Token(String accessToken, Instant expiresAt) {}

    /**
     * {@code closed} is checked, and a new exchange published to {@code inFlight}, under the
     * {@code lifecycle} monitor that {@link #close} takes, so no exchange can start after close.
     * The three atomics are read and written outside it; {@code cached} is dropped on any failure
     * of the exchange.
     */
    private final Clock clock;
    private final TokenExchange source;
    private final AtomicReference<Cached> cached = new AtomicReference<>();
    /**
     * When a forget was last accepted; null until the first one.
     */
    private final AtomicReference<Instant> forgottenAt = new AtomicReference<>();
    /** The one exchange in flight, shared by every request waiting on a stale or missing token. */
    private final AtomicReference<Single<String>> inFlight = new AtomicReference<>();

    private final Object lifecycle = new Object();
    private boolean closed;

    private record Cached(Token token, Instant refreshAt) {
        /**
         * Refreshes {@code REFRESH_MARGIN} before expiry, or at half the remaining lifetime when
         * that is shorter; an already expired token is refreshed at its expiry.
         */
        static Cached at(Token token, Instant now) {
            Duration life = Duration.between(now, token.expiresAt());
            // With 60 minutes left, the margin is 5 and refresh is at 55; with 6 left, it is 3 and
            // refresh is at 3; an expired token refreshes at expiry, which is already past.
            Duration margin = life.isNegative() ? Duration.ZERO : min(REFRESH_MARGIN, life.dividedBy(2));
            return new Cached(token, token.expiresAt().minus(margin));
        }

        private static Duration min(Duration a, Duration b) {
            return a.compareTo(b) <= 0 ? a : b;
        }
    }

    private TokenCache(Clock clock, TokenExchange source) {
        this.clock = clock;
        this.source = source;
    }

    static TokenCache serving(Clock clock, TokenExchange source) {
        return new TokenCache(clock, source);
    }

    /**
     * The bearer token to present, exchanging for one only when the cached one is stale or missing;
     * concurrent requests share the in-flight exchange. A failed exchange is returned to the
     * request and drops the cached token, so the next request retries.
     */
    Single<String> accessToken() {
        Cached current = cached.get();
        // The check is strict, so a token is stale at exactly refreshAt.
        if (current != null && clock.instant().isBefore(current.refreshAt())) {
            return Single.just(current.token().accessToken());
        }
        return getOrCreateExchange();
    }

    private Single<String> getOrCreateExchange() {
        // Fast path without taking the monitor.
        Single<String> existing = inFlight.get();
        // This may hand out an exchange started before close; that exchange still completes
        // normally.
        if (existing != null) {
            return existing;
        }
        synchronized (lifecycle) {
            if (closed) {
                return Single.error(source.closedError());
            }
            // Re-checked under the monitor so only one exchange is started.
            existing = inFlight.get();
            if (existing != null) {
                return existing;
            }
            // The token is stored before inFlight is cleared, so a later request is answered from the cache.
            Single<String> started = source
                .exchange()
                .doOnSuccess(token -> cached.set(Cached.at(token, clock.instant())))
                .doOnError(e -> cached.set(null))
                .map(Token::accessToken)
                .doOnEvent((token, error) -> inFlight.set(null))
                .cache();
            // cache() starts the exchange on its first subscriber only and replays the result to
            // every later one, so all waiting requests share one call.
            inFlight.set(started);
            return started;
        }
    }

    /**
     * Forgets the cached token, so that the next request exchanges again. At most once per
     * {@code window} of {@link Clock#instant()}, so a stream of rejected calls cannot turn into a
     * stream of exchanges; a forget inside the window is declined, and reports so.
     */
    boolean invalidateAtMostEvery(Duration window) {
        Instant last = forgottenAt.get();
        Instant now = clock.instant();
        // With a 10s window and a forget at t=0, a call at t=5 is declined and one at t=10 is
        // accepted; the CAS lets only one of two racing callers win.
        if ((last != null && last.plus(window).isAfter(now)) || !forgottenAt.compareAndSet(last, now)) {
            return false;
        }
        // Only the cached token is dropped; an exchange already in flight is left to finish and
        // will store its token.
        cached.set(null);
        return true;
    }

    /**
     * Forbids any further exchange and releases the protocol once the exchange in flight, if any,
     * has settled. A failed exchange counts as settled. Idempotent.
     */
    void close() {
        Single<String> pending;
        synchronized (lifecycle) {
            if (closed) {
                return;
            }
            closed = true;
            // Read under the monitor, so no exchange can be published after this one.
            pending = inFlight.get();
        }
        if (pending == null) {
            source.release();
        } else {
            // onErrorComplete makes a failed exchange still run release; subscribing to the cached
            // exchange shares its result rather than exchanging again.
            pending.ignoreElement().onErrorComplete().subscribe(source::release);
        }
    }
}
