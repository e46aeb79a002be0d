/*
 * Five fake MCP upstreams in three modes and one gateway that hosts seven APIs are started once in
 * @BeforeAll, so every test shares them and the requests they have recorded. Tests that count
 * upstream calls first take a snapshot of the count, because other tests may also use the same
 * server. Most tests post JSON-RPC bodies built by call() through the gateway. exchange() instead
 * builds a connector from the factory, waits for its capabilities sync, lets the caller set
 * entrypoint attributes, and returns the context so the answer can be read from it.
 */
package com.mineza.endpoint.tools_mcp;

import static com.mineza.endpoint.testing.TestGateway.json;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.testing.TestGateway;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.context.http.HttpRequest;
import io.gravitee.gateway.reactive.core.context.DefaultHttpExecutionContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionException;
import io.vertx.core.Vertx;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Tools MCP endpoint against fake MCP servers of each transport, from the gateway stand-in
 * and, where the MCP entrypoint's attributes matter, through its factory-built connector.
 */
class ToolsMcpEndpointConnectorTest {

    private static final Vertx VERTX = Vertx.vertx();
    /**
     * The tests use expiring only where its sessions are cleared, so the /tools session that the
     * other tests rely on is left as it was.
     */
    private static FakeMcpServer handshake;
    private static FakeMcpServer expiring;
    private static FakeMcpServer legacy;
    private static FakeMcpServer stateless;
    private static FakeMcpServer guarded;
    private static TestGateway gateway;

    /**
     * extra is spliced in after groupName, so it must start with a comma. For example, ",
     * \"supportedProtocolVersions\": [\"2026-07-28\"]" adds a third key, while "" leaves only
     * target and groupName.
     */
    static String configuration(String target, String extra) {
        return "{\"target\": \"%s\", \"groupName\": \"group\"%s}".formatted(target, extra);
    }

    /**
     * configuration is inserted as raw JSON, not as a string. Every API gets the same 1000 ms
     * connect and read timeouts.
     */
    static String api(String contextPath, String configuration) {
        return """
            {"name": "tools", "contextPath": "%s", "factory": "com.mineza.endpoint.tools_mcp.ToolsMcpEndpointConnectorFactory",
             "configuration": %s, "sharedConfiguration": {"httpOptions": {"connectTimeout": 1000, "readTimeout": 1000}}}
            """.formatted(contextPath, configuration);
    }

    @BeforeAll
    static void start() throws Exception {
        handshake = new FakeMcpServer(FakeMcpServer.Mode.HANDSHAKE);
        expiring = new FakeMcpServer(FakeMcpServer.Mode.HANDSHAKE);
        legacy = new FakeMcpServer(FakeMcpServer.Mode.LEGACY_SSE);
        stateless = new FakeMcpServer(FakeMcpServer.Mode.STATELESS);
        guarded = new FakeMcpServer(FakeMcpServer.Mode.HANDSHAKE);
        // The /guarded API sends the token "wrong" and /authorized sends "right" to this same
        // server, so one upstream gives both a refusal and an acceptance.
        guarded.requiredToken = "right";
        // Binding port 0 takes a free port, and the socket is closed at once, so /down most likely
        // points at a port with nothing listening.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The gateway is built only after every fake has started, because their URLs go into the
        // configurations. The startup assertions in the tests read what the upstreams recorded
        // during this construction.
        gateway = new TestGateway(
            api("/tools", configuration(handshake.url(), "")),
            api("/expiring", configuration(expiring.url(), "")),
            api("/legacy", configuration(legacy.url(), "")),
            api("/stateless", configuration(stateless.url(), ", \"supportedProtocolVersions\": [\"2026-07-28\"]")),
            api("/guarded", configuration(guarded.url(), ", \"upstreamAuth\": {\"type\": \"BEARER\", \"token\": \"wrong\"}")),
            api("/authorized", configuration(guarded.url(), ", \"upstreamAuth\": {\"type\": \"BEARER\", \"token\": \"right\"}")),
            api("/down", configuration("http://127.0.0.1:" + closedPort + "/mcp", ""))
        );
    }

    @AfterAll
    static void stop() throws Exception {
        // The gateway is closed before the upstreams it talks to, and Vert.x is closed last.
        gateway.close();
        List.of(handshake, expiring, legacy, stateless, guarded).forEach(FakeMcpServer::close);
        VERTX.close();
    }

    /**
     * Every request has id 7, and params must be a JSON text such as "{}".
     */
    static String call(String method, String params) {
        return "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"%s\",\"params\":%s}".formatted(method, params);
    }

