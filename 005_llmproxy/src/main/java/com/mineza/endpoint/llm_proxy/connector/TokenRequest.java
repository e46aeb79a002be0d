package com.mineza.endpoint.llm_proxy.connector;

import java.util.Map;

/**
 * The two shapes a token fetch may take, as data the {@link TokenAuthority} executes. Every call
 * site gives only its target, the headers it needs, and a body when the request has one.
 *
 * <p>A sealed type rather than one record of optional fields: a GET cannot carry a body.
 */
sealed interface TokenRequest permits TokenRequest.Get, TokenRequest.Post {
    /**
     * A path resolved against the authority's host, so one authority serves every token URI on
     * that host.
     */
    String uri();

    Map<String, String> headers();

    record Get(String uri, Map<String, String> headers) implements TokenRequest {}

    /**
     * The body is sent as given; its content type comes only from the headers.
     */
    record Post(String uri, Map<String, String> headers, String body) implements TokenRequest {}
}
