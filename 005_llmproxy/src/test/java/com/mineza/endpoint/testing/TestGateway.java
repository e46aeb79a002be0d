package com.mineza.endpoint.testing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.gateway.reactive.core.context.DefaultHttpExecutionContext;
import io.gravitee.gateway.standin.GatewayStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * The gateway stand-in started on a free port with the APIs given as JSON, and a client for it.
 */
public class TestGateway implements AutoCloseable {

    public static final ObjectMapper MAPPER = new ObjectMapper();

    private final GatewayStandIn gateway;
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();

    public TestGateway(String... apis) throws Exception {
        ObjectNode config = MAPPER.createObjectNode().put("port", 0);
        for (String api : apis) {
            config.withArray("apis").add(MAPPER.readTree(api));
        }
        this.gateway = new GatewayStandIn(config);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + gateway.port() + path;
    }

    public HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
            .timeout(Duration.ofSeconds(20))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> post(String path, String body, String... headers) throws Exception {
        return send("POST", path, body, headers);
    }

    public static JsonNode json(String text) throws Exception {
        return MAPPER.readTree(text);
    }

    public DefaultHttpExecutionContext lastExchange() {
        return gateway.lastExchange();
    }

    @Override
    public void close() throws Exception {
        gateway.close();
    }
}
