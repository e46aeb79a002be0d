package com.mineza.endpoint.llm_proxy.connector;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.ManagedIdentitySelection;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.RxHelper;
import io.vertx.rxjava3.core.Vertx;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Mints access tokens from the Azure identity service of this host: the metadata service, or,
 * with workload identity, a federated exchange at the authority {@code AZURE_AUTHORITY_HOST}
 * points at. Tokens are served and cached through {@link TokenCache}.
 */
public class AzureManagedIdentityTokenProvider implements TokenCache.TokenExchange {

    private static final Logger log = NodeLoggerFactory.getLogger(AzureManagedIdentityTokenProvider.class);

    static final String TEMPORARILY_UNAVAILABLE =
        "The Azure identity service of this host is temporarily unable to answer; the request can be retried";
    static final String NO_TOKEN = "The Azure identity service answered without an access token";
    static final String NOT_AN_ANSWER = "The Azure identity service answered something that is not a token";
    static final String NO_EXPIRY = "The Azure identity service answered without a usable expiry";
    static final String FEDERATION_REFUSED =
        "Entra refused the workload identity of this host: check the client ID and the federated " +
        "credential that ties it to this pod's service account";
    static final String UNREACHABLE =
        "The Azure identity service of this host could not be reached: this gateway may not be running on Azure, or " +
        "link-local egress may be filtered";

    /** The waits before each retry of a throttled request, scheduled on the connector's event loop. */
    private static final long[] RETRY_DELAYS_MS = { 200L, 1_000L };

    private static final Duration FORGET_AT_MOST_EVERY = Duration.ofSeconds(30);

    private static final long DEFAULT_RETRY_AFTER_SECONDS = 5L;
    /**
     * Equals the 70 second ceiling that retryAfter clamps a header to. It applies when a 410
     * carries no readable hint.
     */
    private static final long NOT_READY_RETRY_AFTER_SECONDS = 70L;

    private final AzureIdentityService endpoint;
    private final boolean identityNamed;
    private final String identity;
    private final TokenAuthority authority;
    private final Scheduler retryScheduler;
    private final Clock clock;

    private final TokenCache tokens;

    /** Selects the identity endpoint and the token authority that serves it. */
    public AzureManagedIdentityTokenProvider(
        Vertx vertx,
        AzureManagedIdentitySettings settings,
        ManagedIdentitySelection selection,
        Map<String, String> env
    ) {
        this(vertx, settings, selection, env, Clock.systemUTC());
    }

    /** As {@link #AzureManagedIdentityTokenProvider(Vertx, AzureManagedIdentitySettings, ManagedIdentitySelection, Map)}, against the given clock (tests). */
    AzureManagedIdentityTokenProvider(
        Vertx vertx,
        AzureManagedIdentitySettings settings,
        ManagedIdentitySelection selection,
        Map<String, String> env,
        Clock clock
    ) {
        this.clock = clock;
        this.identityNamed = selection.namesAnIdentity();
        this.identity =
            selection.namesAnIdentity()
                ? "the user-assigned identity selected by %s=%s".formatted(selection.selectorType(), selection.selectorValue())
                : "the host's system-assigned identity";

        this.endpoint = AzureIdentityService.detect(settings, selection, env);
        // Workload identity takes its authority from AZURE_AUTHORITY_HOST, so a configured
        // endpoint only earns a warning, not a failure.
        if (endpoint instanceof AzureIdentityService.WorkloadIdentity && settings.endpoint() != null) {
            log.warn("azure.managedIdentity.endpoint does not apply to workload identity and is ignored: set AZURE_AUTHORITY_HOST to redirect the exchange");
        }

        this.authority = TokenAuthority.at(vertx, endpoint.authority(), "llm-proxy-azure-identity");
        this.retryScheduler = RxHelper.scheduler(vertx);
        // Assigned last because the cache is handed this provider as its exchange. exchange()
        // reads endpoint, authority and retryScheduler, which must already be set.
        this.tokens = TokenCache.serving(clock, this);
    }

    /** The cached access token, minted when the cache has none to serve. */
    public Single<String> accessToken() {
        return tokens.accessToken();
    }

    /**
     * Forgets the cached token, at most once every 30 seconds.
     *
     * @return whether a token was actually forgotten
     */
    public boolean invalidate() {
        return tokens.invalidateAtMostEvery(FORGET_AT_MOST_EVERY);
    }

    /**
     * What identity the endpoint names, phrased for a response failure.
     *
     * @return the identity description
     */
    public String describeIdentity() {
        return identity;
    }

    /** Stops serving tokens. */
    public void close() {
        tokens.close();
    }

    // ===========================================================================================
    // The exchange: tokens flow through the TokenCache above.
    // ===========================================================================================

    @Override
    public Single<TokenCache.Token> exchange() {
        // defer builds a fresh request on every resubscription, so each retry sends again instead
        // of replaying the first result.
        return Single.defer(this::sendOnce).retryWhen(this::waitOutTransientFailures);
    }

    /** Retries {@link ManagedIdentityException.Throttled} answers up to twice, after 200ms and 1s, on the connector's event loop; everything else is final. */
    private Flowable<?> waitOutTransientFailures(Flowable<Throwable> failures) {
        // Pairs each failure with its attempt number, 1 to 3. Failure 1 waits 200ms and failure 2
        // waits 1s. Failure 3, or any failure that is not throttled, is re-emitted and ends the
        // exchange, so at most three requests go out.
        return failures
            .zipWith(Flowable.range(1, RETRY_DELAYS_MS.length + 1), Attempt::new)
            .flatMap(attempt -> {
                // Only the fixed delays set the wait here. The Retry-After seconds carried by the
                // Throttled error play no part in it.
                if (attempt.failure() instanceof ManagedIdentityException.Throttled && attempt.number() <= RETRY_DELAYS_MS.length) {
                    return Flowable.timer(RETRY_DELAYS_MS[attempt.number() - 1], TimeUnit.MILLISECONDS, retryScheduler);
                }
                return Flowable.error(attempt.failure());
            });
    }

