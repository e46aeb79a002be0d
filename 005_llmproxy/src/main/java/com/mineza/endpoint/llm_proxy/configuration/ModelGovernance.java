package com.mineza.endpoint.llm_proxy.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which requested model names the endpoint accepts: a glob for models it does not list, whether
 * only aliases are exposed, and whether names must carry the provider prefix.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModelGovernance {

    private String modelPattern;
    private boolean aliasOnly;

    @Builder.Default
    private PrefixPolicy prefixPolicy = new PrefixPolicy();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PrefixPolicy {

        private Policy policy = Policy.NO_PREFIX;
    }

    public enum Policy {
        /** Model names and aliases are accepted with and without the provider prefix. */
        NO_PREFIX,
        /** Aliases need the prefix; model names are accepted without it too. */
        PREFIXED_ALIAS,
        /** Model names need the prefix; aliases are accepted without it too. */
        PREFIXED_MODEL,
    }
}
