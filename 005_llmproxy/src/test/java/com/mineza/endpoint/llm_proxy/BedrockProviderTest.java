/*
 * Runs the LLM proxy's Bedrock provider against a FakeUpstream that imitates the Bedrock runtime.
 * Chat and Responses requests go to Converse, converse-stream is answered in binary AWS
 * event-stream frames, and embeddings go to invoke. Each test posts OpenAI-style JSON to the
 * shared TestGateway, then checks the translated request through bedrock.last() along with the
 * OpenAI-style answer and token attributes. The static fake and gateway are built once in start()
 * and closed in stop(). Token numbers are word counts, so expected values follow from the prompt
 * words.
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

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.eventstream.HeaderValue;
import software.amazon.eventstream.Message;

/**
 * The LLM proxy with the Bedrock provider, against a fake Bedrock runtime (Converse, its AWS
 * event-stream variant, and invoke for embeddings) that echoes the last text and counts words.
 */
class BedrockProviderTest {

    private static FakeUpstream bedrock;
    private static TestGateway gateway;

    /**
     * Dispatches on the path suffix. invoke returns an embedding, converse-stream returns
     * event-stream frames, and any other path gets a Converse JSON reply that carries an
     * x-amzn-requestid header.
     */
    static Answer fakeBedrock(Exchange exchange) {
        try {
            JsonNode body = json(exchange.body());
            if (exchange.path().endsWith("/invoke")) {
                // The embedding is a single number, the word count of inputText, which is also
                // reported as the token count; "one two three" yields [3] and 3.
                long tokens = OpenAIProviderTest.words(body.path("inputText").asText());
                return Answer.json("{\"embedding\":[%d],\"inputTextTokenCount\":%d}".formatted(tokens, tokens));
            }
            StringBuilder all = new StringBuilder();
            String last = "";
            for (JsonNode message : body.path("messages")) {
                for (JsonNode block : message.path("content")) {
                    // Blocks without text, such as toolUse or toolResult, leave last unchanged, so
                    // last is the most recent text block; they add a space but no words to the
                    // input tally.
                    last = block.path("text").asText(last);
                    all.append(' ').append(block.path("text").asText(""));
                }
            }
            long in = OpenAIProviderTest.words(all.toString());
            long out = OpenAIProviderTest.words(last);
            // Frames follow Converse stream order: message start, then the echoed text in block 0.
            // When tools are offered, a tool-use block 1 follows, calling the first tool with
            // empty input. Then come messageStop and a metadata frame carrying usage.
            if (exchange.path().endsWith("/converse-stream")) {
                List<byte[]> frames = new ArrayList<>();
                frames.add(frame("messageStart", "{\"role\":\"assistant\"}"));
                frames.add(frame("contentBlockDelta", "{\"contentBlockIndex\":0,\"delta\":{\"text\":\"%s\"}}".formatted(last)));
                frames.add(frame("contentBlockStop", "{\"contentBlockIndex\":0}"));
                if (body.has("toolConfig")) {
                    String name = body.at("/toolConfig/tools/0/toolSpec/name").asText();
                    frames.add(frame("contentBlockStart", "{\"contentBlockIndex\":1,\"start\":{\"toolUse\":{\"toolUseId\":\"tu_9\",\"name\":\"%s\"}}}".formatted(name)));
                    frames.add(frame("contentBlockDelta", "{\"contentBlockIndex\":1,\"delta\":{\"toolUse\":{\"input\":\"{}\"}}}"));
                    frames.add(frame("contentBlockStop", "{\"contentBlockIndex\":1}"));
                }
                // The stop reason stays end_turn even when a tool block was sent, so the stream
                // test expects finish_reason stop rather than tool_calls.
                frames.add(frame("messageStop", "{\"stopReason\":\"end_turn\"}"));
                frames.add(frame("metadata", "{\"usage\":{\"inputTokens\":%d,\"outputTokens\":%d}}".formatted(in, out)));
                // One frame is split across two chunks, so the decoder must join them.
                byte[] split = frames.remove(1);
                // The first 10 bytes end inside the 12-byte prelude of the event-stream format, so
                // neither chunk is a whole frame. The text-delta frame goes back at positions 1
                // and 2, keeping the frame order.
                frames.add(1, Arrays.copyOfRange(split, 0, 10));
                frames.add(2, Arrays.copyOfRange(split, 10, split.length));
                return new Answer(200, "application/vnd.amazon.eventstream", frames, 0, Map.of());
            }
            // With a toolConfig, the reply calls the first toolSpec with q set to the last text
            // and stop reason tool_use.
            String content = body.has("toolConfig")
                ? "{\"toolUse\":{\"toolUseId\":\"tu_1\",\"name\":\"%s\",\"input\":{\"q\":\"%s\"}}}".formatted(body.at("/toolConfig/tools/0/toolSpec/name").asText(), last)
                : "{\"text\":\"%s\"}".formatted(last);
            return Answer.json(
                "{\"output\":{\"message\":{\"role\":\"assistant\",\"content\":[%s]}},\"stopReason\":\"%s\",\"usage\":{\"inputTokens\":%d,\"outputTokens\":%d}}"
                    .formatted(content, body.has("toolConfig") ? "tool_use" : "end_turn", in, out)
            ).withHeader("x-amzn-requestid", "req-1");
        } catch (Exception e) {
            // Any failure, such as an unparsable body, becomes a 400 with a message field.
            return Answer.of(400, "application/json", "{\"message\":\"bad\"}");
        }
    }