    /**
     * One request to the endpoint: a transport failure becomes {@link ManagedIdentityException.Unavailable}
     * ("could not be reached"), a rejected request its status-specific typed error, a 200 parsed into
     * the token.
     *
     * @return the minted token, or the typed rejection
     */
    private Single<TokenCache.Token> sendOnce() {
        // The map comes after the error mapping, so a parse failure reaches the caller as is and
        // is not reworded as UNREACHABLE.
        return authority
            .body(endpoint.request(), this::failureFor)
            // Rejections arrive as their typed errors already and pass on; anything else could not reach the endpoint.
            .onErrorResumeNext(error ->
                Single.error(
                    error instanceof ManagedIdentityException
                        ? error
                        : new ManagedIdentityException.Unavailable(UNREACHABLE, error)
                )
            )
            .map(this::parse);
    }

    /**
     * Maps a rejected request to its typed error. Transient statuses become
     * {@link ManagedIdentityException.Throttled} carrying the delay the endpoint asked for.
     *
     * @param rejection the rejected response: its status and headers
     * @return the typed failure the request meets
     */
    private ManagedIdentityException failureFor(TokenAuthority.Rejection rejection) {
        var status = rejection.status();
        if (endpoint.isTransient(status)) {
            return new ManagedIdentityException.Throttled(TEMPORARILY_UNAVAILABLE, retryAfter(status, rejection));
        }
        // A status that is neither transient nor 400/403 gets the generic refusal. Only 400 and
        // 403 are explained per kind of endpoint.
        if (status != 400 && status != 403) {
            return new ManagedIdentityException.Unavailable("The Azure identity service refused to mint a token for this host");
        }
        // There is no default branch, so a new AzureIdentityService kind fails to compile until it
        // is handled here.
        return switch (endpoint) {
            case AzureIdentityService.WorkloadIdentity ignored -> new ManagedIdentityException.Unavailable(FEDERATION_REFUSED);
            // A metadata service answering 400/403 means the host carries no such identity.
            case AzureIdentityService.MetadataService ignored -> new ManagedIdentityException.Unavailable(
                identityNamed
                    ? "The managed identity this endpoint names is not attached to the Azure host running this gateway"
                    : "No managed identity is attached to the Azure host running this gateway"
            );
        };
    }

    /**
     * Honours a numeric {@code Retry-After} header (seconds, clamped to 1-70s), falling back to
     * 70 seconds on {@code 410} and 5 seconds otherwise.
     *
     * @param status the rejected status
     * @param rejection the rejection whose headers may carry the hint
     * @return the seconds to wait before the endpoint may be asked again
     */
    private static long retryAfter(int status, TokenAuthority.Rejection rejection) {
        String header = rejection.header().apply("Retry-After");
        // Clamp examples: "0" waits 1s, "30" waits 30s and "600" waits 70s.
        if (header != null) {
            try {
                // An HTTP-date wait cannot parse: fall through to the constant hint instead.
                return Math.clamp(Long.parseLong(header.trim()), 1L, 70L);
            } catch (NumberFormatException ignored) {}
        }
        // A 410 gets the long wait. Any other transient status without a numeric header waits 5s.
        return status == 410 ? NOT_READY_RETRY_AFTER_SECONDS : DEFAULT_RETRY_AFTER_SECONDS;
    }

    /**
     * Parses the endpoint's 200 answer: an {@code access_token} with either {@code expires_in}
     * or {@code expires_on}.
     *
     * @param body the response body
     * @return the minted token
     */
    private TokenCache.Token parse(String body) {
        JsonNode answer = TokenAuthority.json(body, () -> new ManagedIdentityException.Unavailable(NOT_AN_ANSWER));
        // An explicit null access_token fails the same way as an absent one.
        if (!answer.hasNonNull("access_token")) {
            throw new ManagedIdentityException.Unavailable(NO_TOKEN);
        }

        return new TokenCache.Token(answer.get("access_token").asText(), expiry(answer));
    }

    /**
     * Reads the token's deadline from whichever fields the answering endpoint sends:
     * {@code expires_in} is seconds from now, {@code expires_on} an absolute epoch.
     *
     * @param answer the parsed answer
     * @return the instant the token expires at
     */
    private Instant expiry(JsonNode answer) {
        // A positive expires_in wins: at clock time t, 3599 gives t plus 59m59s. A missing, zero,
        // negative or non-numeric value reads as 0 and falls through.
        long expiresIn = answer.path("expires_in").asLong(0L);
        if (expiresIn > 0) {
            return clock.instant().plusSeconds(expiresIn);
        }
        long expiresOn = answer.path("expires_on").asLong(0L);
        if (expiresOn > 0) {
            // expires_on is already absolute epoch seconds, so the clock is not consulted.
            return Instant.ofEpochSecond(expiresOn);
        }
        // No token reaches the cache without a deadline.
        throw new ManagedIdentityException.Unavailable(NO_EXPIRY);
    }

    // ===========================================================================================
    // The exchange contract: a stopped provider's typed error, and the transport release.
    // ===========================================================================================

    @Override
    public ManagedIdentityException.ProviderClosed closedError() {
        return new ManagedIdentityException.ProviderClosed();
    }

    @Override
    public void release() {
        authority.release();
    }

    /** A failure paired with the attempt number it came from. */
    private record Attempt(Throwable failure, int number) {}
}
