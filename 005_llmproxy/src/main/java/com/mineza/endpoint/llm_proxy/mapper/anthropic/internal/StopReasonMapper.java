package com.mineza.endpoint.llm_proxy.mapper.anthropic.internal;

public class StopReasonMapper {

    private StopReasonMapper() {}

    /**
     * Maps Anthropic stop reasons to the OpenAI values; unknown values are kept.
     */
    public static String mapStopReason(String anthropicReason) {
        if (anthropicReason == null) return null;

        // end_turn and stop_sequence both become "stop", so the two can no longer be told apart
        // once mapped.
        return switch (anthropicReason) {
            case "end_turn", "stop_sequence" -> "stop";
            case "max_tokens" -> "length";
            case "tool_use" -> "tool_calls";
            default -> anthropicReason;
        };
    }
}
