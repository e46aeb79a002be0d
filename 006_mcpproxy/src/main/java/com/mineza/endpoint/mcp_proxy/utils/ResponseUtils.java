/*
 * Inspects upstream MCP responses and rewrites upstream URLs in their text into the gateway's
 * entrypoint URLs. responseReaction sorts a response by status and Content-Type.
 * analyzeServerResponse parses event data, records any MCP error code as a metric, and returns a
 * ResponseError when the parse result carries an error. Both replace methods first normalise their
 * URLs through prepareUrls, and the WWW-Authenticate variant also maps the upstream's
 * protected-resource metadata URL to the gateway's.
 */
package com.mineza.endpoint.mcp_proxy.utils;

import com.mineza.common.mcp.gateway.McpResponses;
import com.mineza.common.mcp.model.ParseMcpResponse;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;
import com.mineza.endpoint.mcp_proxy.configuration.MCPProxyEndpointConnectorConfiguration;

import io.gravitee.common.http.HttpStatusCode;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Slf4j
@UtilityClass
public class ResponseUtils {
    private static final String WELL_KNOWN_OAUTH_PROTECTED_RESOURCE = "/.well-known/oauth-protected-resource";

    public enum ResponseType {
        IMMEDIATE_RESPONSE,
        STREAM,
        UNKNOWN
    }

    /**
     * Only a 200 with a Content-Type header is classified: a case-sensitive text/event-stream
     * prefix gives STREAM, and any type containing json in any case, such as application/json;
     * charset=utf-8, gives IMMEDIATE_RESPONSE; everything else, such as a 202, is UNKNOWN.
     */
    public static ResponseType responseReaction(final HttpExecutionContext ctx) {
        Optional<String> contentType = Optional.ofNullable(ctx.response().headers().get("Content-Type"));

            if (ctx.response().status() == HttpStatusCode.OK_200 && !contentType.isEmpty()) {
                if (contentType.get().startsWith("text/event-stream")) {
                    return ResponseType.STREAM;
                }
                if (contentType.get().toLowerCase().contains("json")) {
                    return ResponseType.IMMEDIATE_RESPONSE;
                }
                return ResponseType.UNKNOWN;
            }

        return ResponseType.UNKNOWN;
    }

    /**
     * Tests the prefix of the request path info, not anything on the response.
     */
    public static boolean isWellKnownResponse(HttpExecutionContext ctx) {
        return ctx.request().pathInfo().startsWith("/.well-known");
    }

    private static Urls prepareUrls(HttpExecutionContext ctx, MCPProxyEndpointConnectorConfiguration configuration) {
        // Strip trailing slash from endpoint target
        String endpointTarget = configuration.getTarget();
        if (endpointTarget != null && endpointTarget.endsWith("/")) {
            endpointTarget = endpointTarget.substring(0, endpointTarget.length() - 1);
        }

        // Strip trailing slash from entrypoint URL
        String entrypointUrl = ctx.getAttribute("gravitee.attribute.request.original-url");
        if (entrypointUrl.endsWith("/")) {
            entrypointUrl = entrypointUrl.substring(0, entrypointUrl.length() - 1);
        }
        // Strip the /.well-known/oauth-protected-resource suffix
        if (entrypointUrl.endsWith(WELL_KNOWN_OAUTH_PROTECTED_RESOURCE)) {
            entrypointUrl = entrypointUrl.substring(0, entrypointUrl.length() - WELL_KNOWN_OAUTH_PROTECTED_RESOURCE.length());
        }
        return new Urls(endpointTarget, entrypointUrl);
    }

    @NotNull
    public static String replaceEndpointByEntrypointURL(HttpExecutionContext ctx, MCPProxyEndpointConnectorConfiguration configuration, String bodyString) {
        // Null or empty input yields an empty string, never null.
        if (bodyString == null || bodyString.isEmpty()) return "";

        Urls urls = prepareUrls(ctx, configuration);

        // With no configured target there is nothing to match, so the body passes through
        // unchanged.
        if (urls.endpointTarget == null) {
            return bodyString;
        }

        return bodyString.replace(urls.endpointTarget, urls.entrypointUrl);
    }