    /**
     * Encodes one event-stream message with the three headers a Converse stream event carries.
     * toByteBuffer adds the length prelude and checksums; the remaining bytes are copied into an
     * array so the caller can split the frame.
     */
    private static byte[] frame(String eventType, String payload) {
        Message message = new Message(
            Map.of(
                ":event-type", HeaderValue.fromString(eventType),
                ":message-type", HeaderValue.fromString("event"),
                ":content-type", HeaderValue.fromString("application/json")
            ),
            payload.getBytes(StandardCharsets.UTF_8)
        );
        ByteBuffer buffer = message.toByteBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @BeforeAll
    static void start() throws Exception {
        bedrock = new FakeUpstream(BedrockProviderTest::fakeBedrock);
        // Configures a chat model and an embedding model; BEARER authentication must arrive as an
        // Authorization Bearer header.
        gateway = new TestGateway("""
            {"name": "bedrock", "contextPath": "/bedrock",
             "factory": "com.mineza.endpoint.llm_proxy.LLMProxyEndpointConnectorFactory",
             "configuration": {"target": "%s", "provider": "BEDROCK",
               "models": [{"name": "amazon.nova-lite-v1:0"}, {"name": "amazon.titan-embed-text-v2:0"}],
               "authentication": {"type": "BEARER", "bearer": "aws-key"}}}
            """.formatted(bedrock.url()));
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
        bedrock.close();
    }

    @Test
    void chatCompletionIsMappedToConverseAndBack() throws Exception {
        // Chat must go to /model/{model}/converse, with the system message moved to a system block
        // list and max_tokens to inferenceConfig.maxTokens. "hello bedrock" gives 2 input tokens.
        var response = gateway.post("/bedrock/chat/completions",
            "{\"model\":\"amazon.nova-lite-v1:0\",\"max_tokens\":50,\"messages\":[{\"role\":\"system\",\"content\":\"be brief\"},{\"role\":\"user\",\"content\":\"hello bedrock\"}]}");

        Exchange sent = bedrock.last();
        assertThat(sent.path()).isEqualTo("/model/amazon.nova-lite-v1:0/converse");
        assertThat(sent.header("Authorization")).isEqualTo("Bearer aws-key");
        JsonNode request = json(sent.body());
        assertThat(request.at("/system/0/text").asText()).isEqualTo("be brief");
        assertThat(request.at("/messages/0/content/0/text").asText()).isEqualTo("hello bedrock");
        assertThat(request.at("/inferenceConfig/maxTokens").asInt()).isEqualTo(50);
        JsonNode answer = json(response.body());
        assertThat(answer.path("id").asText()).isEqualTo("req-1");
        assertThat(answer.at("/choices/0/message/content").asText()).isEqualTo("hello bedrock");
        assertThat(answer.at("/choices/0/finish_reason").asText()).isEqualTo("stop");
        // The Converse reply has no timestamp, so the proxy must supply created close to now.
        assertThat(answer.path("created").asLong()).isCloseTo(Instant.now().getEpochSecond(), within(60L));
        assertThat((Long) gateway.lastExchange().getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_SENT)).isEqualTo(2L);
    }

