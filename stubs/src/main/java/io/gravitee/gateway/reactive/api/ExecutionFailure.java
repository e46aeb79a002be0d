// Stand-in for the gateway host's API: why an exchange was interrupted, and the answer to give.
package io.gravitee.gateway.reactive.api;

import java.util.Map;

public class ExecutionFailure {

    private int statusCode = 500;
    private String key;
    private String message;
    private String contentType;
    private Throwable cause;
    private Map<String, Object> parameters;

    public ExecutionFailure() {}

    public ExecutionFailure(int statusCode) {
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }

    public ExecutionFailure statusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public String key() {
        return key;
    }

    public ExecutionFailure key(String key) {
        this.key = key;
        return this;
    }

    public String message() {
        return message;
    }

    public ExecutionFailure message(String message) {
        this.message = message;
        return this;
    }

    public String contentType() {
        return contentType;
    }

    public ExecutionFailure contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public Throwable cause() {
        return cause;
    }

    public ExecutionFailure cause(Throwable cause) {
        this.cause = cause;
        return this;
    }

    public Map<String, Object> parameters() {
        return parameters;
    }

    public ExecutionFailure parameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return this;
    }
}
