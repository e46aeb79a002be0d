package com.mineza.endpoint.llm_proxy.mapper.openai;

import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.WirePolicy;

import java.util.List;

/**
 * Pre-composed {@code WirePolicy} for strict OpenAI-compatible backends.
 * Wraps any inner {@link RequestMapper} with egress-time scrubbing of
 * OpenAI-only fields.
 */
public final class StrictCompatibleProfile {

    /**
     * Static factory holder; never instantiated.
     */
    private StrictCompatibleProfile() {}
    /**
     * @param mapper base mapper to wrap.
     * @return a {@link WirePolicy} wrapping {@code mapper} with
     *         {@link StripOpenAiOnlyFields}.
     */
    public static RequestMapper apply(RequestMapper mapper) {
        // Each call builds a new WirePolicy around the given mapper, with the field scrub as its
        // only rule.
        return new WirePolicy(
                mapper,
                "openai-chat",
                List.of(new StripOpenAiOnlyFields())
        );
    }
}
