package com.mineza.endpoint.llm_proxy;

import static com.mineza.endpoint.testing.TestGateway.json;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.testing.FakeUpstream;
import com.mineza.endpoint.testing.FakeUpstream.Answer;
import com.mineza.endpoint.testing.FakeUpstream.Exchange;
import com.mineza.endpoint.testing.TestGateway;

import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.node.api.opentelemetry.Span;

import java.net.ServerSocket;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The LLM proxy with the OpenAI provider, run from the gateway stand-in against a fake OpenAI
 * that answers from the request: it echoes the last message and counts words as tokens.
 */
class OpenAIProviderTest {

    private static FakeUpstream openAi;
    private static TestGateway gateway;

    static Answer fakeOpenAi(Exchange exchange) {
        try {
            if (exchange.path().endsWith("/slow")) {
                return Answer.json("{}").delayed(3000);
            }
            JsonNode body = json(exchange.body());
            String model = body.path("model").asText();
            boolean usage = exchange.header("x-gravitee-no-usage") == null;
            if (exchange.path().endsWith("/chat/completions")) {
                JsonNode messages = body.path("messages");
                String text = messages.get(messages.size() - 1).path("content").asText();
                long in = StreamSupport.stream(messages.spliterator(), false).mapToLong(m -> words(m.path("content").asText())).sum();
                String usageJson = usage ? ",\"usage\":{\"prompt_tokens\":%d,\"completion_tokens\":%d}".formatted(in, words(text)) : "";
                if (body.path("stream").asBoolean()) {
                    String first = "data: {\"id\":\"c1\",\"object\":\"chat.completion.chunk\",\"model\":\"%s\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"%s\"}}]}\n\n"
                        .formatted(model, text);
                    String last = "data: {\"id\":\"c1\",\"object\":\"chat.completion.chunk\",\"model\":\"%s\",\"choices\":[{\"index\":0,\"delta\":{},\"finish_reason\":\"stop\"}]%s}\n\ndata: [DONE]\n\n"
                        .formatted(model, usageJson);
                    // The second event is cut in two chunks, so the proxy must join them.
                    return Answer.of(200, "text/event-stream", first + last.substring(0, 20), last.substring(20));
                }
                return Answer.json(
                    "{\"id\":\"c1\",\"object\":\"chat.completion\",\"model\":\"%s\",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"%s\"},\"finish_reason\":\"stop\"}]%s}"
                        .formatted(model, text, usageJson)
                );
            }
            if (exchange.path().endsWith("/responses")) {
                String text = body.path("input").asText();
                return Answer.json(
                    "{\"object\":\"response\",\"model\":\"%s\",\"output\":[{\"type\":\"message\",\"content\":[{\"type\":\"output_text\",\"text\":\"%s\"}]}],\"usage\":{\"input_tokens\":%d,\"output_tokens\":%d}}"
                        .formatted(model, text, words(text), words(text))
                );
            }
            long tokens = words(body.path("input").asText());
            return Answer.json(
                "{\"object\":\"list\",\"model\":\"%s\",\"data\":[{\"object\":\"embedding\",\"index\":0,\"embedding\":[%d]}],\"usage\":{\"prompt_tokens\":%d,\"total_tokens\":%d}}"
                    .formatted(model, tokens, tokens, tokens)
            );
        } catch (Exception e) {
            return Answer.of(400, "application/json", "{\"error\":\"bad request\"}");
        }
    }

