/*
 * Drives the LLM proxy's Anthropic provider end to end. Each test posts an OpenAI-style request to
 * a TestGateway, which forwards it to a FakeUpstream that answers in Anthropic's Messages format.
 * The test then checks both sides: the translated request that anthropic.last() recorded, and the
 * OpenAI-style answer and token attributes the gateway returns. The fake and the gateway are
 * static and shared by all tests; they start once in start() and close in stop(). Token counts are
 * word counts, so each expected number follows from the words in the prompt.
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The LLM proxy with the Anthropic provider, against a fake Anthropic Messages API that echoes
 * the last text block, counts words as tokens and calls the first tool it is offered.
 */
class AnthropicProviderTest {

    private static FakeUpstream anthropic;
    private static TestGateway gateway;

    /**
     * Builds the reply from the request alone. It joins the text of every content block to count
     * input tokens, and keeps the text of the last block to echo and count as output. The
     * count_tokens path returns only the input count. Otherwise the reply is chosen in this order:
     * a six-event stream, a tool_use of the first offered tool, or a text block.
     */
    static Answer fakeAnthropic(Exchange exchange) {
        try {
            JsonNode body = json(exchange.body());
            StringBuilder all = new StringBuilder();
            String last = "";
            for (JsonNode message : body.path("messages")) {
                for (JsonNode block : message.path("content")) {
                    // A tool_result block holds its text in a nested content array, so that text
                    // is read when the block has none of its own. A block with neither, such as
                    // tool_use, yields an empty string and also resets last.
                    String text = block.path("text").asText(block.at("/content/0/text").asText(""));
                    all.append(' ').append(text);
                    last = text;
                }
            }
            // The system prompt sits outside messages and is not counted. That is why "be brief"
            // plus "hello there" gives prompt_tokens 2, not 4.
            long in = OpenAIProviderTest.words(all.toString());
            // Handled before model and stream are read, since a count request needs only the input
            // tally.
            if (exchange.path().equals("/v1/messages/count_tokens")) {
                return Answer.json("{\"input_tokens\":%d}".formatted(in));
            }
            String model = body.path("model").asText();
            long out = OpenAIProviderTest.words(last);
            // Follows Anthropic's streaming order: message_start carries the input tokens, one
            // text delta carries the echo, and message_delta carries the stop reason and output
            // tokens.
            if (body.path("stream").asBoolean()) {
                return Answer.of(200, "text/event-stream", String.join("",
                    event("message_start", "{\"type\":\"message_start\",\"message\":{\"id\":\"msg_1\",\"model\":\"%s\",\"usage\":{\"input_tokens\":%d}}}".formatted(model, in)),
                    event("content_block_start", "{\"type\":\"content_block_start\",\"index\":0,\"content_block\":{\"type\":\"text\",\"text\":\"\"}}"),
                    event("content_block_delta", "{\"type\":\"content_block_delta\",\"index\":0,\"delta\":{\"type\":\"text_delta\",\"text\":\"%s\"}}".formatted(last)),
                    event("content_block_stop", "{\"type\":\"content_block_stop\",\"index\":0}"),
                    event("message_delta", "{\"type\":\"message_delta\",\"delta\":{\"stop_reason\":\"end_turn\"},\"usage\":{\"output_tokens\":%d}}".formatted(out)),
                    event("message_stop", "{\"type\":\"message_stop\"}")
                ));
            }
            // When tools are present, the reply calls the first tool with the last text as its q
            // argument and stop reason tool_use. This is what lets the tool test see "and Rome"
            // come back as arguments.
            String content = body.has("tools")
                ? "{\"type\":\"tool_use\",\"id\":\"toolu_1\",\"name\":\"%s\",\"input\":{\"q\":\"%s\"}}".formatted(body.at("/tools/0/name").asText(), last)
                : "{\"type\":\"text\",\"text\":\"%s\"}".formatted(last);
            return Answer.json(
                "{\"id\":\"msg_1\",\"type\":\"message\",\"role\":\"assistant\",\"model\":\"%s\",\"content\":[%s],\"stop_reason\":\"%s\",\"usage\":{\"input_tokens\":%d,\"output_tokens\":%d}}"
                    .formatted(model, content, body.has("tools") ? "tool_use" : "end_turn", in, out)
            );
        } catch (Exception e) {
            // Any failure, such as an unparsable body, becomes a 400 with an Anthropic-style error
            // type.
            return Answer.of(400, "application/json", "{\"type\":\"error\"}");
        }
    }

