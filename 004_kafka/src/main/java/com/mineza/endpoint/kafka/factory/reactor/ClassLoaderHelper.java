package com.mineza.endpoint.kafka.factory.reactor;

import java.util.function.Supplier;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ClassLoaderHelper {

    /**
     * Runs the supplier with the thread's context class loader set to the given one, and restores
     * the previous loader afterwards.
     */
    public static <T> T switchCCL(Supplier<T> supplier, ClassLoader classLoader) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(classLoader);
            return supplier.get();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
