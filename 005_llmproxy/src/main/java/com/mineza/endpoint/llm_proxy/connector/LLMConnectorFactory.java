package com.mineza.endpoint.llm_proxy.connector;

import com.mineza.endpoint.llm_proxy.configuration.ApiKeyAuthentication;
import com.mineza.endpoint.llm_proxy.configuration.BearerAuthentication;
import com.mineza.endpoint.llm_proxy.configuration.LLMProxyEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.llm_proxy.utils.Pair;

import io.gravitee.common.http.HttpHeader;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.plugin.endpoint.http.proxy.client.HttpClientFactory;
import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorConfiguration;
import io.gravitee.plugin.endpoint.http.proxy.connector.HttpConnector;
import io.gravitee.secrets.api.el.FieldKind;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.http.RequestOptions;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import lombok.Generated;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.util.StringUtils;

@NullMarked
public class LLMConnectorFactory {

    @Generated
    private static final Logger log = NodeLoggerFactory.getLogger(LLMConnectorFactory.class);
    private static final UnaryOperator<String> BEARER = t -> "Bearer " + t;

    static final String AUTHENTICATION_FAILED = "Azure managed identity authentication failed";
    static final String MANAGED_IDENTITY_ERROR = "AZURE_MANAGED_IDENTITY_ERROR";
    static final String MANAGED_IDENTITY_UNAVAILABLE = "AZURE_MANAGED_IDENTITY_UNAVAILABLE";

    /**
     * Refusal warnings are rate-limited so that they are not logged once per request.
     */
    private static final Duration REFUSAL_LOGGED_AT_MOST_EVERY = Duration.ofSeconds(30);

    private final AtMostEvery unfixedRefusalLogged = AtMostEvery.window(REFUSAL_LOGGED_AT_MOST_EVERY, Clock.systemUTC());
    private final AtMostEvery missingRoleLogged = AtMostEvery.window(REFUSAL_LOGGED_AT_MOST_EVERY, Clock.systemUTC());

    private final BackendCredentials credentials;
    private final LLMProxyEndpointConnectorSharedConfiguration httpConnectorConfiguration;
    private final HttpClientFactory httpClientFactory;

    private final HttpProxyEndpointConnectorConfiguration connectorConfiguration;
    private final List<HttpHeader> headers;

    public LLMConnectorFactory(
        String target,
        LLMProxyEndpointConnectorSharedConfiguration httpConnectorConfiguration,
        HttpClientFactory httpClientFactory,
        BackendCredentials credentials
    ) {
        this(target, httpConnectorConfiguration, httpClientFactory, credentials, List.of());
    }

    public LLMConnectorFactory(
        String target,
        LLMProxyEndpointConnectorSharedConfiguration httpConnectorConfiguration,
        HttpClientFactory httpClientFactory,
        BackendCredentials credentials,
        @Nullable List<@Nullable HttpHeader> headers
    ) {
        this.connectorConfiguration = buildHttpProxyEndpointConnectorConfiguration(target);
        this.httpConnectorConfiguration = httpConnectorConfiguration;
        this.httpClientFactory = httpClientFactory;
        this.credentials = credentials;
        this.headers = headers == null ? List.of() : headers.stream().filter(Objects::nonNull).toList();
    }

    /**
     * Closes the HTTP client factory and, for managed identity, the token provider.
     */
    public void close() {
        try {
            httpClientFactory.close();
        } finally {
            if (credentials instanceof BackendCredentials.ManagedIdentity(AzureManagedIdentityTokenProvider tokens)) {
                tokens.close();
            }
        }
    }

    /**
     * Called once the upstream answered. For managed identity, a {@code 401} invalidates the cached
     * token and a {@code 403} is reported as a missing role; each warning is rate-limited separately.
     */
    public void onUpstreamStatus(HttpExecutionContext ctx, int upstreamStatus) {
        // Only managed identity holds a token the gateway can act on.
        if (!(credentials instanceof BackendCredentials.ManagedIdentity(AzureManagedIdentityTokenProvider managedIdentityTokens))) {
            return;
        }
        // The cached token was not dropped: the same token was refused again.
        if (upstreamStatus == 401 && !managedIdentityTokens.invalidate() && unfixedRefusalLogged.tryAcquire()) {
                ctx
                    .withLogger(log)
                    .warn(
                        "The upstream refused the token made for {} again within 30 seconds of the last refusal: keeping it rather than"
                        + " minting one per request. Check the audience this gateway asks for.",
                        managedIdentityTokens.describeIdentity()
                    );
            }
        // The token was accepted but the principal lacks a role; a new token would not help.
        if (upstreamStatus == 403 && missingRoleLogged.tryAcquire()) {
            ctx
                .withLogger(log)
                .warn(
                    "The upstream refused a request made as {}: the token was read and the principal behind it"
                    + " lacks a role on the target resource. Grant it in Azure; no new token changes this.",
                    managedIdentityTokens.describeIdentity()
                );
        }
    }

