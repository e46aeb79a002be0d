/*
 * Drives the Tools Arazzo endpoint end to end through TestGateway. A JSON-RPC tools/call runs the
 * petWithOwner workflow against one FakeUpstream serving the pet API, while a second FakeUpstream
 * mints OAuth tokens. start deploys eight APIs that differ only in context path, step-detail flag
 * and step auth. Each test posts to one path, then checks the JSON-RPC answer and the last request
 * the fakes recorded. Both upstreams must be running before the configurations are built, because
 * configuration and auth read their URLs.
 */
package com.mineza.endpoint.tools_arazzo;

import static com.mineza.endpoint.testing.TestGateway.json;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.testing.FakeUpstream;
import com.mineza.endpoint.testing.FakeUpstream.Answer;
import com.mineza.endpoint.testing.FakeUpstream.Exchange;
import com.mineza.endpoint.testing.TestGateway;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Tools Arazzo endpoint from the gateway stand-in: a tools/call runs a two-step workflow
 * against a fake pet API, each step authenticated as configured (OAuth grants against a fake
 * token endpoint).
 */
class ToolsArazzoEndpointConnectorTest {

    private static FakeUpstream backend;
    private static FakeUpstream tokens;
    private static TestGateway gateway;

    /**
     * Any /api/pets/{id} answers a pet named Rex-{id} owned by 7, e.g. /api/pets/42 gives Rex-42.
     * Only owner 7 exists; every other path is a 404.
     */
    static Answer fakeBackend(Exchange exchange) {
        if (exchange.path().startsWith("/api/pets/")) {
            String id = exchange.path().substring("/api/pets/".length());
            return Answer.json("{\"id\":%s,\"name\":\"Rex-%s\",\"ownerId\":7}".formatted(id, id));
        }
        if (exchange.path().equals("/api/owners/7")) {
            return Answer.json("{\"name\":\"Ann\"}");
        }
        return Answer.of(404, "application/json", "{}");
    }

    /** Mints "cc-<client>" for client credentials and "tx-<subject>" for a token exchange. */
    static Answer fakeTokenEndpoint(Exchange exchange) {
        // Decoding the whole body before matching lets the regexes read plain values, and [^&]*
        // stops at the next field, so client_id=arazzo gives cc-arazzo.
        String form = URLDecoder.decode(exchange.body(), StandardCharsets.UTF_8);
        String client = form.replaceAll(".*client_id=([^&]*).*", "$1");
        // Any grant other than client credentials is treated as an exchange, so a subject token of
        // caller yields tx-caller.
        return form.contains("grant_type=client_credentials")
            ? Answer.json("{\"access_token\":\"cc-" + client + "\"}")
            : Answer.json("{\"access_token\":\"tx-" + form.replaceAll(".*subject_token=([^&]*).*", "$1") + "\"}");
    }

    /**
     * The servers entry points elsewhere. The source's serverUrl in configuration sends the calls
     * to the backend instead, as the requestUrl assertion shows.
     */
    static final String OPEN_API = """
        {"openapi": "3.0.0", "servers": [{"url": "http://pets.invalid/api"}], "paths": {
          "/pets/{petId}": {"get": {"operationId": "getPet"}},
          "/owners/{ownerId}": {"get": {"operationId": "getOwner"}}}}
        """;

    /**
     * findOwner reads ownerId from findPet's outputs, so the steps run in order and the owner call
     * is the last backend request. The unrunnable workflow names an operation the OpenAPI lacks
     * and backs the broken tool.
     */
    static final String ARAZZO = """
        arazzo: 1.0.0
        sourceDescriptions: [{name: pets, url: pets.json, type: openapi}]
        workflows:
          - workflowId: petWithOwner
            steps:
              - stepId: findPet
                operationId: getPet
                parameters: [{name: petId, in: path, value: $inputs.petId}]
                outputs: {name: $response.body#/name, ownerId: $response.body#/ownerId}
              - stepId: findOwner
                operationId: $sourceDescriptions.pets.getOwner
                parameters: [{name: ownerId, in: path, value: $steps.findPet.outputs.ownerId}]
                successCriteria: [{condition: $statusCode == 200}]
                outputs: {owner: $response.body#/name}
            outputs: {pet: $steps.findPet.outputs.name, owner: $steps.findOwner.outputs.owner}
          - workflowId: unrunnable
            steps: [{stepId: nowhere, operationId: noSuchOperation}]
        """;

