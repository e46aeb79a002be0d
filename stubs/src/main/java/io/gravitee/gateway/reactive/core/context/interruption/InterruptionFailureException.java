// Stand-in for the gateway host's API: the exchange ends with a failure the gateway answers.
package io.gravitee.gateway.reactive.core.context.interruption;

import io.gravitee.gateway.reactive.api.ExecutionFailure;

public class InterruptionFailureException extends InterruptionException {

    private final ExecutionFailure executionFailure;

    public InterruptionFailureException(ExecutionFailure executionFailure) {
        this.executionFailure = executionFailure;
    }

    public ExecutionFailure getExecutionFailure() {
        return executionFailure;
    }
}