    public Single<HttpConnector> buildConnector(HttpExecutionContext ctx) {
        Observable<Pair<String, String>> headersObservable = Observable.fromIterable(headers)
            .filter(header -> StringUtils.hasText(header.getName()))
            .concatMapMaybe(header ->
                eval(ctx, header.getValue(), FieldKind.HEADER, header.getName()).map(value -> new Pair<>(header.getName(), value))
            );

        Observable<Pair<String, String>> authHeadersObservable = switch (credentials) {
            case BackendCredentials.ApiKey(ApiKeyAuthentication apiKeyAuth) ->
                eval(ctx, apiKeyAuth.getApiKey(), FieldKind.GENERIC, apiKeyAuth.getHeaderName())
                    .map(value -> new Pair<>(apiKeyAuth.getHeaderName(), value))
                    .toObservable();
            case BackendCredentials.Bearer(BearerAuthentication bearerAuth) ->
                eval(ctx, bearerAuth.getBearer(), FieldKind.GENERIC, "bearer")
                    .map(token -> new Pair<>("Authorization", token.transform(BEARER)))
                    .toObservable();
            // The service account token, if any, is read from the request's internal attributes.
            case BackendCredentials.ServiceAccountToken ignored -> {
                String token = (String) ctx.getInternalAttribute("service_account.access_token");
                yield StringUtils.hasText(token) ? Observable.just(new Pair<>("Authorization", token.transform(BEARER))) : Observable.empty();
            }
            case BackendCredentials.ManagedIdentity(AzureManagedIdentityTokenProvider tokens) ->
                managedIdentityHeader(ctx, tokens);
            case BackendCredentials.None ignored -> Observable.empty();
        };

        return Observable
            .concat(headersObservable, authHeadersObservable)
            .toList()
            .map(pairs ->
                new HttpConnector(connectorConfiguration, httpConnectorConfiguration, httpClientFactory) {
                    @Override
                    protected RequestOptions buildRequestOptions(HttpExecutionContext httpExecutionContext) {
                        // Keep the endpoint override only when it is explicitly allowed.
                        if (!Boolean.TRUE.equals(httpExecutionContext.getAttribute("gravitee.attribute.request.endpoint.override"))) {
                            httpExecutionContext.setAttribute("gravitee.attribute.request.endpoint", null);
                        }

                        RequestOptions requestOptions = super.buildRequestOptions(httpExecutionContext);
                        pairs.forEach(entry -> requestOptions.putHeader(entry.first(), entry.second()));
                        return requestOptions;
                    }
                }
            );
    }

    /**
     * The Authorization header built from the managed identity token. When no token can be obtained,
     * the request is interrupted with a managed identity failure instead.
     */
    private Observable<Pair<String, String>> managedIdentityHeader(
        HttpExecutionContext ctx,
        AzureManagedIdentityTokenProvider tokens
    ) {
        return tokens
            .accessToken()
            .map(token -> new Pair<>("Authorization", token.transform(BEARER)))
            .toObservable()
            // Turn a token failure into an interruption rather than an error of the header stream.
            .onErrorResumeNext(failure -> interruptWith(ctx, managedIdentityFailure(ctx, failure)));
    }

    private static ExecutionFailure managedIdentityFailure(HttpExecutionContext ctx, Throwable failure) {
        ctx.withLogger(log).warn("Azure managed identity authentication failed: {}", reasonOf(failure), failure);

        if (!(failure instanceof ManagedIdentityException error)) {
            return new ExecutionFailure(502)
                .key(MANAGED_IDENTITY_ERROR)
                .message(AUTHENTICATION_FAILED);
        }

        return switch (error) {
            case ManagedIdentityException.Throttled throttled -> {
                // 503 with a Retry-After header so the client knows when to try again.
                ctx.response().headers().set("Retry-After", Long.toString(throttled.retryAfterSeconds()));
                yield new ExecutionFailure(503)
                    .key(MANAGED_IDENTITY_UNAVAILABLE)
                    .message(throttled.getMessage());
            }
            case ManagedIdentityException.Unavailable unavailable -> new ExecutionFailure(502)
                .key(MANAGED_IDENTITY_ERROR)
                .message(unavailable.getMessage());
            case ManagedIdentityException.ProviderClosed ignored -> new ExecutionFailure(502)
                .key(MANAGED_IDENTITY_ERROR)
                .message(AUTHENTICATION_FAILED);
        };
    }

    private static String reasonOf(Throwable failure) {
        return failure.getClass().getSimpleName() + ": " + failure.getMessage();
    }

    private static Observable<Pair<String, String>> interruptWith(HttpExecutionContext ctx, ExecutionFailure failure) {
        return ctx.interruptWith(failure).<Pair<String, String>>andThen(Observable.empty());
    }

    private static Maybe<String> eval(HttpExecutionContext ctx, String expression, FieldKind fieldKind, String fieldName) {
        return SecretFieldExpressions.eval(ctx, expression, fieldKind, fieldName)
                                     .doOnError(t -> ctx.withLogger(log).error("Impossible to evaluate EL: {}", expression, t))
                                     .onErrorComplete();
    }

    private static HttpProxyEndpointConnectorConfiguration buildHttpProxyEndpointConnectorConfiguration(String target) {
        HttpProxyEndpointConnectorConfiguration httpProxyEndpointConnectorConfiguration = new HttpProxyEndpointConnectorConfiguration();
        httpProxyEndpointConnectorConfiguration.setTarget(target);
        return httpProxyEndpointConnectorConfiguration;
    }

}
