/*
 * Runs the LLM proxy's Gemini provider against a FakeUpstream imitating Gemini's generateContent,
 * streamGenerateContent and batchEmbedContents calls. Tests post OpenAI-style JSON through the
 * shared TestGateway. They then check the translated request recorded by gemini.last() and the
 * OpenAI-style answer and token attributes. The static fake and gateway start once in start() and
 * close in stop(). Expected token numbers are word counts of the prompts.
 */
package com.mineza.endpoint.llm_proxy;

import static com.mineza.endpoint.testing.TestGateway.json;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.testing.FakeUpstream;
import com.mineza.endpoint.testing.FakeUpstream.Answer;
import com.mineza.endpoint.testing.FakeUpstream.Exchange;
import com.mineza.endpoint.testing.TestGateway;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The LLM proxy with the Gemini provider, against a fake Gemini API that echoes the last text
 * part, counts words as tokens and calls the first function it is offered.
 */
class GeminiProviderTest {

    private static FakeUpstream gemini;
    private static TestGateway gateway;

    /**
     * Answers generateContent, streamGenerateContent and batchEmbedContents in Gemini's format.
     */
    static Answer fakeGemini(Exchange exchange) {
        try {
            JsonNode body = json(exchange.body());
            // Each embed request yields one embedding whose single value is the word count of its
            // first part's text, in request order; "one two" and "three" give 2 and 1.
            if (exchange.path().endsWith(":batchEmbedContents")) {
                StringBuilder embeddings = new StringBuilder();
                for (JsonNode request : body.path("requests")) {
                    // Puts a comma before every entry but the first.
                    embeddings.append(embeddings.isEmpty() ? "" : ",")
                        .append("{\"values\":[%d]}".formatted(OpenAIProviderTest.words(request.at("/content/parts/0/text").asText())));
                }
                return Answer.json("{\"embeddings\":[" + embeddings + "]}");
            }
            StringBuilder all = new StringBuilder();
            String last = "";
            for (JsonNode content : body.path("contents")) {
                for (JsonNode part : content.path("parts")) {
                    // Parts without text, such as functionCall or functionResponse, keep the
                    // previous last; they add a space but no words to the prompt tally.
                    last = part.path("text").asText(last);
                    all.append(' ').append(part.path("text").asText(""));
                }
            }
            // Takes the model name between /models/ and the colon. For
            // /v1beta/models/gemini-2.5-flash:generateContent it yields gemini-2.5-flash, which is
            // echoed as modelVersion.
            String model = exchange.path().replaceAll(".*/models/([^:]+):.*", "$1");
            // Counts all text parts as prompt tokens and the last text as candidate tokens. Usage
            // appears only in the final stream frame or the single reply.
            String usage = "\"usageMetadata\":{\"promptTokenCount\":%d,\"candidatesTokenCount\":%d},\"modelVersion\":\"%s\",\"responseId\":\"r1\""
                .formatted(OpenAIProviderTest.words(all.toString()), OpenAIProviderTest.words(last), model);
            List<String> parts = new ArrayList<>();
            // Reads tools as one object with a functionDeclarations array. Every declared function
            // gets a call with q set to the last text; when there are none, the reply falls back
            // to one text part echoing last.
            for (JsonNode function : body.at("/tools/functionDeclarations")) {
                parts.add("{\"functionCall\":{\"name\":\"%s\",\"args\":{\"q\":\"%s\"}}}".formatted(function.path("name").asText(), last));
            }
            String part = parts.isEmpty() ? "{\"text\":\"%s\"}".formatted(last) : String.join(",", parts);
            if (exchange.path().endsWith(":streamGenerateContent")) {
                // Asked to send its calls "apart", it streams each in its own frame.
                List<String> frames = new ArrayList<>();
                // When the last text contains "apart", each call goes in its own frame; otherwise
                // all parts share one frame. This is what the stream test uses to check that tool
                // call indices run 0, 1 either way.
                for (String framed : last.contains("apart") ? parts : List.of(part)) {
                    frames.add("data: {\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[%s]},\"index\":0}],\"modelVersion\":\"%s\"}\n\n".formatted(framed, model));
                }
                // The closing frame carries an empty text, the STOP finish reason and the usage.
                frames.add("data: {\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":\"\"}]},\"finishReason\":\"STOP\",\"index\":0}],%s}\n\n".formatted(usage));
                return Answer.of(200, "text/event-stream", frames.toArray(String[]::new));
            }
            return Answer.json("{\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[%s]},\"finishReason\":\"STOP\",\"index\":0}],%s}".formatted(part, usage));
        } catch (Exception e) {
            // Any failure, such as an unparsable body, becomes a 400 with an empty error object.
            return Answer.of(400, "application/json", "{\"error\":{}}");
        }
    }

