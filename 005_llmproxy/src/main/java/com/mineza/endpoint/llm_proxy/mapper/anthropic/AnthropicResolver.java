/*
 * Picks the request and response mappers for calls sent to Anthropic, based on the endpoint kind
 * the execution context reports. Chat completions and responses get their own mapper pairs, and
 * embeddings are refused on the request side. One token-counting path reuses the chat request
 * mapping. Whatever pair is picked, its request mapper is then wrapped so every updated request
 * carries the configured anthropic-version header.
 */
package com.mineza.endpoint.llm_proxy.mapper.anthropic;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.Authentication;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.ProviderMapperResolver;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.chat_completion.AnthropicChatCompletionRequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.chat_completion.AnthropicChatCompletionResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.responses.AnthropicResponseRequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.responses.AnthropicResponseResponseMapper;
import com.mineza.endpoint.llm_proxy.utils.Pair;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;

import org.slf4j.Logger;

public class AnthropicResolver implements ProviderMapperResolver {
    private static final Logger log = NodeLoggerFactory.getLogger(AnthropicResolver.class);

    /**
     * Token counting is enabled only when the endpoint falls into OTHER and the path info equals
     * this string exactly. Any other path, even one with a trailing slash, is refused.
     */
    private static final String COUNT_TOKENS_PATH = "/v1/messages/count_tokens";

    /**
     * One instance of each mapper is held statically and shared by every resolver and every call.
     */
    private static final AnthropicChatCompletionRequestMapper CHAT_REQUEST_MAPPER = new AnthropicChatCompletionRequestMapper();
    private static final AnthropicChatCompletionResponseMapper CHAT_RESPONSE_MAPPER = new AnthropicChatCompletionResponseMapper();
    private static final AnthropicResponseRequestMapper RESPONSE_REQUEST_MAPPER = new AnthropicResponseRequestMapper();
    private static final AnthropicResponseResponseMapper RESPONSE_RESPONSE_MAPPER = new AnthropicResponseResponseMapper();

    /**
     * Header value that the wrapping mapper writes onto each updated request built by this
     * resolver.
     */
    private final String anthropicVersion;

    public AnthropicResolver(String anthropicVersion) {
        this.anthropicVersion = anthropicVersion;
    }

    @Override
    public Pair<RequestMapper, ResponseMapper> resolve(Authentication authentication, HttpExecutionContext ctx, JsonNode requestPayload) {
        // Every branch yields a pair. The response side is a direct passthrough except in the chat
        // and responses flows.
        Pair<RequestMapper, ResponseMapper> mapped = switch (ParameterHelper.endpoint(ctx)) {
            case CHAT_COMPLETIONS_PATH ->
                    new Pair<RequestMapper, ResponseMapper>(CHAT_REQUEST_MAPPER, CHAT_RESPONSE_MAPPER);
            case RESPONSES_PATH ->
                    new Pair<RequestMapper, ResponseMapper>(RESPONSE_REQUEST_MAPPER, RESPONSE_RESPONSE_MAPPER);
            case EMBEDDINGS_PATH ->
                    new Pair<RequestMapper, ResponseMapper>(RequestMapper.notImplemented(), ResponseMapper.directPassthrough());
            case OTHER -> {
                String pathInfo = ctx.request().pathInfo();
                if (COUNT_TOKENS_PATH.equals(pathInfo)) {
                    // Builds the body exactly as a chat completion would, then passes null as the
                    // path so the path chosen by the chat mapper is cleared. The payload and
                    // headers are kept. Any result that is not an update, such as a refusal, is
                    // returned unchanged.
                    RequestMapper countTokensMapper = (execCtx, payload) -> {
                        var result = CHAT_REQUEST_MAPPER.mapQuery(execCtx, payload);
                        return switch (result) {
                            case RequestMapper.Result.Update u -> new RequestMapper.Result.Update(
                                    null, u.payload(), u.headers()
                            );
                            default -> result;
                        };
                    };
                    yield new Pair<>(countTokensMapper, ResponseMapper.directPassthrough());
                }
                // Any OTHER path besides token counting is refused.
                yield new Pair<>(RequestMapper.notImplemented(), ResponseMapper.directPassthrough());
            }
        };

        // Only the request mapper is wrapped. A refusal from notImplemented passes through the
        // wrapper untouched, because the wrapper acts only on update results.
        return mapped.mapFirst(m -> new AnthropicVersionHeaderMapper(m, anthropicVersion));
    }
}