    /**
     * Frames one server-sent event with CRLF line endings, ending in a blank line. The tests still
     * expect the proxy's output to end in "\n\n", so the proxy has to read CRLF-delimited input
     * and re-emit it with LF.
     */
    private static String event(String name, String data) {
        return "event: " + name + "\r\ndata: " + data + "\r\n\r\n";
    }

    @BeforeAll
    static void start() throws Exception {
        anthropic = new FakeUpstream(AnthropicProviderTest::fakeAnthropic);
        // Points the endpoint at the fake's URL with an API key in the x-api-key header; the first
        // test checks that header and the configured anthropic-version.
        gateway = new TestGateway("""
            {"name": "anthropic", "contextPath": "/claude",
             "factory": "com.mineza.endpoint.llm_proxy.LLMProxyEndpointConnectorFactory",
             "configuration": {"target": "%s", "provider": "ANTHROPIC", "anthropicVersion": "2024-10-22",
               "models": [{"name": "claude-sonnet"}],
               "authentication": {"type": "API_KEY", "headerName": "x-api-key", "apiKey": "sk-ant"}}}
            """.formatted(anthropic.url()));
    }

    @AfterAll
    static void stop() throws Exception {
        // Closes the gateway before the upstream it forwards to.
        gateway.close();
        anthropic.close();
    }

