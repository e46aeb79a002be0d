/*
 * Maps an incoming chat-completion request for the Anthropic backend: it gathers the request's
 * prompts of every role through ParameterHelper and hands them, with the raw request, to the
 * shared InternalAnthropicRequestMapper builder.
 */
package com.mineza.endpoint.llm_proxy.mapper.anthropic.chat_completion;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.InternalAnthropicRequestMapper;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.util.Collection;

import org.jspecify.annotations.NonNull;

public class AnthropicChatCompletionRequestMapper implements RequestMapper {

    @Override
    public RequestMapper.@NonNull Result mapQuery(HttpExecutionContext ctx, final JsonNode request) {
        Collection<ParameterHelper.Prompt> prompts = ParameterHelper.messagesChatCompletionAllRoles(request);

        // The max-token lookup is passed as a supplier, so buildRequest decides whether and when
        // the request's token limit is read.
        return InternalAnthropicRequestMapper.buildRequest(ctx, request, prompts, () -> ParameterHelper.maxTokensChatCompletion(request));
    }
}
