/*
 * Unchecked exception with no message or cause; only its type signals anything.
 */
package com.mineza.endpoint.kafka.error;

public class KafkaConnectionClosedException extends RuntimeException {}
