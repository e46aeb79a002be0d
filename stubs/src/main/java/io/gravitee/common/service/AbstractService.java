// Stand-in for the gateway host's API: a service with start and stop hooks.
package io.gravitee.common.service;

public abstract class AbstractService<T> {

    protected void doStart() throws Exception {}

    protected void doStop() throws Exception {}

    @SuppressWarnings("unchecked")
    public T start() throws Exception {
        doStart();
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T stop() throws Exception {
        doStop();
        return (T) this;
    }
}