    @Test
    void chatCompletionIsMappedToMessagesAndBack() throws Exception {
        // Expects the system message to move into top-level system blocks and stop to become
        // stop_sequences; end_turn must come back as finish_reason stop.
        var response = gateway.post("/claude/chat/completions",
            "{\"model\":\"claude-sonnet\",\"messages\":[{\"role\":\"system\",\"content\":\"be brief\"},{\"role\":\"user\",\"content\":\"hello there\"}],\"stop\":[\"END\"]}");

        Exchange sent = anthropic.last();
        assertThat(sent.path()).isEqualTo("/v1/messages");
        assertThat(sent.header("anthropic-version")).isEqualTo("2024-10-22");
        assertThat(sent.header("x-api-key")).isEqualTo("sk-ant");
        JsonNode request = json(sent.body());
        assertThat(request.at("/system/0/text").asText()).isEqualTo("be brief");
        assertThat(request.at("/messages/0/content/0/text").asText()).isEqualTo("hello there");
        assertThat(request.at("/stop_sequences/0").asText()).isEqualTo("END");
        JsonNode answer = json(response.body());
        assertThat(answer.at("/choices/0/message/content").asText()).isEqualTo("hello there");
        assertThat(answer.at("/choices/0/finish_reason").asText()).isEqualTo("stop");
        assertThat(answer.at("/usage/prompt_tokens").asLong()).isEqualTo(2);
        // The fake sends no timestamp, so the proxy must supply created close to the current time.
        assertThat(answer.path("created").asLong()).isCloseTo(Instant.now().getEpochSecond(), within(60L));
        // Input and output are both 2 words here, so this attribute holds 2 whichever count it
        // records.
        assertThat((Long) gateway.lastExchange().getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_RECEIVED)).isEqualTo(2L);
    }

    @Test
    void streamedChatCompletionBecomesOpenAiChunks() throws Exception {
        // The OpenAI stream must end with the data: [DONE] terminator, which Anthropic's events do
        // not contain.
        var response = gateway.post("/claude/chat/completions", "{\"model\":\"claude-sonnet\",\"stream\":true,\"messages\":[{\"role\":\"user\",\"content\":\"stream this\"}]}");

        assertThat(response.body())
            .contains("\"role\":\"assistant\"")
            .contains("\"content\":\"stream this\"")
            .contains("\"finish_reason\":\"stop\"")
            .endsWith("data: [DONE]\n\n");
        assertThat((Long) gateway.lastExchange().getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_SENT)).isEqualTo(2L);
    }

    @Test
    void responsesAreMappedDirectAndStreamed() throws Exception {
        var direct = gateway.post("/claude/responses", "{\"model\":\"claude-sonnet\",\"instructions\":\"be kind\",\"input\":\"hi you\"}");
        // Responses-API instructions must become Anthropic's system block.
        assertThat(json(anthropic.last().body()).at("/system/0/text").asText()).isEqualTo("be kind");
        assertThat(direct.body()).contains("hi you");
        assertThat((Long) gateway.lastExchange().getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_SENT)).isEqualTo(2L);

        var streamed = gateway.post("/claude/responses", "{\"model\":\"claude-sonnet\",\"stream\":true,\"input\":\"go on\"}");
        assertThat(streamed.body()).contains("response.output_text.delta").contains("go on");
    }

    @Test
    void countTokensIsForwardedAndEmbeddingsAreNotImplemented() throws Exception {
        // Passed through to the same upstream path; three words give 3.
        var count = gateway.post("/claude/v1/messages/count_tokens", "{\"model\":\"claude-sonnet\",\"messages\":[{\"role\":\"user\",\"content\":\"count these three\"}]}");
        assertThat(json(count.body()).path("input_tokens").asLong()).isEqualTo(3);
        assertThat(anthropic.last().path()).isEqualTo("/v1/messages/count_tokens");

        // Embeddings have no Anthropic mapping here and are answered with 501.
        var embeddings = gateway.post("/claude/embeddings", "{\"model\":\"claude-sonnet\",\"input\":\"x\"}");
        assertThat(embeddings.statusCode()).isEqualTo(501);
    }

    @Test
    void toolsAndToolResultsAreMappedBothWays() throws Exception {
        // The assistant turn holding both text and a tool call is expected as separate upstream
        // messages: the text at index 1 and the tool_use at index 2. The tool_use has its
        // JSON-string arguments parsed into an input object, and the tool result at index 3 is
        // keyed by tool_use_id.
        var response = gateway.post("/claude/chat/completions", """
            {"model":"claude-sonnet","messages":[
              {"role":"user","content":"weather in Paris"},
              {"role":"assistant","content":"let me check","tool_calls":[{"id":"call_1","type":"function","function":{"name":"weather","arguments":"{\\"city\\":\\"Paris\\"}"}}]},
              {"role":"tool","tool_call_id":"call_1","content":"sunny"},
              {"role":"user","content":"and Rome"}],
             "tools":[{"type":"function","function":{"name":"weather","description":"forecast","parameters":{"type":"object"}}}]}
            """);

        JsonNode request = json(anthropic.last().body());
        assertThat(request.at("/tools/0/name").asText()).isEqualTo("weather");
        assertThat(request.at("/tools/0/input_schema/type").asText()).isEqualTo("object");
        assertThat(request.at("/messages/1/content/0/text").asText()).isEqualTo("let me check");
        assertThat(request.at("/messages/2/content/0/type").asText()).isEqualTo("tool_use");
        assertThat(request.at("/messages/2/content/0/input/city").asText()).isEqualTo("Paris");
        assertThat(request.at("/messages/3/content/0/tool_use_id").asText()).isEqualTo("call_1");
        JsonNode answer = json(response.body());
        // The fake always calls the first tool, so finish_reason must be tool_calls and the
        // arguments string must parse back to q "and Rome", the last text sent.
        assertThat(answer.at("/choices/0/finish_reason").asText()).isEqualTo("tool_calls");
        assertThat(answer.at("/choices/0/message/tool_calls/0/function/name").asText()).isEqualTo("weather");
        assertThat(json(answer.at("/choices/0/message/tool_calls/0/function/arguments").asText()).path("q").asText()).isEqualTo("and Rome");
    }
}
