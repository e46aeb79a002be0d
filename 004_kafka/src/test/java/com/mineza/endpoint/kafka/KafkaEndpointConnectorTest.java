/*
 * Runs the Kafka endpoint end to end against one embedded KRaft node that acts as both broker and
 * controller, with three gateway APIs built from one JSON template. Each test talks HTTP to the
 * gateway: a POST to a context path publishes to that API's topic, and a GET opens a server-sent
 * event stream whose first data line is read. The cluster and gateway are static and shared by
 * every test, and the cluster must be up before the template is filled because the template reads
 * its bootstrap address.
 */
package com.mineza.endpoint.kafka;

import static com.mineza.endpoint.testing.TestGateway.json;
import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.endpoint.testing.TestGateway;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Kafka endpoint from the gateway stand-in against an embedded KRaft broker: a POST publishes,
 * a GET subscribes and receives the messages as server-sent events.
 */
class KafkaEndpointConnectorTest {

    private static KafkaClusterTestKit cluster;
    private static TestGateway gateway;
    private static int port;

    /**
     * The consumer argument is spliced in without quotes, so it must be a JSON object text.
     * Calling this before start() has built the cluster would fail on the null cluster field.
     */
    static String api(String contextPath, String publishTopic, String consumer) {
        return """
            {"name": "kafka", "contextPath": "%s", "factory": "com.mineza.endpoint.kafka.KafkaEndpointConnectorFactory",
             "configuration": {"bootstrapServers": "%s", "topics": ["%s"]},
             "sharedConfiguration": {"consumer": %s}}
            """.formatted(contextPath, cluster.bootstrapServers(), publishTopic, consumer);
    }

    @BeforeAll
    static void start() throws Exception {
        // One combined node is enough here. The offsets topic replication is lowered to 1 because
        // Kafka's default of 3 cannot be met by a single broker, and consumer groups need that
        // topic.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
            .setConfigProp("offsets.topic.replication.factor", "1")
            .build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", cluster.bootstrapServers()))) {
            // Both topics get one partition and replication 1 to fit the single broker. The
            // refunds topic is never created, which is what makes /missing answer 404.
            admin.createTopics(List.of(new NewTopic("orders", 1, (short) 1), new NewTopic("events-eu", 1, (short) 1))).all().get(30, TimeUnit.SECONDS);
        }
        // /orders reads from the earliest offset, so a GET opened after the POST still receives
        // the message. /events subscribes by pattern, which events-eu matches.
        gateway = new TestGateway(
            api("/orders", "orders", "{\"enabled\": true, \"autoOffsetReset\": \"earliest\", \"encodeMessageId\": false, \"topics\": [\"orders\"]}"),
            api("/events", "events-eu", "{\"enabled\": true, \"autoOffsetReset\": \"earliest\", \"topicPattern\": \"events-.*\"}"),
            api("/missing", "orders", "{\"enabled\": true, \"checkTopicExistence\": true, \"topics\": [\"orders\", \"refunds\"]}")
        );
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
        cluster.close();
    }

    /** The data of the first server-sent event of a GET subscription, read until it comes. */
    static Optional<String> firstEventData(String path) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<Stream<String>> response = client.send(
            HttpRequest.newBuilder(URI.create(gateway.url(path))).timeout(Duration.ofSeconds(30)).GET().build(),
            HttpResponse.BodyHandlers.ofLines()
        );
        try (Stream<String> lines = response.body()) {
            // substring(6) drops the six characters of "data: ", so "data: eu-event" gives
            // "eu-event". The result is empty when the stream ends with no data line.
            return lines.filter(line -> line.startsWith("data: ")).map(line -> line.substring(6)).findFirst();
        } finally {
            client.shutdownNow();
        }
    }

    @Test
    void aPublishedMessageIsReceivedByASubscriber() throws Exception {
        var published = gateway.post("/orders", "{\"order\": 1}");
        assertThat(published.statusCode()).isEqualTo(202);

        assertThat(firstEventData("/orders")).hasValue("{\"order\": 1}");
    }

    @Test
    void aTopicPatternSubscriptionReceivesFromEveryMatchingTopic() throws Exception {
        gateway.post("/events", "eu-event");

        assertThat(firstEventData("/events")).hasValue("eu-event");
    }

    @Test
    void anAbsentTopicIsAnswered404WhenItsExistenceIsChecked() throws Exception {
        var response = gateway.send("GET", "/missing", null);

        assertThat(response.statusCode()).isEqualTo(404);
        // When the body has no key, path() gives a missing node whose asText is empty, so the
        // check fails instead of throwing.
        assertThat(json(response.body()).path("key").asText()).isEqualTo("FAILURE_TOPIC_NOT_FOUND");
    }
}
