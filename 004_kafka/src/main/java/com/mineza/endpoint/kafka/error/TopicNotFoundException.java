/*
 * Unchecked exception for either a set of named topics or a pattern that matched none. It turns
 * into a 404 ExecutionFailure. Each constructor sets exactly one of the two fields, and
 * buildParameters reads whichever one is set.
 */
package com.mineza.endpoint.kafka.error;

import io.gravitee.gateway.reactive.api.ExecutionFailure;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class TopicNotFoundException extends RuntimeException {

    private static final String FAILURE_TOPIC_NOT_FOUND = "FAILURE_TOPIC_NOT_FOUND";
    private final Set<String> notFoundTopics;
    private final String topicPattern;

    public TopicNotFoundException(Set<String> notFoundTopics) {
        super("Topics not found");
        this.notFoundTopics = notFoundTopics;
        this.topicPattern = null;
    }

    /**
     * Keeps only the regex text, and a null pattern throws here.
     */
    public TopicNotFoundException(Pattern topicPattern) {
        super("No topic matches the pattern");
        this.topicPattern = topicPattern.pattern();
        this.notFoundTopics = null;
    }

    /**
     * For example, topics {a,b} give a failure with key FAILURE_TOPIC_NOT_FOUND and parameters
     * topics="a,b", joined in set iteration order.
     */
    public ExecutionFailure toExecutionFailure() {
        return new ExecutionFailure(404).message(getMessage()).key(FAILURE_TOPIC_NOT_FOUND).parameters(buildParameters());
    }

    /**
     * The pattern is checked first; otherwise notFoundTopics must be non-null, because String.join
     * throws on null.
     */
    private Map<String, Object> buildParameters() {
        if (topicPattern != null) {
            return Map.of("topicPattern", topicPattern);
        }
        return Map.of("topics", String.join(",", notFoundTopics));
    }
}