    /**
     * Builds the endpoint configuration. extra is pasted inside the configuration object right
     * after the models array, so it must be empty or begin with a comma.
     */
    static String api(String contextPath, String provider, String target, String extra) {
        return """
            {"name": "gemini", "contextPath": "%s",
             "factory": "com.mineza.endpoint.llm_proxy.LLMProxyEndpointConnectorFactory",
             "configuration": {"target": "%s", "provider": "%s", "models": [{"name": "gemini-2.5-flash"}, {"name": "text-embedding-004"}]%s}}
            """.formatted(contextPath, target, provider, extra);
    }

    @BeforeAll
    static void start() throws Exception {
        gemini = new FakeUpstream(GeminiProviderTest::fakeGemini);
        // The target ends in /v1beta, so upstream paths start with /v1beta/models/; the key goes
        // in the x-goog-api-key header.
        gateway = new TestGateway(api("/gemini", "GEMINI", gemini.url() + "/v1beta",
            ", \"authentication\": {\"type\": \"API_KEY\", \"headerName\": \"x-goog-api-key\", \"apiKey\": \"g-key\"}"));
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
        gemini.close();
    }

    @Test
    void chatCompletionIsMappedToGenerateContentAndBack() throws Exception {
        // Expects the system message to become systemInstruction and stop to become
        // generationConfig.stopSequences; "hello gemini" gives 2 prompt tokens.
        var response = gateway.post("/gemini/chat/completions",
            "{\"model\":\"gemini-2.5-flash\",\"stop\":[\"END\"],\"temperature\":0.3,\"messages\":[{\"role\":\"system\",\"content\":\"be brief\"},{\"role\":\"user\",\"content\":\"hello gemini\"}]}");

        Exchange sent = gemini.last();
        assertThat(sent.path()).isEqualTo("/v1beta/models/gemini-2.5-flash:generateContent");
        assertThat(sent.header("x-goog-api-key")).isEqualTo("g-key");
        JsonNode request = json(sent.body());
        assertThat(request.at("/systemInstruction/parts/0/text").asText()).isEqualTo("be brief");
        assertThat(request.at("/contents/0/parts/0/text").asText()).isEqualTo("hello gemini");
        assertThat(request.at("/generationConfig/stopSequences/0").asText()).isEqualTo("END");
        JsonNode answer = json(response.body());
        assertThat(answer.at("/choices/0/message/content").asText()).isEqualTo("hello gemini");
        assertThat(answer.at("/choices/0/finish_reason").asText()).isEqualTo("stop");
        assertThat(answer.path("created").asLong()).isCloseTo(Instant.now().getEpochSecond(), within(60L));
        assertThat((Long) gateway.lastExchange().getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_SENT)).isEqualTo(2L);
    }

    @Test
    void streamedChatCompletionUsesServerSentEvents() throws Exception {
        var response = gateway.post("/gemini/chat/completions", "{\"model\":\"gemini-2.5-flash\",\"stream\":true,\"messages\":[{\"role\":\"user\",\"content\":\"stream it\"}]}");

        assertThat(gemini.last().path()).isEqualTo("/v1beta/models/gemini-2.5-flash:streamGenerateContent");
        // Streaming must request alt=sse so the upstream answers with server-sent events.
        assertThat(gemini.last().query()).isEqualTo("alt=sse");
        assertThat(response.body()).contains("\"delta\"").contains("stream it").contains("\"finish_reason\":\"stop\"").endsWith("data: [DONE]\n\n");
        assertThat((Long) gateway.lastExchange().getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_RECEIVED)).isEqualTo(2L);

        // The same two calls, sent in one frame ("together") or one frame each ("apart"), must
        // come out numbered 0:lookup and 1:fetch in that order.
        for (String frames : List.of("together", "apart")) {
            var toolCall = gateway.post("/gemini/chat/completions", "{\"model\":\"gemini-2.5-flash\",\"stream\":true,\"messages\":[{\"role\":\"user\",\"content\":\"%s\"}],".formatted(frames)
                + "\"tools\":[{\"type\":\"function\",\"function\":{\"name\":\"lookup\",\"parameters\":{\"type\":\"object\"}}},"
                + "{\"type\":\"function\",\"function\":{\"name\":\"fetch\",\"parameters\":{\"type\":\"object\"}}}]}");
            List<String> calls = new ArrayList<>();
            // Collects every tool call from every chunk as index:name.
            for (String line : toolCall.body().lines().filter(line -> line.contains("tool_calls")).toList()) {
                for (JsonNode call : json(line.substring("data: ".length())).at("/choices/0/delta/tool_calls")) {
                    calls.add(call.path("index").asInt() + ":" + call.at("/function/name").asText());
                }
            }
            assertThat(calls).as(frames).containsExactly("0:lookup", "1:fetch");
        }
    }

    @Test
    void responsesAndEmbeddingsAreMapped() throws Exception {
        var responses = gateway.post("/gemini/responses", "{\"model\":\"gemini-2.5-flash\",\"input\":\"respond please\"}");
        assertThat(gemini.last().path()).endsWith(":generateContent");
        assertThat(responses.body()).contains("respond please");
        List<String> events = gateway.post("/gemini/responses", "{\"model\":\"gemini-2.5-flash\",\"stream\":true,\"input\":\"respond please\"}").body().lines().toList();
        assertThat(events).contains("event: response.content_part.done", "event: response.output_item.done");
        // Each event line must be followed directly by its data line, whose type field repeats the
        // event name.
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).startsWith("event: ")) {
                assertThat(json(events.get(i + 1).substring("data: ".length())).path("type").asText()).isEqualTo(events.get(i).substring("event: ".length()));
            }
        }

        // dimensions must be set on each request as outputDimensionality, not at the top level,
        // and the two input strings become two requests.
        var embeddings = gateway.post("/gemini/embeddings", "{\"model\":\"text-embedding-004\",\"dimensions\":8,\"input\":[\"one two\",\"three\"]}");
        assertThat(gemini.last().path()).isEqualTo("/v1beta/models/text-embedding-004:batchEmbedContents");
        JsonNode sent = json(gemini.last().body());
        assertThat(sent.has("outputDimensionality")).isFalse();
        assertThat(sent.at("/requests/1/outputDimensionality").asInt()).isEqualTo(8);
        JsonNode answer = json(embeddings.body());
        assertThat(answer.at("/data/0/embedding/0").asInt()).isEqualTo(2);
        assertThat(answer.at("/data/1/embedding/0").asInt()).isEqualTo(1);
        assertThat(answer.path("model").asText()).isEqualTo("text-embedding-004");
    }

    @Test
    void functionCallsAndResultsAreMappedBothWays() throws Exception {
        // Four contents are expected: the user question, one model turn holding both
        // functionCalls, one user turn holding both functionResponses, and the final user text as
        // its own turn. A JSON result is sent as the response object itself, while plain text such
        // as "noon" is wrapped under result.
        var response = gateway.post("/gemini/chat/completions", """
            {"model":"gemini-2.5-flash","messages":[
              {"role":"user","content":"weather in Paris"},
              {"role":"assistant","tool_calls":[{"id":"weather","type":"function","function":{"name":"weather","arguments":"{\\"city\\":\\"Paris\\"}"}},
                {"id":"time","type":"function","function":{"name":"time","arguments":"{}"}}]},
              {"role":"tool","tool_call_id":"weather","content":"{\\"sky\\":\\"sunny\\"}"},
              {"role":"tool","tool_call_id":"time","content":"noon"},
              {"role":"user","content":"and Rome"}],
             "tools":[{"type":"function","function":{"name":"weather","parameters":{"type":"object"}}}]}
            """);

        JsonNode request = json(gemini.last().body());
        assertThat(request.at("/tools/functionDeclarations/0/name").asText()).isEqualTo("weather");
        assertThat(request.path("contents")).hasSize(4);
        assertThat(request.at("/contents/1/role").asText()).isEqualTo("model");
        assertThat(request.at("/contents/1/parts/0/functionCall/args/city").asText()).isEqualTo("Paris");
        assertThat(request.at("/contents/1/parts/1/functionCall/name").asText()).isEqualTo("time");
        assertThat(request.at("/contents/2/role").asText()).isEqualTo("user");
        assertThat(request.at("/contents/2/parts/0/functionResponse/response/sky").asText()).isEqualTo("sunny");
        assertThat(request.at("/contents/2/parts/1/functionResponse/response/result").asText()).isEqualTo("noon");
        JsonNode answer = json(response.body());
        // Only weather is declared, so the fake calls it with q set to "and Rome", and
        // finish_reason must be tool_calls.
        assertThat(answer.at("/choices/0/finish_reason").asText()).isEqualTo("tool_calls");
        assertThat(answer.at("/choices/0/message/tool_calls/0/function/name").asText()).isEqualTo("weather");
        assertThat(json(answer.at("/choices/0/message/tool_calls/0/function/arguments").asText()).path("q").asText()).isEqualTo("and Rome");
    }
}
