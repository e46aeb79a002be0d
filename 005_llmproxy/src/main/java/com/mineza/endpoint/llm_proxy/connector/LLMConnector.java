/*
 * Proxies calls to one fixed target URL and attaches a credential header chosen by the configured
 * Authentication variant. The constructor wraps the target in a fresh HTTP proxy configuration for
 * the parent connector. For each request, buildRequestOptions clears the endpoint attribute, lets
 * the parent build the options, and then adds the header. API key and bearer values are evaluated
 * as EL templates on every call, while the service-account token is read ready-made from an
 * internal context attribute.
 */
package com.mineza.endpoint.llm_proxy.connector;

import com.mineza.endpoint.llm_proxy.configuration.ApiKeyAuthentication;
import com.mineza.endpoint.llm_proxy.configuration.Authentication;
import com.mineza.endpoint.llm_proxy.configuration.BearerAuthentication;
import com.mineza.endpoint.llm_proxy.configuration.LLMProxyEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.llm_proxy.configuration.NoneAuthentication;
import com.mineza.endpoint.llm_proxy.configuration.ServiceAccountAuthentication;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.plugin.endpoint.http.proxy.client.HttpClientFactory;
import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorConfiguration;
import io.gravitee.plugin.endpoint.http.proxy.connector.HttpConnector;
import io.vertx.core.http.RequestOptions;

import org.jspecify.annotations.NonNull;
import org.springframework.util.StringUtils;

public class LLMConnector extends HttpConnector {

    private final Authentication authentication;

    public LLMConnector(
        String target,
        LLMProxyEndpointConnectorSharedConfiguration sharedConfiguration,
        HttpClientFactory httpClientFactory,
        Authentication authentication
    ) {
        // The configuration is built by a static helper because no instance method can be called
        // before super.
        super(buildHttpProxyEndpointConnectorConfiguration(target), sharedConfiguration, httpClientFactory);
        this.authentication = authentication;
    }

    @Override
    protected RequestOptions buildRequestOptions(HttpExecutionContext ctx) {

        // Nulled before the parent builds the options, so the parent finds no value in this
        // attribute for this request.
        ctx.setAttribute("gravitee.attribute.request.endpoint", null);
        var options = super.buildRequestOptions(ctx);

        TemplateEngine templateEngine = ctx.getTemplateEngine();

        // A null authentication matches its own case and sends the request unchanged, with no
        // exception.
        return switch (authentication) {
            case null -> options;
            case ApiKeyAuthentication apiKeyAuth ->
            {
                // Evaluated on every request, so an expression can resolve to a different value
                // each time. hasText rejects null, empty and whitespace-only results, and in those
                // cases no header is added.
                String key = templateEngine.evalNow(apiKeyAuth.getApiKey(), String.class);
                yield StringUtils.hasText(key) ? options.putHeader(apiKeyAuth.getHeaderName(), key) : options;
            }
            case BearerAuthentication bearerAuth ->
            {
                String key = templateEngine.evalNow(bearerAuth.getBearer(), String.class);
                // A bearer value of "abc" produces the header Authorization: Bearer abc.
                yield StringUtils.hasText(key) ? options.putHeader("Authorization", "Bearer " + key) : options;
            }
            case ServiceAccountAuthentication _ ->
            {
                // No template evaluation here: the token must already have been stored under this
                // internal attribute earlier in the request.
                String token = ctx.getInternalAttribute(ServiceAccountAuthentication.ATTR_SERVICE_ACCESS_TOKEN);
                yield StringUtils.hasText(token) ? options.putHeader("Authorization", "Bearer " + token) : options;
            }
            case NoneAuthentication _ -> options;
        };
    }

    /**
     * Only the target is set; every other proxy setting keeps the default of a newly constructed
     * configuration.
     */
    private static @NonNull HttpProxyEndpointConnectorConfiguration buildHttpProxyEndpointConnectorConfiguration(
        String target
    ) {
        HttpProxyEndpointConnectorConfiguration httpProxyEndpointConnectorConfiguration =
            new HttpProxyEndpointConnectorConfiguration();
        httpProxyEndpointConnectorConfiguration.setTarget(target);
        return httpProxyEndpointConnectorConfiguration;
    }
}
