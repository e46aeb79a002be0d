/*
 * Unchecked exception with a message and an optional cause, so throwing methods need not declare
 * it.
 */
package com.mineza.endpoint.llm_proxy.connector;

public class GcpAuthenticationException extends RuntimeException {
    public GcpAuthenticationException(String message) {
        super(message);
    }

    public GcpAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