    static JsonNode echoed(String response) throws Exception {
        // The echo tool's answer is JSON text inside result.content[0].text, so it is parsed a
        // second time. The fields text, session, version and authorization that the tests check
        // come from this inner object.
        return json(json(response).at("/result/content/0/text").asText());
    }

    @Test
    void theHandshakeAtStartOpensTheSessionThatRequestsCarry() throws Exception {
        // This runs before the test posts anything, so the single initialize comes from the
        // gateway's start.
        assertThat(handshake.calls("initialize")).hasSize(1);
        assertThat(handshake.calls("tools/list").getFirst().header("Mcp-Session-Id")).isEqualTo("session-1");

        // The client sends its own Mcp-Session-Id, which differs from the upstream's "session-1".
        var list = gateway.post("/tools", call("tools/list", "{}"), "Mcp-Session-Id", "client-session");
        assertThat(json(list.body()).at("/result/tools/0/name").asText()).isEqualTo("echo");
        var response = gateway.post("/tools", call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"text\":\"hi\"}}"));

        JsonNode echo = echoed(response.body());
        assertThat(echo.path("text").asText()).isEqualTo("hi");
        assertThat(echo.path("session").asText()).isEqualTo("session-1");
        assertThat(echo.path("version").asText()).isEqualTo("2025-11-25");
        // Still one initialize after two requests, so the requests reuse the session that was
        // opened at start.
        assertThat(handshake.calls("initialize")).hasSize(1);
    }

    @Test
    void aLegacySseUpstreamIsSyncedOverItsCrlfStreamAfterA405() {
        // The first two recorded requests are a POST and then a GET. initialize reaches /mcp first
        // and then the path with sessionId=legacy.
        assertThat(legacy.requests).extracting(FakeMcpServer.Request::method).startsWith("POST", "GET");
        assertThat(legacy.calls("initialize")).extracting(FakeMcpServer.Request::path).containsExactly("/mcp", "/mcp/messages?sessionId=legacy");
        assertThat(legacy.calls("tools/list").getFirst().header("MCP-Protocol-Version")).isNull();
    }

    @Test
    void aStatelessUpstreamIsDiscoveredAndEachRequestCarriesItsMetadata() throws Exception {
        // This upstream is configured with only 2026-07-28. It gets server/discover and never
        // initialize.
        assertThat(stateless.calls("server/discover")).hasSize(1);
        assertThat(stateless.calls("initialize")).isEmpty();

        var response = gateway.post("/stateless", call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"text\":\"no session\"}}"));

        assertThat(echoed(response.body()).path("session").isNull()).isTrue();
        FakeMcpServer.Request sent = stateless.calls("tools/call").getLast();
        assertThat(sent.header("Mcp-Method")).isEqualTo("tools/call");
        assertThat(sent.header("Mcp-Name")).isEqualTo("echo");
        // In a JSON Pointer "~1" stands for "/", so this reads the _meta key
        // "io.modelcontextprotocol/protocolVersion".
        assertThat(sent.body().at("/params/_meta/io.modelcontextprotocol~1protocolVersion").asText()).isEqualTo("2026-07-28");
    }

    @Test
    void aRejectedSessionIsDroppedAndReopened() throws Exception {
        // Clearing the upstream's sessions makes the session the gateway still holds unknown
        // upstream.
        expiring.liveSessions.clear();

        var rejected = gateway.post("/expiring", call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"text\":\"a\"}}"));
        // The first call fails with 404. The second call, made in order after it, carries
        // session-2, so the gateway opened a fresh session.
        assertThat(rejected.statusCode()).isEqualTo(404);

        var reopened = gateway.post("/expiring", call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"text\":\"b\"}}"));
        assertThat(echoed(reopened.body()).path("session").asText()).isEqualTo("session-2");
    }

    @Test
    void failuresAreAnsweredWithoutForwarding() throws Exception {
        // guarded is shared with /authorized, so the count is compared against this snapshot, not
        // against zero.
        int forwarded = guarded.calls("tools/call").size();
        var refused = gateway.post("/guarded", call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"text\":\"x\"}}"));
        // The refusal comes back as HTTP 200 with a JSON-RPC error that names the upstream's 401.
        assertThat(refused.statusCode()).isEqualTo(200);
        assertThat(json(refused.body()).at("/error/data/upstreamStatus").asInt()).isEqualTo(401);
        assertThat(json(refused.body()).at("/error/message").asText()).contains("refused the gateway's credentials");
        assertThat(guarded.calls("tools/call")).hasSize(forwarded);

        assertThat(gateway.post("/down", call("tools/list", "{}")).statusCode()).isEqualTo(502);
        // The call to the tool "slow" is expected to end in 504, and the unreachable /down
        // upstream in 502.
        assertThat(gateway.post("/tools", call("tools/call", "{\"name\":\"slow\",\"arguments\":{}}")).statusCode()).isEqualTo(504);
    }

    /**
     * Runs one request through a connector made by the factory, after its capabilities sync, with
     * what the MCP entrypoint would have set on the context.
     */
    static DefaultHttpExecutionContext exchange(String configuration, String body, Consumer<DefaultHttpExecutionContext> entrypoint) {
        // The connector gets the shared VERTX through the deployment context, and a 2000 ms read
        // timeout instead of the gateway's 1000 ms.
        var connector = new ToolsMcpEndpointConnectorFactory()
            .createConnector(new DeploymentContext().component(Vertx.class, VERTX), configuration, "{\"httpOptions\": {\"readTimeout\": 2000}}");
        // The sync is awaited before connect, so the request runs against capabilities that are
        // already synced.
        connector.triggerCapabilitiesSync().blockingAwait();
        var request = new HttpRequest("POST", "/tools", "");
        request.body(Buffer.buffer(body));
        var ctx = new DefaultHttpExecutionContext(request);
        // The entrypoint callback runs before connect, so the attributes it sets are visible to
        // the connector.
        entrypoint.accept(ctx);
        try {
            // When the connector answers by itself, connect ends in an InterruptionException. The
            // context is still returned so its response body can be checked.
            connector.connect(ctx).blockingAwait();
        } catch (InterruptionException answered) {
            // The connector wrote its own answer.
        }
        return ctx;
    }

    static JsonNode body(DefaultHttpExecutionContext ctx) throws Exception {
        return json(ctx.response().body().blockingGet().toString());
    }

    @Test
    void theClientCredentialIsStrippedAndTheUpstreamOneInjected() throws Exception {
        var response = gateway.post("/authorized", call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"text\":\"c\"}}"), "Authorization", "Bearer client-token");
        // The client's "Bearer client-token" is replaced by the configured "Bearer right".
        assertThat(echoed(response.body()).path("authorization").asText()).isEqualTo("Bearer right");

        var passthrough = exchange(
            configuration(handshake.url(), ", \"upstreamAuth\": {\"type\": \"PASSTHROUGH\"}"),
            call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"text\":\"c\"}}"),
            c -> c.request().headers().set("Authorization", "Bearer client-token")
        );
        // body() gives a node, and echoed() takes text, hence toString().
        assertThat(echoed(body(passthrough).toString()).path("authorization").asText()).isEqualTo("Bearer client-token");
    }

    @Test
    void resultsAreStampedForAClientWhoseVersionRequiresIt() throws Exception {
        // The /tools upstream negotiated 2025-11-25, but this client asks for 2026-07-28, which
        // requires resultType and list cache metadata.
        var response = gateway.post("/tools", call("tools/list", "{}"), "MCP-Protocol-Version", "2026-07-28");

        JsonNode result = json(response.body()).path("result");
        assertThat(result.path("resultType").asText()).isEqualTo("complete");
        assertThat(result.has("ttlMs")).isTrue();
        assertThat(result.path("tools")).hasSize(1);
    }

    @Test
    void headerParametersAreMirroredAndAnOverLongOneIsRefused() throws Exception {
        String config = configuration(stateless.url(), ", \"supportedProtocolVersions\": [\"2026-07-28\"]");
        Consumer<DefaultHttpExecutionContext> entrypoint = c -> {
            c.setAttribute("mcp_method", "tools/call");
            // Maps the header Mcp-Param-Region to the argument path where → region.
            c.setInternalAttribute("mcp.tool.header-params", Map.of("Mcp-Param-Region", List.of("where", "region")));
        };

        exchange(config, call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"text\":\"p\",\"where\":{\"region\":\"eu-west\"}}}"), entrypoint);
        assertThat(stateless.calls("tools/call").getLast().header("Mcp-Param-Region")).isEqualTo("eu-west");

        int forwarded = stateless.calls("tools/call").size();
        // A region of 9000 characters gets -32602 (invalid params), and the unchanged count shows
        // the call was not forwarded.
        var ctx = exchange(config, call("tools/call", "{\"name\":\"echo\",\"arguments\":{\"where\":{\"region\":\"" + "x".repeat(9000) + "\"}}}"), entrypoint);
        assertThat(body(ctx).at("/error/code").asInt()).isEqualTo(-32602);
        assertThat(stateless.calls("tools/call")).hasSize(forwarded);
    }
}