    static long words(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    static String api(String contextPath, String target, String extra) {
        return """
            {"name": "openai", "contextPath": "%s", "tracing": true,
             "factory": "com.mineza.endpoint.llm_proxy.LLMProxyEndpointConnectorFactory",
             "configuration": {"target": "%s", "provider": "OPENAI",
               "models": [
                 {"name": "gpt-4o-mini", "aliases": ["fast"], "inputPrice": 2.0, "outputPrice": 8.0},
                 {"name": "gpt-4o", "parametersOverride": "{\\"temperature\\": 0.2, \\"user\\": \\"{#request.headers['x-team'][0]}\\"}"}
               ]%s},
             "sharedConfiguration": {"httpOptions": {"connectTimeout": 1000, "readTimeout": 1000}}}
            """.formatted(contextPath, target, extra);
    }

    @BeforeAll
    static void start() throws Exception {
        openAi = new FakeUpstream(OpenAIProviderTest::fakeOpenAi);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        gateway = new TestGateway(
            api("/llm", openAi.url() + "/v1", ""),
            api("/keyed", openAi.url() + "/v1", ", \"authentication\": {\"type\": \"API_KEY\", \"headerName\": \"api-key\", \"apiKey\": \"{#'acme' + '-key'}\"}"),
            api("/bearer", openAi.url() + "/v1", ", \"authentication\": {\"type\": \"BEARER\", \"bearer\": \"s3cret\"}"),
            api("/down", "http://127.0.0.1:" + closedPort + "/v1", "")
        );
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
        openAi.close();
    }

    @Test
    void chatCompletionRoutesTheAliasAndRecordsTokensAndCost() throws Exception {
        var response = gateway.post("/llm/chat/completions", "{\"model\":\"fast\",\"messages\":[{\"role\":\"user\",\"content\":\"say hello world\"}]}");

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(json(response.body()).at("/choices/0/message/content").asText()).isEqualTo("say hello world");
        assertThat(json(openAi.last().body()).path("model").asText()).isEqualTo("gpt-4o-mini");
        var ctx = gateway.lastExchange();
        assertThat((Long) ctx.getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_SENT)).isEqualTo(3L);
        assertThat((Long) ctx.getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_RECEIVED)).isEqualTo(3L);
        assertThat((Double) ctx.getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_SENT_COST)).isEqualTo(6e-6);
        assertThat((Double) ctx.getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_RECEIVED_COST)).isEqualTo(24e-6);
        assertThat(ctx.metrics().getAdditionalMetrics())
            .containsEntry("long_llm-proxy_tokens-sent", 3L)
            .containsEntry("keyword_llm-proxy_model", "gpt-4o-mini");
    }

    @Test
    void theServedModelsAreListedAndAnUnservedOneIsRefusedWithoutAnUpstreamCall() throws Exception {
        var models = json(gateway.send("GET", "/llm/models", null).body());
        assertThat(models.path("object").asText()).isEqualTo("list");
        assertThat(models.findValuesAsText("id")).contains("gpt-4o-mini", "fast", "openai/fast", "gpt-4o").doesNotHaveDuplicates();

        int calls = openAi.exchanges().size();
        var unserved = gateway.post("/llm/chat/completions", "{\"model\":\"gpt-5\",\"messages\":[{\"content\":\"hi\"}]}");
        assertThat(unserved.statusCode()).isEqualTo(404);
        assertThat(json(unserved.body()).path("key").asText()).isEqualTo("MODEL_NOT_FOUND");
        assertThat(openAi.exchanges()).hasSize(calls);
    }

    @Test
    void streamedChatCompletionIsRelayedEventByEventWithItsTokens() throws Exception {
        var response = gateway.post("/llm/chat/completions", "{\"model\":\"gpt-4o-mini\",\"stream\":true,\"messages\":[{\"role\":\"user\",\"content\":\"stream me\"}]}");

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.headers().firstValue("Content-Type")).hasValue("text/event-stream");
        assertThat(response.body()).contains("\"content\":\"stream me\"").contains("\"finish_reason\":\"stop\"").endsWith("data: [DONE]\n\n");
        assertThat((Long) gateway.lastExchange().getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_RECEIVED)).isEqualTo(2L);
    }

    @Test
    void aResponseWithoutUsageWarnsThatNoTokensAreTracked() throws Exception {
        var response = gateway.post("/llm/chat/completions", "{\"model\":\"gpt-4o-mini\",\"messages\":[{\"content\":\"hi\"}]}", "x-gravitee-no-usage", "1");

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(gateway.lastExchange().warnings()).extracting(ExecutionWarn::key).contains(LLMProxyEndpointConnector.KEY_WARN_NO_TOKENS_TRACKING);
    }

    @Test
    void responsesAndEmbeddingsAreForwardedWithTheRoutedModel() throws Exception {
        var responses = gateway.post("/llm/responses", "{\"model\":\"openai/fast\",\"input\":\"one two\"}");
        assertThat(json(responses.body()).path("model").asText()).isEqualTo("gpt-4o-mini");
        assertThat(openAi.last().path()).isEqualTo("/v1/responses");
        assertThat((Long) gateway.lastExchange().getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_SENT)).isEqualTo(2L);

        var embeddings = gateway.post("/llm/embeddings", "{\"model\":\"gpt-4o-mini\",\"input\":\"a b c\"}");
        assertThat(json(embeddings.body()).at("/data/0/embedding/0").asInt()).isEqualTo(3);
        assertThat(openAi.last().path()).isEqualTo("/v1/embeddings");
        assertThat(json(openAi.last().body()).path("model").asText()).isEqualTo("gpt-4o-mini");
    }

    @Test
    void aModelsParametersOverrideIsEvaluatedAndMergedIntoTheBody() throws Exception {
        gateway.post("/llm/chat/completions", "{\"model\":\"gpt-4o\",\"temperature\":0.9,\"messages\":[{\"content\":\"hi\"}]}", "x-team", "blue");

        JsonNode sent = json(openAi.last().body());
        assertThat(sent.path("temperature").asDouble()).isEqualTo(0.2);
        assertThat(sent.path("user").asText()).isEqualTo("blue");
        assertThat(sent.at("/messages/0/content").asText()).isEqualTo("hi");
    }

    @Test
    void apiKeyAndBearerCredentialsAreSentUpstream() throws Exception {
        gateway.post("/keyed/chat/completions", "{\"model\":\"gpt-4o-mini\",\"messages\":[{\"content\":\"hi\"}]}");
        assertThat(openAi.last().header("api-key")).isEqualTo("acme-key");

        gateway.post("/bearer/chat/completions", "{\"model\":\"gpt-4o-mini\",\"messages\":[{\"content\":\"hi\"}]}");
        assertThat(openAi.last().header("Authorization")).isEqualTo("Bearer s3cret");
    }

    @Test
    void tracingRecordsTheGenAiSpan() throws Exception {
        gateway.post("/llm/chat/completions", "{\"model\":\"fast\",\"temperature\":0.5,\"max_tokens\":9,\"messages\":[{\"content\":\"trace me\"}]}");

        Span span = gateway.lastExchange().getTracer().spans().getFirst();
        assertThat(span.getName()).isEqualTo("chat gpt-4o-mini");
        assertThat(span.isEnded()).isTrue();
        assertThat(span.getAttributes())
            .containsEntry("gen_ai.provider.name", "openai")
            .containsEntry("gen_ai.request.temperature", 0.5)
            .containsEntry("gen_ai.request.max_tokens", 9L)
            .containsEntry("gen_ai.usage.input_tokens", 2L)
            .containsEntry("gen_ai.response.finish_reasons", java.util.List.of("stop"));
    }

    @Test
    void failuresAreAnsweredWithTheirStatus() throws Exception {
        var unreachable = gateway.post("/down/chat/completions", "{\"model\":\"gpt-4o-mini\",\"messages\":[]}");
        assertThat(unreachable.statusCode()).isEqualTo(502);
        assertThat(json(unreachable.body()).path("key").asText()).isEqualTo("GATEWAY_CLIENT_CONNECTION_ERROR");

        var timeout = gateway.post("/llm/slow", "{\"model\":\"gpt-4o-mini\"}");
        assertThat(timeout.statusCode()).isEqualTo(504);

        var notJson = gateway.post("/llm/chat/completions", "not json");
        assertThat(notJson.statusCode()).isEqualTo(400);
        assertThat(json(notJson.body()).at("/error/code").asText()).isEqualTo("mapping_error");
    }
}
