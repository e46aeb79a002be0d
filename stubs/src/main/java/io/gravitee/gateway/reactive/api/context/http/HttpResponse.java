// Stand-in for the gateway host's API: the response, its body a flow of chunks.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.function.Function;

public class HttpResponse {

    private int status = 200;
    private final HttpHeaders headers = HttpHeaders.create();
    private Flowable<Buffer> chunks = Flowable.empty();
    private Flowable<Message> messages = Flowable.empty();

    public int status() {
        return status;
    }

    public HttpResponse status(int status) {
        this.status = status;
        return this;
    }

    public HttpHeaders headers() {
        return headers;
    }

    public Flowable<Buffer> chunks() {
        return chunks;
    }

    public void chunks(Flowable<Buffer> chunks) {
        this.chunks = chunks;
    }

    public Maybe<Buffer> body() {
        return Maybe.defer(() -> chunks.reduce(Buffer::appendBuffer));
    }

    public void body(Buffer body) {
        this.chunks = Flowable.just(body);
    }

    /**
     * Replaces the whole body by what the function makes of it.
     */
    public Completable onBody(Function<Maybe<Buffer>, Maybe<Buffer>> onBody) {
        return Maybe.defer(() -> onBody.apply(body().cache()))
            .doOnSuccess(this::body)
            .doOnComplete(() -> chunks = Flowable.empty())
            .ignoreElement();
    }

    public Flowable<Message> messages() {
        return messages;
    }

    public void messages(Flowable<Message> messages) {
        this.messages = messages;
    }

    public void contentLength(long length) {
        headers.set("Content-Length", Long.toString(length));
    }
}
