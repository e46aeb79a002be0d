package com.mineza.endpoint.llm_proxy.mapper.anthropic.responses;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.anthropic.InternalAnthropicRequestMapper;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.util.ArrayList;
import java.util.Collection;

import org.jspecify.annotations.NonNull;

/**
 * Maps requests of the Responses endpoint to Anthropic.
 */
public class AnthropicResponseRequestMapper implements RequestMapper {

    /**
     * The Responses-specific max-tokens lookup is handed over as a lambda, and the shared builder
     * does the rest.
     */
    @Override
    public RequestMapper.@NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        // 1. Extract the messages and convert them to typed prompts
        Collection<ParameterHelper.Prompt> prompts = ParameterHelper.messagesResponseAllRoles(payload);

        // 2. The Responses format carries the system prompt as the top-level "instructions"
        JsonNode instructions = payload.path("instructions");
        // Blank or non-text instructions are skipped, so no empty system prompt is sent.
        if (instructions.isTextual() && !instructions.asText().isBlank()) {
            // Copied into a list so the system prompt can sit ahead of every message without
            // changing the original collection.
            ArrayList<ParameterHelper.Prompt> withInstructions = new ArrayList<>(prompts);
            withInstructions.addFirst(new ParameterHelper.Prompt.Text(ParameterHelper.Prompt.Role.SYSTEM, instructions.asText()));
            prompts = withInstructions;
        }

        // 3. Delegate to InternalAnthropicRequestMapper
        return InternalAnthropicRequestMapper.buildRequest(
                ctx,
                payload,
                prompts,
                () -> ParameterHelper.maxTokensResponses(payload)
        );
    }
}
