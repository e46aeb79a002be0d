// Stand-in for the gateway host's API: the exchange ends here, its response already written.
package io.gravitee.gateway.reactive.core.context.interruption;

public class InterruptionException extends RuntimeException {

    public InterruptionException() {
        super(null, null, false, false);
    }
}
