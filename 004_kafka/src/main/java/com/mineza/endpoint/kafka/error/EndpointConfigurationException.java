/*
 * Unchecked exception holding a message, plus a wrapped cause when the two-argument constructor is
 * used.
 */
package com.mineza.endpoint.kafka.error;

public class EndpointConfigurationException extends RuntimeException {

    public EndpointConfigurationException(String message) {
        super(message);
    }

    public EndpointConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
