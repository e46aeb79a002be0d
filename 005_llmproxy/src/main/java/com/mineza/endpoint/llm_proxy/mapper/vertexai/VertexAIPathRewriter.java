package com.mineza.endpoint.llm_proxy.mapper.vertexai;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.VertexAIProviderConfiguration;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;

/**
 * Wraps another {@link RequestMapper} and rewrites its {@code path} output
 * to one targeting Vertex AI's publisher model API. Two shapes are supported, selected via the
 * {@code publisher} given at construction:
 *
 * <ul>
 *   <li>{@code publisher == "anthropic"} → {@code :rawPredict} /
 *       {@code :streamRawPredict}, with the model from {@code {target_model}}.</li>
 *   <li>otherwise (Gemini) → {@code /models/X:action}, with the
 *       action and query retained as-is.</li>
 * </ul>
 */
public class VertexAIPathRewriter implements RequestMapper {

    /** Matches {@code /models/X} or {@code /models/X:action} (query already stripped). Anything else passes through unchanged. */
    private static final Pattern GEMINI_PATH_PATTERN = Pattern.compile("^/models/(.+)$");

    private final RequestMapper delegate;
    private final String projectId;
    private final String location;
    private final String publisher;

    VertexAIPathRewriter(RequestMapper delegate, VertexAIProviderConfiguration config, String publisher) {
        this.delegate = delegate;
        this.projectId = config.getProjectId();
        this.location = config.getLocation();
        this.publisher = publisher;
    }

    @Override
    public @NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        var result = delegate.mapQuery(ctx, payload);
        if (result instanceof Result.Update update) {
            // For Anthropic, the delegate's path is ignored and a new path is built from the
            // target model. For Gemini, the delegate's path is reshaped.
            String rewritten =
                "anthropic".equals(publisher) ? rewriteAnthropicPath(ctx, payload) : rewriteGeminiPath(update.path());
            // Null means no target path could be built, so the delegate's result is kept as it is,
            // including its path.
            if (rewritten == null) {
                return result;
            }
            return new Result.Update(rewritten, update.payload(), update.headers());
        }
        return result;
    }

    private String rewriteGeminiPath(String geminiPath) {
        if (geminiPath == null) {
            return null;
        }
        // The query is split off first because the pattern is anchored at the end, and the query
        // must stay after the model and action.
        String path = geminiPath;
        String query = "";
        int queryIdx = geminiPath.indexOf('?');
        if (queryIdx >= 0) {
            path = geminiPath.substring(0, queryIdx);
            query = geminiPath.substring(queryIdx);
        }
        Matcher matcher = GEMINI_PATH_PATTERN.matcher(path);
        if (matcher.matches()) {
            String modelAndAction = matcher.group(1);
            // Example: with project "p" and location "l",
            // "/models/gemini-pro:generateContent?alt=sse" becomes
            // "/v1/projects/p/locations/l/publishers/google/models/gemini-pro:generateContent?alt=sse".
            return "/v1/projects/%s/locations/%s/publishers/google/models/%s%s".formatted(
                projectId,
                location,
                modelAndAction,
                query
            );
        }
        // Paths not under /models/, including a bare "/models/", are forwarded unchanged, query
        // included.
        return geminiPath;
    }

    private String rewriteAnthropicPath(HttpExecutionContext ctx, JsonNode payload) {
        String model = ParameterHelper.targetModel(ctx);
        // Without a target model there is no model segment for the URL, so the caller keeps the
        // original path.
        if (model == null) {
            return null;
        }
        // This reads the request payload, not the mapped body, because the body adapter strips
        // "stream". An absent or non-boolean flag means rawPredict.
        boolean streaming = payload.path("stream").asBoolean(false);
        String action = streaming ? "streamRawPredict" : "rawPredict";
        return "/v1/projects/%s/locations/%s/publishers/anthropic/models/%s:%s".formatted(
            projectId,
            location,
            model,
            action
        );
    }
}
