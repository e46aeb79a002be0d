// Stand-in for the gateway host's API: HTTP status codes by name.
package io.gravitee.common.http;

public final class HttpStatusCode {

    public static final int OK_200 = 200;

    private HttpStatusCode() {}
}
