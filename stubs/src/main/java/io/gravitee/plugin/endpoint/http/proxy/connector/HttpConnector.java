// Stand-in for the gateway host's HTTP-proxy endpoint: proxies the exchange to its target over a
// Vert.x HTTP client (target + pathInfo + query, the request's method, headers and body), then
// fills the response's status, headers and body chunks, read lazily from upstream.
package io.gravitee.plugin.endpoint.http.proxy.connector;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.plugin.endpoint.http.proxy.client.HttpClientFactory;
import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorConfiguration;
import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorSharedConfiguration;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.RequestOptions;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class HttpConnector {

    /**
     * Attribute that, when set, replaces the configured target for one request.
     */
    public static final String ATTR_REQUEST_ENDPOINT = "gravitee.attribute.request.endpoint";
    private static final Set<String> HOP_BY_HOP = Set.of("host", "content-length", "connection", "keep-alive", "transfer-encoding", "upgrade");

    protected final HttpProxyEndpointConnectorConfiguration configuration;
    protected final HttpProxyEndpointConnectorSharedConfiguration sharedConfiguration;
    protected final HttpClientFactory httpClientFactory;

    public HttpConnector(
        HttpProxyEndpointConnectorConfiguration configuration,
        HttpProxyEndpointConnectorSharedConfiguration sharedConfiguration,
        HttpClientFactory httpClientFactory
    ) {
        this.configuration = configuration;
        this.sharedConfiguration = sharedConfiguration;
        this.httpClientFactory = httpClientFactory;
    }

    /**
     * Unlike the gateway's connector, this stub reads the whole request body into memory before it
     * sends anything, and it never adds the shared configuration's headers to the upstream
     * request.
     */
    public Completable connect(HttpExecutionContext ctx) {
        return Completable.defer(() -> {
            RequestOptions options = buildRequestOptions(ctx);
            var client = httpClientFactory.getOrBuildHttpClient(sharedConfiguration);
            return ctx.request()
                .bodyOrEmpty()
                .flatMapCompletable(body ->
                    Completable.create(emitter ->
                        client
                            .request(options)
                            .compose(request -> send(request, body))
                            .onSuccess(upstream -> {
                                upstream.pause();
                                ctx.response().status(upstream.statusCode());
                                upstream.headers().forEach(header -> {
                                    if (!HOP_BY_HOP.contains(header.getKey().toLowerCase())) {
                                        ctx.response().headers().add(header.getKey(), header.getValue());
                                    }
                                });
                                ctx.response().chunks(io.vertx.rxjava3.core.http.HttpClientResponse.newInstance(upstream).toFlowable().map(chunk -> Buffer.buffer(chunk.getBytes())));
                                emitter.onComplete();
                            })
                            .onFailure(emitter::onError)
                    )
                );
        });
    }

    private static io.vertx.core.Future<io.vertx.core.http.HttpClientResponse> send(HttpClientRequest request, Buffer body) {
        return body.length() == 0 ? request.send() : request.send(io.vertx.core.buffer.Buffer.buffer(body.getBytes()));
    }

    protected RequestOptions buildRequestOptions(HttpExecutionContext ctx) {
        String endpoint = ctx.getAttribute(ATTR_REQUEST_ENDPOINT);
        String target = endpoint != null ? endpoint : configuration.getTarget();
        StringBuilder url = new StringBuilder(target.endsWith("/") ? target.substring(0, target.length() - 1) : target);
        String pathInfo = ctx.request().pathInfo();
        if (pathInfo != null && !pathInfo.isEmpty() && !"/".equals(pathInfo)) {
            url.append(pathInfo.startsWith("/") ? "" : "/").append(pathInfo);
        }
        char separator = url.indexOf("?") < 0 ? '?' : '&';
        for (var parameter : ctx.request().parameters().entrySet()) {
            for (String value : parameter.getValue()) {
                url.append(separator).append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8));
                if (value != null) {
                    url.append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                }
                separator = '&';
            }
        }
        RequestOptions options = new RequestOptions()
            .setMethod(HttpMethod.valueOf(ctx.request().method()))
            .setAbsoluteURI(url.toString());
        if (sharedConfiguration != null && sharedConfiguration.getHttpOptions() != null) {
            options.setConnectTimeout(sharedConfiguration.getHttpOptions().getConnectTimeout());
            options.setIdleTimeout(sharedConfiguration.getHttpOptions().getReadTimeout());
        }
        ctx.request().headers().forEach(header -> {
            if (!HOP_BY_HOP.contains(header.getKey().toLowerCase())) {
                options.addHeader(header.getKey(), header.getValue());
            }
        });
        return options;
    }
}
