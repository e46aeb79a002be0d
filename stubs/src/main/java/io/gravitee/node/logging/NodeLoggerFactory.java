// Stand-in for the gateway host's API: hands out SLF4J loggers.
package io.gravitee.node.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NodeLoggerFactory {

    private NodeLoggerFactory() {}

    public static Logger getLogger(Class<?> type) {
        return LoggerFactory.getLogger(type);
    }
}
