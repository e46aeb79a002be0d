// Stand-in for the outside Arazzo engine: a workflow it cannot run.
package io.gravitee.arazzo.wasi;

public class ArazzoException extends Exception {

    public ArazzoException(String message) {
        super(message);
    }

    public ArazzoException(String message, Throwable cause) {
        super(message, cause);
    }
}