    @Test
    void streamedChatCompletionDecodesTheEventStreamIntoServerSentEvents() throws Exception {
        // Offering a tool makes the fake add a tool-use block at content index 1, yet the OpenAI
        // chunk must give both the choice and the first tool call index 0.
        var response = gateway.post("/bedrock/chat/completions", "{\"model\":\"amazon.nova-lite-v1:0\",\"stream\":true,\"messages\":[{\"role\":\"user\",\"content\":\"stream me\"}],"
            + "\"tools\":[{\"type\":\"function\",\"function\":{\"name\":\"lookup\",\"parameters\":{\"type\":\"object\"}}}]}");

        assertThat(bedrock.last().path()).isEqualTo("/model/amazon.nova-lite-v1:0/converse-stream");
        assertThat(response.headers().firstValue("Content-Type")).hasValue("text/event-stream");
        assertThat(response.body()).contains("\"content\":\"stream me\"").contains("\"finish_reason\":\"stop\"").endsWith("data: [DONE]\n\n");
        // Usage from the final metadata frame must appear as prompt_tokens before the [DONE]
        // terminator.
        assertThat(response.body().indexOf("\"prompt_tokens\"")).isBetween(0, response.body().indexOf("[DONE]"));
        // Takes the first data line that mentions tool_calls and strips its "data: " prefix so the
        // chunk parses as JSON.
        JsonNode toolCall = json(response.body().lines().filter(line -> line.contains("tool_calls")).findFirst().orElseThrow().substring("data: ".length()));
        assertThat(toolCall.at("/choices/0/index").asInt()).isZero();
        assertThat(toolCall.at("/choices/0/delta/tool_calls/0/index").asInt()).isZero();
        assertThat(toolCall.at("/choices/0/delta/tool_calls/0/function/name").asText()).isEqualTo("lookup");
        assertThat((Long) gateway.lastExchange().getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_RECEIVED)).isEqualTo(2L);
    }

    @Test
    void responsesAndEmbeddingsAreMapped() throws Exception {
        var responses = gateway.post("/bedrock/responses", "{\"model\":\"amazon.nova-lite-v1:0\",\"input\":\"respond now\"}");
        // The Responses API maps to the non-streaming converse call.
        assertThat(bedrock.last().path()).endsWith("/converse");
        assertThat(responses.body()).contains("respond now");

        var embeddings = gateway.post("/bedrock/embeddings", "{\"model\":\"amazon.titan-embed-text-v2:0\",\"input\":\"one two three\"}");
        // Embeddings use the invoke path of the embedding model, and the token attribute takes the
        // fake's count of 3.
        assertThat(bedrock.last().path()).isEqualTo("/model/amazon.titan-embed-text-v2:0/invoke");
        assertThat(json(embeddings.body()).at("/data/0/embedding/0").asInt()).isEqualTo(3);
        assertThat((Long) gateway.lastExchange().getAttribute(LLMProxyEndpointConnector.ATTR_TOKENS_SENT)).isEqualTo(3L);
    }

    @Test
    void toolsAndToolResultsAreMappedBothWays() throws Exception {
        // Two tool calls in one assistant turn must become two toolUse blocks in one message. The
        // two tool results and the following user text must fold into one user message, so three
        // messages remain. A result that parses as JSON is sent as a json block; plain text is
        // sent as a text block.
        var response = gateway.post("/bedrock/chat/completions", """
            {"model":"amazon.nova-lite-v1:0","messages":[
              {"role":"user","content":"weather in Paris"},
              {"role":"assistant","tool_calls":[{"id":"tu_0","type":"function","function":{"name":"weather","arguments":"{\\"city\\":\\"Paris\\"}"}},
                {"id":"tu_1","type":"function","function":{"name":"weather","arguments":"{\\"city\\":\\"Rome\\"}"}}]},
              {"role":"tool","tool_call_id":"tu_0","content":"{\\"sky\\":\\"sunny\\"}"},
              {"role":"tool","tool_call_id":"tu_1","content":"rainy all day"},
              {"role":"user","content":"and Rome"}],
             "tools":[{"type":"function","function":{"name":"weather","description":"forecast","parameters":{"type":"object"}}}]}
            """);

        JsonNode request = json(bedrock.last().body());
        assertThat(request.at("/toolConfig/tools/0/toolSpec/name").asText()).isEqualTo("weather");
        assertThat(request.at("/messages/1/role").asText()).isEqualTo("assistant");
        assertThat(request.at("/messages/1/content/0/toolUse/input/city").asText()).isEqualTo("Paris");
        assertThat(request.at("/messages/1/content/1/toolUse/input/city").asText()).isEqualTo("Rome");
        assertThat(request.at("/messages/2/role").asText()).isEqualTo("user");
        assertThat(request.at("/messages/2/content/0/toolResult/toolUseId").asText()).isEqualTo("tu_0");
        assertThat(request.at("/messages/2/content/0/toolResult/content/0/json/sky").asText()).isEqualTo("sunny");
        assertThat(request.at("/messages/2/content/1/toolResult/content/0/text").asText()).isEqualTo("rainy all day");
        assertThat(request.path("messages")).hasSize(3);
        assertThat(request.at("/messages/2/content/2/text").asText()).isEqualTo("and Rome");
        JsonNode answer = json(response.body());
        // The fake's toolUse reply sets stopReason tool_use, which must come back as finish_reason
        // tool_calls.
        assertThat(answer.at("/choices/0/finish_reason").asText()).isEqualTo("tool_calls");
        assertThat(answer.at("/choices/0/message/tool_calls/0/function/name").asText()).isEqualTo("weather");
    }
}
