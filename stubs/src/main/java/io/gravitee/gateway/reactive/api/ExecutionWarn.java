// Stand-in for the gateway host's API: a warning recorded on an exchange that goes on.
package io.gravitee.gateway.reactive.api;

public class ExecutionWarn {

    private final String key;
    private String message;
    private Throwable cause;

    public ExecutionWarn(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    public String message() {
        return message;
    }

    public ExecutionWarn message(String message) {
        this.message = message;
        return this;
    }

    public Throwable cause() {
        return cause;
    }

    public ExecutionWarn cause(Throwable cause) {
        this.cause = cause;
        return this;
    }
}
