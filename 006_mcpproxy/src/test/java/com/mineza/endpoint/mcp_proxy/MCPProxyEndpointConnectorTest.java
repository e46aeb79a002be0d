/*
 * Starts two fake MCP upstreams served by one handler, plus a test gateway with three APIs: /mcp
 * with no extras, /tenant with a group header built from an expression, and /keyed with an API-key
 * credential. Most tests send JSON-RPC through the gateway and check both the client's answer and
 * what the upstream recorded through last(). One test builds a connector directly so that it can
 * set an endpoint attribute. The fixtures are static and shared, so each test reads the upstream's
 * last() as its own request and relies on tests running one at a time.
 */
package com.mineza.endpoint.mcp_proxy;

import static com.mineza.endpoint.testing.TestGateway.json;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.testing.FakeUpstream;
import com.mineza.endpoint.testing.FakeUpstream.Answer;
import com.mineza.endpoint.testing.FakeUpstream.Exchange;
import com.mineza.endpoint.testing.TestGateway;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.context.http.HttpRequest;
import io.gravitee.gateway.reactive.core.context.DefaultHttpExecutionContext;
import io.vertx.core.Vertx;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MCP proxy, run from the gateway stand-in against a fake MCP server that answers JSON-RPC
 * from the request: tools/call echoes its text argument.
 */
class MCPProxyEndpointConnectorTest {

    private static FakeUpstream mcp;
    private static FakeUpstream other;
    private static TestGateway gateway;

    /**
     * Routing order matters: the discovery path is matched first, then the x-auth header, and only
     * after that is the body parsed as JSON-RPC.
     */
    static Answer fakeMcp(Exchange exchange) {
        if (exchange.path().endsWith("/.well-known/oauth-protected-resource")) {
            return Answer.json("{\"resource\":\"%s/mcp\",\"authorization_servers\":[\"https://auth.example\"]}".formatted(mcp.url()));
        }
        if ("none".equals(exchange.header("x-auth"))) {
            // The challenge points at the upstream's own URL, which the gateway has to rewrite to
            // its own.
            return Answer.of(401, "application/json", "{}")
                .withHeader("WWW-Authenticate", "Bearer resource_metadata=\"%s/mcp/.well-known/oauth-protected-resource\"".formatted(mcp.url()));
        }
        try {
            JsonNode request = json(exchange.body());
            // The id is kept as raw JSON text, so a numeric 1 is echoed as 1 and a string id keeps
            // its quotes.
            String id = request.path("id").toString();
            String result = switch (request.path("method").asText()) {
                case "initialize" -> "{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{\"tools\":{}},\"serverInfo\":{\"name\":\"fake\",\"version\":\"1\"}}";
                case "tools/list" -> "{\"tools\":[{\"name\":\"echo\",\"inputSchema\":{\"type\":\"object\"}}]}";
                // The x-tenant header is appended so the group-header test can see it arrive; when
                // it is absent, formatted writes "null".
                case "tools/call" -> "{\"content\":[{\"type\":\"text\",\"text\":\"%s %s\"}]}"
                    .formatted(request.at("/params/arguments/text").asText(), exchange.header("x-tenant"));
                // The null result leads to a body that is not JSON at all.
                case "broken" -> null;
                // Any other method becomes the "error" marker, answered as method not found
                // (-32601).
                default -> "error";
            };
            if (result == null) {
                return Answer.json("this is no json-rpc");
            }
            String message = "error".equals(result)
                ? "{\"jsonrpc\":\"2.0\",\"id\":%s,\"error\":{\"code\":-32601,\"message\":\"Method not found\"}}".formatted(id)
                : "{\"jsonrpc\":\"2.0\",\"id\":%s,\"result\":%s}".formatted(id, result);
            // The x-answer header picks a single SSE event; otherwise a JSON body with a session
            // id header is returned.
            return "sse".equals(exchange.header("x-answer"))
                ? Answer.of(200, "text/event-stream", "event: message\ndata: " + message + "\n\n")
                : Answer.json(message).withHeader("Mcp-Session-Id", "s-1");
        } catch (Exception e) {
            // A body that cannot be parsed gets a plain 400.
            return Answer.of(400, "application/json", "{}");
        }
    }

    /**
     * shared is inserted raw, so it must already be a JSON object's text.
     */
    private static String api(String contextPath, String target, String shared) {
        return """
            {"name": "mcp", "contextPath": "%s", "factory": "com.mineza.endpoint.mcp_proxy.MCPProxyEndpointConnectorFactory",
             "configuration": {"target": "%s"}, "sharedConfiguration": %s}
            """.formatted(contextPath, target, shared);
    }

    @BeforeAll
    static void start() throws Exception {
        mcp = new FakeUpstream(MCPProxyEndpointConnectorTest::fakeMcp);
        // Used only as the target for the attribute-override test.
        other = new FakeUpstream(MCPProxyEndpointConnectorTest::fakeMcp);
        gateway = new TestGateway(
            api("/mcp", mcp.url() + "/mcp", "{}"),
            api("/tenant", mcp.url() + "/mcp", "{\"headers\": [{\"name\": \"x-tenant\", \"value\": \"{#request.headers['x-org'][0]}-tenant\"}]}"),
            """
            {"name": "keyed", "contextPath": "/keyed", "factory": "com.mineza.endpoint.mcp_proxy.MCPProxyEndpointConnectorFactory",
             "configuration": {"target": "%s/mcp", "upstreamAuth": {"type": "API_KEY", "apiKey": "k-1", "apiKeyHeader": "X-Api-Key"}}}
            """.formatted(mcp.url())
        );
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
        mcp.close();
        other.close();
    }

