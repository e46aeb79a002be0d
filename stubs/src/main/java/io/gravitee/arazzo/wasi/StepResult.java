// Stand-in for the outside Arazzo engine: how one step ran.
package io.gravitee.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

public record StepResult(
    String stepId,
    boolean success,
    Integer statusCode,
    String requestMethod,
    String requestUrl,
    JsonNode responseBody,
    JsonNode outputs,
    String errorMessage,
    long durationMs
) {}
