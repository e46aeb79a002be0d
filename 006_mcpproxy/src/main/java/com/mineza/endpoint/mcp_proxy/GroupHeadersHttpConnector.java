/*
 * Extends the HTTP proxy connector so that a configured list of headers, whose values are
 * expression-language templates, is evaluated per request and added to the outbound request.
 * connect first resolves the headers and stores the name/value pairs as an internal context
 * attribute under a key specific to this connector instance. It then runs the parent connect.
 * buildRequestOptions, which overrides the parent's hook, reads that attribute and puts each pair
 * on the request options, so it only finds headers between resolution and the end of connect, when
 * the attribute is removed.
 */
package com.mineza.endpoint.mcp_proxy;

import io.gravitee.common.http.HttpHeader;
import io.gravitee.el.TemplateContext;
import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.plugin.endpoint.http.proxy.client.HttpClientFactory;
import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorConfiguration;
import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorSharedConfiguration;
import io.gravitee.plugin.endpoint.http.proxy.connector.HttpConnector;
import io.gravitee.secrets.api.el.FieldKind;
import io.gravitee.secrets.api.el.SecretFieldAccessControl;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.core.http.RequestOptions;
import io.vertx.rxjava3.core.Context;
import io.vertx.rxjava3.core.RxHelper;
import io.vertx.rxjava3.core.Vertx;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.CustomLog;

import org.springframework.util.StringUtils;

@CustomLog
public class GroupHeadersHttpConnector extends HttpConnector {

    private final List<HttpHeader> headers;
    /**
     * identityHashCode makes the key differ per connector instance, so two connectors working on
     * the same context keep separate header lists.
     */
    private final String resolvedHeadersAttribute = "mcp-proxy.group-headers." + System.identityHashCode(this);

    public GroupHeadersHttpConnector(
        HttpProxyEndpointConnectorConfiguration configuration,
        HttpProxyEndpointConnectorSharedConfiguration sharedConfiguration,
        HttpClientFactory httpClientFactory,
        List<HttpHeader> headers
    ) {
        super(configuration, sharedConfiguration, httpClientFactory);
        // A null list becomes empty, which makes resolveHeaders complete immediately.
        this.headers = headers != null ? headers : List.of();
    }

    @Override
    public Completable connect(HttpExecutionContext ctx) {
        // Captured before resolution, so the parent connect resumes on the calling Vert.x context
        // even if template evaluation finishes elsewhere; outside Vert.x the computation pool is
        // used.
        Scheduler scheduler = currentContextScheduler();
        // defer delays super.connect until headers are stored, and doFinally clears the attribute
        // whether the chain completes, fails or is disposed.
        return resolveHeaders(ctx)
            .observeOn(scheduler)
            .andThen(Completable.defer(() -> super.connect(ctx)))
            .doFinally(() -> ctx.removeInternalAttribute(resolvedHeadersAttribute));
    }

    Completable resolveHeaders(HttpExecutionContext ctx) {
        // Nothing is stored here, so buildRequestOptions sees null and adds no headers.
        if (headers.isEmpty()) {
            return Completable.complete();
        }

        TemplateEngine templateEngine = ctx.getTemplateEngine();
        // A value of 0 disables the timeout below.
        long timeoutMs = headerResolutionTimeoutMs();

        // Headers with null or blank names are skipped, and concatMapMaybe evaluates the rest one
        // at a time in list order, so evaluations never overlap on the shared template context.
        // Values that are blank or fail are dropped. For example, with X-A mapped to an expression
        // yielding "1" and a blank-named header, the stored list is [X-A=1]. The list is stored
        // even when empty.
        Completable resolution = Flowable
            .fromIterable(headers)
            .filter(header -> header != null && StringUtils.hasText(header.getName()))
            .concatMapMaybe(header ->
                evalWithSecretAccess(ctx, templateEngine, header.getValue(), FieldKind.HEADER, header.getName())
                    .filter(StringUtils::hasText)
                    .map(value -> Map.entry(header.getName(), value))
            )
            .toList()
            .doOnSuccess(resolved -> ctx.setInternalAttribute(resolvedHeadersAttribute, resolved))
            .ignoreElement();

        // If resolution outlasts timeoutMs, it is disposed and the fallback interrupts the
        // execution with a 504 Gateway Timeout failure; a read timeout of 2000 allows two seconds.
        return timeoutMs > 0
            ? resolution.timeout(
                timeoutMs,
                TimeUnit.MILLISECONDS,
                currentContextScheduler(),
                Completable.defer(() -> ctx.interruptWith(new ExecutionFailure().statusCode(504).message("Gateway Timeout")))
            )
            : resolution;
    }

    @Override
    protected RequestOptions buildRequestOptions(HttpExecutionContext ctx) {
        RequestOptions options = super.buildRequestOptions(ctx);

        // Null when no headers are configured or resolution has not run for this request.
        List<Map.Entry<String, String>> resolved = ctx.getInternalAttribute(resolvedHeadersAttribute);
        if (resolved != null) {
            // Pairs are applied in configured order onto the options the parent built.
            resolved.forEach(header -> options.putHeader(header.getKey(), header.getValue()));
        }
        return options;
    }

    private static Scheduler currentContextScheduler() {
        Context context = Vertx.currentContext();
        return context != null ? RxHelper.scheduler(context) : Schedulers.computation();
    }

    private long headerResolutionTimeoutMs() {
        // Missing shared configuration or HTTP options means no timeout.
        if (sharedConfiguration == null || sharedConfiguration.getHttpOptions() == null) {
            return 0;
        }
        return sharedConfiguration.getHttpOptions().getReadTimeout();
    }

    private static Maybe<String> evalWithSecretAccess(
        HttpExecutionContext ctx,
        TemplateEngine templateEngine,
        String expression,
        FieldKind fieldKind,
        String fieldName
    ) {
        // Blank expressions are skipped without touching the template engine.
        if (!StringUtils.hasText(expression)) {
            return Maybe.empty();
        }

        return Maybe
            .defer(() -> {
                TemplateContext templateContext = templateEngine.getTemplateContext();
                // Set at subscription, right before eval, carrying the header name and field kind
                // into the evaluation; doFinally resets it to null so it does not stay on the
                // shared context.
                templateContext.setVariable("secret_field_access_control_var", new SecretFieldAccessControl(true, fieldKind, fieldName));
                return templateEngine
                    .eval(expression, String.class)
                    .doFinally(() -> templateContext.setVariable("secret_field_access_control_var", null));
            })
            .onErrorResumeNext(throwable -> {
                // Errors are logged with the expression and swallowed, so one bad header is
                // omitted while the others are still sent.
                ctx.withLogger(log).error("Impossible to evaluate EL: {}", expression, throwable);
                return Maybe.empty();
            });
    }
}
