package com.mineza.endpoint.llm_proxy.configuration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The LLM providers the endpoint speaks to, each with the name it carries in GenAI traces.
 */
@AllArgsConstructor
@Getter
public enum Provider {
    OPENAI("openai"),
    OPENAI_COMPATIBLE("openai"),
    ANTHROPIC("anthropic"),
    GEMINI("gcp.gemini"),
    BEDROCK("aws.bedrock"),
    VERTEX_AI("gcp.vertex_ai");

    private final String tracingProviderName;
}