    /**
     * stepAuth is spliced between brackets. An empty string therefore configures no step auth, and
     * one auth() object configures one rule.
     */
    static String configuration(String stepAuth, boolean details) throws Exception {
        var config = TestGateway.MAPPER.createObjectNode().put("groupName", "pets").put("arazzoDocument", ARAZZO).put("includeStepDetails", details);
        // The single source matches the sourceRef pets that the Arazzo document names.
        config.putArray("sources").addObject().put("sourceRef", "pets").put("content", OPEN_API).put("serverUrl", backend.url() + "/api");
        config.putArray("tools").add(json("{\"name\": \"pet_with_owner\", \"workflowId\": \"petWithOwner\"}")).add(json("{\"name\": \"broken\", \"workflowId\": \"unrunnable\"}"));
        config.set("stepAuth", json("[" + stepAuth + "]"));
        return config.toString();
    }

    static String api(String contextPath, String stepAuth, boolean details) throws Exception {
        return "{\"name\": \"arazzo\", \"contextPath\": \"%s\", \"factory\": \"com.mineza.endpoint.tools_arazzo.ToolsArazzoEndpointConnectorFactory\", \"configuration\": %s}"
            .formatted(contextPath, configuration(stepAuth, details));
    }

    /**
     * baseUrl includes the backend's /api prefix, so the rule covers both step calls. fields must
     * start with a comma because it is appended after baseUrl.
     */
    static String auth(String type, String fields) {
        return "{\"type\": \"%s\", \"baseUrl\": \"%s/api\"%s}".formatted(type, backend.url(), fields);
    }

    @BeforeAll
    static void start() throws Exception {
        backend = new FakeUpstream(ToolsArazzoEndpointConnectorTest::fakeBackend);
        tokens = new FakeUpstream(ToolsArazzoEndpointConnectorTest::fakeTokenEndpoint);
        // Starts with a comma so it can be passed as auth fields, and the exchange case appends
        // audience after it.
        String tokenUrl = ", \"tokenUrl\": \"" + tokens.url() + "/token\", \"clientId\": \"arazzo\", \"clientSecret\": \"s\"";
        gateway = new TestGateway(
            api("/pets", "", false),
            api("/details", "", true),
            api("/bearer", auth("BEARER", ", \"token\": \"static\""), false),
            api("/apikey", auth("API_KEY", ", \"apiKey\": \"k-1\""), false),
            api("/basic", auth("BASIC", ", \"username\": \"u\", \"password\": \"p\""), false),
            api("/passthrough", auth("PASSTHROUGH", ""), false),
            api("/client", auth("CLIENT_CREDENTIALS", tokenUrl), false),
            api("/exchange", auth("TOKEN_EXCHANGE", tokenUrl + ", \"audience\": \"pets\""), false)
        );
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
        backend.close();
        tokens.close();
    }