    /**
     * WWW-Authenticate: Bearer error="invalid_token", error_description="...",
     * resource_metadata="https://mcp.example/mcp/.well-known/oauth-protected-resource/mcp"
     */
    @NotNull
    public static String replaceEndpointByEntrypointURLForWWWAuthenticate(HttpExecutionContext ctx, MCPProxyEndpointConnectorConfiguration configuration, String bodyString) {
        if (bodyString == null || bodyString.isEmpty()) return "";

        Urls urls = prepareUrls(ctx, configuration);

        String endpointTarget = urls.endpointTarget;
        String entrypointUrl = urls.entrypointUrl;

        try {
            URL url = new URL(endpointTarget);
            String endpointPath = url.getPath();
            String endpointOrigin = url.getProtocol() + "://" + url.getAuthority();
            // <origin>/.well-known/oauth-protected-resource<path>
            String metadataAtOrigin = endpointOrigin + WELL_KNOWN_OAUTH_PROTECTED_RESOURCE + endpointPath;
            // <origin><path>/.well-known/oauth-protected-resource
            String metadataUnderPath = endpointOrigin + endpointPath + WELL_KNOWN_OAUTH_PROTECTED_RESOURCE;

            // Either form names the upstream's metadata, which the gateway serves at
            // <entrypoint>/.well-known/oauth-protected-resource.
            if (bodyString.contains(metadataAtOrigin) || bodyString.contains(metadataUnderPath)) {
                String gatewayMetadata = entrypointUrl + WELL_KNOWN_OAUTH_PROTECTED_RESOURCE;
                // Both forms are replaced because the header may use either one; with a path-less
                // target the two are the same string.
                return bodyString.replace(metadataAtOrigin, gatewayMetadata).replace(metadataUnderPath, gatewayMetadata);
            } else {
                return bodyString.replace(endpointTarget, entrypointUrl);
            }
        } catch (MalformedURLException e) {
            // A target that is not a valid URL falls back to the same plain swap used in the other
            // branch.
            return bodyString.replace(endpointTarget, entrypointUrl);
        }
    }

    @Nullable
    public static ResponseError analyzeServerResponse(HttpExecutionContext ctx, String eventData) {
        final ParseMcpResponse parseMcpResponse = GraviteeCommonMcpUtils.parseMcpServerResponse(eventData);
        // A parse result with an error records its code as a long metric and builds a key from
        // MCP_PROXY_ plus the code's label; if serialising the error fails, the failure is logged
        // and the third field stays null.
        if (parseMcpResponse.error() != null) {
            ctx.metrics().putAdditionalMetric(McpResponses.METRIC_ERROR_CODE, (long) parseMcpResponse.error().error().code().intValue());
            String key = "MCP_PROXY_" + GraviteeCommonMcpUtils.getErrorCodeLabel(parseMcpResponse.error().error().code());
            String mcpErrorResponseString = null;
            try {
                mcpErrorResponseString = GraviteeCommonMcpUtils.mcpJsonMapper.writeValueAsString(parseMcpResponse.error());
            } catch (IOException e) {
                 log.error("Failed to serialize MCP error response: {}", parseMcpResponse.error(), e);
            }
            String message = "Unable to parse MCP server response.\n" + parseMcpResponse.error().error().message();
            return new ResponseError(key, message, mcpErrorResponseString);
        }

        // A parsed response that itself holds an error object only records its code; null means
        // there is nothing for the caller to report.
        if (parseMcpResponse.response() != null && parseMcpResponse.response().error() != null) {
            ctx.metrics().putAdditionalMetric(McpResponses.METRIC_ERROR_CODE, (long) parseMcpResponse.response().error().code().intValue());
        }

        return null;
    }

    private record Urls(String endpointTarget, String entrypointUrl) {
    }

    /**
     * Holds the error key, a readable message and the serialised MCP error, which may be null.
     */
    public record ResponseError(String key, String message, String mcpErrorResponseString) {
    }
}
