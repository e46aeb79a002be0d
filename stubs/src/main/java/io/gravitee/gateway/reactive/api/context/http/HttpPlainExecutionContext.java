// Stand-in for the gateway host's API: the context of a plain HTTP exchange.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface HttpPlainExecutionContext extends BaseExecutionContext {
    HttpRequest request();

    HttpResponse response();

    void warnWith(ExecutionWarn warn);

    /**
     * Ends the exchange with the failure: the returned Completable errors with an
     * InterruptionFailureException carrying it.
     */
    Completable interruptWith(ExecutionFailure failure);
}