    /**
     * Every request uses id 3, which the first test checks comes back in the answer.
     */
    static String call(String params) {
        return "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":%s}".formatted(params);
    }

    static final String PET_42 = call("{\"name\":\"pet_with_owner\",\"arguments\":{\"petId\":42}}");

    /**
     * The tool result is JSON serialized into the first content item's text, so it has to be
     * parsed a second time.
     */
    static JsonNode resultText(String response) throws Exception {
        return json(json(response).at("/result/content/0/text").asText());
    }

    @Test
    void toolsCallRunsTheWorkflowAndAnswersItsOutputs() throws Exception {
        var response = gateway.post("/pets", PET_42);

        assertThat(json(response.body()).path("id").asInt()).isEqualTo(3);
        JsonNode result = resultText(response.body());
        assertThat(result.path("success").asBoolean()).isTrue();
        assertThat(result.path("outputs")).isEqualTo(json("{\"pet\":\"Rex-42\",\"owner\":\"Ann\"}"));
        // Without includeStepDetails the steps still list their ids but carry no requestUrl.
        assertThat(result.at("/steps/1/stepId").asText()).isEqualTo("findOwner");
        assertThat(result.at("/steps/0/requestUrl").isMissingNode()).isTrue();
        // The owner call comes last, and its path shows that ownerId 7 flowed from the first
        // step's output.
        assertThat(backend.last().path()).isEqualTo("/api/owners/7");

        // The /details API differs only by includeStepDetails, which adds each step's request URL
        // and parsed response body.
        JsonNode detailed = resultText(gateway.post("/details", PET_42).body());
        assertThat(detailed.at("/steps/0/requestUrl").asText()).isEqualTo(backend.url() + "/api/pets/42");
        assertThat(detailed.at("/steps/0/responseBody/name").asText()).isEqualTo("Rex-42");
    }

    @Test
    void eachStepAuthTypePutsItsHeaderOnTheStepCalls() throws Exception {
        // Each post is followed at once by a read of backend.last(), which is the owner call of
        // that run.
        gateway.post("/bearer", PET_42);
        assertThat(backend.last().header("Authorization")).isEqualTo("Bearer static");
        gateway.post("/apikey", PET_42);
        assertThat(backend.last().header("X-API-Key")).isEqualTo("k-1");
        gateway.post("/basic", PET_42);
        // Basic carries the base64 of username:password, here u:p.
        assertThat(backend.last().header("Authorization")).isEqualTo("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes()));
        gateway.post("/passthrough", PET_42, "Authorization", "Bearer caller");
        assertThat(backend.last().header("Authorization")).isEqualTo("Bearer caller");
        gateway.post("/client", PET_42);
        // The client credentials token is cc- plus the clientId set in start.
        assertThat(backend.last().header("Authorization")).isEqualTo("Bearer cc-arazzo");
        gateway.post("/exchange", PET_42, "Authorization", "Bearer caller");
        // The caller's bearer value became the subject token, which gives tx-caller.
        assertThat(backend.last().header("Authorization")).isEqualTo("Bearer tx-caller");
        // The token form also carried the configured audience and a subject token type.
        assertThat(URLDecoder.decode(tokens.last().body(), StandardCharsets.UTF_8)).contains("audience=pets").contains("subject_token_type=");
    }

    @Test
    void requestsItCannotServeAreAnsweredWithJsonRpcErrors() throws Exception {
        // Every case below must fail before any step calls the backend, so this count must not
        // move.
        int calls = backend.exchanges().size();
        // A call without a name and a call naming no configured tool both answer -32602.
        assertThat(errorCode(gateway.post("/pets", call("{\"arguments\":{}}")).body())).isEqualTo(-32602);
        assertThat(errorCode(gateway.post("/pets", call("{\"name\":\"unknown\"}")).body())).isEqualTo(-32602);
        // A body that is not JSON answers -32700.
        assertThat(errorCode(gateway.post("/pets", "not json").body())).isEqualTo(-32700);
        // broken reaches its workflow but cannot resolve noSuchOperation, so it answers -32603.
        assertThat(errorCode(gateway.post("/pets", call("{\"name\":\"broken\"}")).body())).isEqualTo(-32603);
        // Passthrough without a caller Authorization gives a tool result flagged isError, not a
        // JSON-RPC error, and still reaches no backend.
        assertThat(json(gateway.post("/passthrough", PET_42).body()).at("/result/isError").asBoolean()).as("passthrough without a caller token").isTrue();
        assertThat(backend.exchanges()).hasSize(calls);
    }

    @Test
    void theClientsProtocolVersionStampsTheResultOrIsRefusedBeforeAnyStepRuns() throws Exception {
        // A supported protocol version header adds resultType complete to the result.
        var stamped = gateway.post("/pets", PET_42, "MCP-Protocol-Version", "2026-07-28");
        assertThat(json(stamped.body()).at("/result/resultType").asText()).isEqualTo("complete");

        int calls = backend.exchanges().size();
        // An unsupported version is refused with -32022, and the unchanged count proves that no
        // step ran.
        assertThat(errorCode(gateway.post("/pets", PET_42, "MCP-Protocol-Version", "1999-01-01").body())).isEqualTo(-32022);
        assertThat(backend.exchanges()).hasSize(calls);
    }

    /**
     * A response without an error reads 0 here, since asInt on a missing node gives 0.
     */
    static int errorCode(String response) throws Exception {
        return json(response).at("/error/code").asInt();
    }

}