    private static String call(String method, String params) {
        // Every call uses id 1.
        return "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"%s\",\"params\":%s}".formatted(method, params);
    }

    @Test
    void initializeListAndCallAreProxiedWithJsonAnswers() throws Exception {
        var initialize = gateway.post("/mcp", call("initialize", "{\"protocolVersion\":\"2025-06-18\"}"), "Content-Type", "application/json");
        assertThat(json(initialize.body()).at("/result/serverInfo/name").asText()).isEqualTo("fake");
        // The upstream's session header reaches the client.
        assertThat(initialize.headers().firstValue("Mcp-Session-Id")).hasValue("s-1");
        // The configured target path is the one forwarded upstream.
        assertThat(mcp.last().path()).isEqualTo("/mcp");

        var list = gateway.post("/mcp", call("tools/list", "{}"));
        assertThat(json(list.body()).at("/result/tools/0/name").asText()).isEqualTo("echo");

        var callTool = gateway.post("/mcp", call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"text\":\"hi\"}}"));
        // The /mcp API adds no x-tenant header, so the echo ends in "null".
        assertThat(json(callTool.body()).at("/result/content/0/text").asText()).isEqualTo("hi null");
    }

    @Test
    void theConfiguredUpstreamCredentialIsSent() throws Exception {
        var callTool = gateway.post("/keyed", call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"text\":\"key\"}}"));

        assertThat(json(callTool.body()).at("/result/content/0/text").asText()).isEqualTo("key null");
        // The key travels in the header named by apiKeyHeader, not in Authorization.
        assertThat(mcp.last().header("X-Api-Key")).isEqualTo("k-1");
    }

    @Test
    void sseAnswersAreRelayedEventByEvent() throws Exception {
        var response = gateway.post("/mcp", call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"text\":\"streamed\"}}"), "x-answer", "sse");

        // The event-stream content type and the event framing both survive the per-event check.
        assertThat(response.headers().firstValue("Content-Type")).hasValue("text/event-stream");
        assertThat(response.body()).startsWith("event: message\ndata: {").contains("streamed");
    }

    @Test
    void groupHeadersAreEvaluatedAndSentUpstream() throws Exception {
        var response = gateway.post("/tenant", call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"text\":\"who\"}}"), "X-Org", "acme");

        // The expression was evaluated against this request's X-Org header before being sent.
        assertThat(mcp.last().header("x-tenant")).isEqualTo("acme-tenant");
        assertThat(json(response.body()).at("/result/content/0/text").asText()).isEqualTo("who acme-tenant");
    }

    @Test
    void aMalformedUpstreamMessageAnswersTheParseErrorAndJsonRpcErrorsAreCounted() throws Exception {
        var broken = gateway.post("/mcp", call("broken", "{}"));
        // The body "this is no json-rpc" fails parsing, so the exchange is cut with a 502 carrying
        // a -32700 parse error.
        assertThat(broken.statusCode()).isEqualTo(502);
        assertThat(json(broken.body()).at("/error/code").asInt()).isEqualTo(-32700);

        var unknown = gateway.post("/mcp", call("unknown/method", "{}"));
        // A well-formed JSON-RPC error from the upstream passes through unchanged.
        assertThat(json(unknown.body()).at("/error/code").asInt()).isEqualTo(-32601);
        // Its code is also recorded as an additional metric whose name contains the endpoint id.
        assertThat(gateway.lastExchange().metrics().getAdditionalMetrics()).containsEntry("long_mcp-proxy_response-error-code", -32601L);
    }

    @Test
    void protectedResourceDiscoveryPointsAtTheGateway() throws Exception {
        var unauthorized = gateway.post("/mcp", call("tools/list", "{}"), "x-auth", "none");
        assertThat(unauthorized.statusCode()).isEqualTo(401);
        String authenticate = unauthorized.headers().firstValue("WWW-Authenticate").orElseThrow();
        // Only the scheme, host and port change; the path after the host stays the same.
        assertThat(authenticate).isEqualTo("Bearer resource_metadata=\"%s\"".formatted(gateway.url("/mcp/.well-known/oauth-protected-resource")));

        // The GET is forwarded upstream, and the resource in the returned body is rewritten to the
        // gateway.
        var document = gateway.send("GET", "/mcp/.well-known/oauth-protected-resource", null);
        assertThat(json(document.body()).path("resource").asText()).doesNotContain(mcp.url()).endsWith("/mcp");
        assertThat(mcp.last().path()).isEqualTo("/mcp/.well-known/oauth-protected-resource");
    }

    @Test
    void anEndpointAttributeOverridesTheTargetForOneRequest() throws Exception {
        // The factory takes Vert.x from the deployment context, so this test creates its own and
        // closes it in finally.
        Vertx vertx = Vertx.vertx();
        try {
            var connector = new MCPProxyEndpointConnectorFactory()
                .createConnector(new DeploymentContext().component(Vertx.class, vertx), "{\"target\": \"" + mcp.url() + "/mcp\"}", null);
            var request = new HttpRequest("POST", "/mcp", "");
            request.body(Buffer.buffer(call("tools/list", "{}")));
            var ctx = new DefaultHttpExecutionContext(request);
            // This attribute overrides the configured target for this context only.
            ctx.setAttribute("gravitee.attributes.endpoint.mcpproxy.target", other.url() + "/other");

            connector.connect(ctx).blockingAwait();

            // The request went to the other upstream with the attribute's path, not to the
            // configured one.
            assertThat(other.last().path()).isEqualTo("/other");
            assertThat(json(ctx.response().body().blockingGet().toString()).at("/result/tools/0/name").asText()).isEqualTo("echo");
        } finally {
            vertx.close();
        }
    }
}
