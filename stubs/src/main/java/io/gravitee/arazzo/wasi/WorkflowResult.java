// Stand-in for the outside Arazzo engine: how a workflow ran.
package io.gravitee.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public record WorkflowResult(
    String workflowId,
    boolean success,
    JsonNode outputs,
    List<StepResult> stepResults,
    String errorMessage,
    long durationMs
) {}
