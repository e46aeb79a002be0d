// Stand-in for the gateway host's API: the incoming request, with a body that can be read again.
package io.gravitee.gateway.reactive.api.context.http;

import io.gravitee.common.util.MultiValueMap;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.core.context.HttpRequestInternal;
import io.gravitee.gateway.reactive.api.message.Message;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class HttpRequest implements HttpRequestInternal {

    private final String id = UUID.randomUUID().toString();
    private final String method;
    private final String path;
    private String pathInfo;
    private final HttpHeaders headers = HttpHeaders.create();
    private final MultiValueMap<String, String> parameters = new MultiValueMap<>();
    private Buffer body;
    private String clientIdentifier;

    public HttpRequest(String method, String path, String pathInfo) {
        this.method = method;
        this.path = path;
        this.pathInfo = pathInfo;
    }

    public String id() {
        return id;
    }

    public String method() {
        return method;
    }

    public String path() {
        return path;
    }

    public String pathInfo() {
        return pathInfo;
    }

    @Override
    public void pathInfo(String pathInfo) {
        this.pathInfo = pathInfo;
    }

    public HttpHeaders headers() {
        return headers;
    }

    public MultiValueMap<String, String> parameters() {
        return parameters;
    }

    public Maybe<Buffer> body() {
        return Maybe.defer(() -> body == null ? Maybe.empty() : Maybe.just(body));
    }

    public Single<Buffer> bodyOrEmpty() {
        return body().defaultIfEmpty(Buffer.buffer());
    }

    public void body(Buffer body) {
        this.body = body;
    }

    /**
     * Replaces the body by what the function makes of it.
     */
    public Completable onBody(Function<Maybe<Buffer>, Maybe<Buffer>> onBody) {
        return Maybe.defer(() -> onBody.apply(body())).doOnSuccess(this::body).ignoreElement();
    }

    /** The request's messages: its body, as one message. */
    public Flowable<Message> messages() {
        return body().map(content -> new Message(null, content, Map.of())).toFlowable();
    }

    /** Who calls: the identifier of the client application, when the gateway knows it. */
    public String clientIdentifier() {
        return clientIdentifier;
    }

    public void clientIdentifier(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    public void contentLength(long length) {
        headers.set("Content-Length", Long.toString(length));
    }
}
