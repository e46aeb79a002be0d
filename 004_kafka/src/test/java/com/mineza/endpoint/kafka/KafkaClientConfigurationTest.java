/*
 * Binds shared configuration from JSON strings and checks what the endpoint derives from it, with
 * no broker running. The tests cover the Kafka security properties built for different protocols,
 * mechanisms and stores, and the static-token OAuth login handler fed unsigned JWTs. They also
 * cover the consumer block's defaults and how the receiver options choose the consumer group id.
 * Every case builds a new execution context, so attributes set in one cannot leak into another.
 */
package com.mineza.endpoint.kafka;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorConfiguration;
import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.kafka.factory.KafkaConsumerTopicConfigurationManager.TopicConfiguration;
import com.mineza.endpoint.kafka.factory.KafkaSecurityOptionsFactory;
import com.mineza.endpoint.kafka.factory.reactor.KafkaReceiverOptionsFactory;
import com.mineza.endpoint.kafka.security.OAuthAuthenticateLoginCallbackHandler;

import io.gravitee.gateway.reactive.api.context.http.HttpRequest;
import io.gravitee.gateway.reactive.core.context.DefaultHttpExecutionContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.SaslExtensionsCallback;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerTokenCallback;
import org.junit.jupiter.api.Test;

/**
 * The Kafka client settings the endpoint derives from its configuration.
 */
class KafkaClientConfigurationTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static KafkaEndpointConnectorSharedConfiguration shared(String json) throws Exception {
        return MAPPER.readValue(json, KafkaEndpointConnectorSharedConfiguration.class);
    }

    private static DefaultHttpExecutionContext context() {
        return new DefaultHttpExecutionContext(new HttpRequest("GET", "/kafka", ""));
    }

    @Test
    void securityConfigFollowsTheProtocolMechanismAndStores() throws Exception {
        // A PLAINTEXT protocol ignores the sasl block. containsExactly proves that
        // security.protocol is the only key produced.
        assertThat(KafkaSecurityOptionsFactory.buildSecurityConfig(context(), shared("{\"security\": {\"protocol\": \"PLAINTEXT\", \"sasl\": {\"saslMechanism\": \"PLAIN\"}}}")))
            .containsExactly(Map.entry("security.protocol", "PLAINTEXT"));

        // The keystore password is written as an expression; the expected value secret shows it is
        // evaluated against the execution context before use.
        var withTokenUrl = KafkaSecurityOptionsFactory.buildSecurityConfig(context(), shared("""
            {"security": {"protocol": "SASL_SSL",
              "sasl": {"saslMechanism": "OAUTHBEARER", "saslOAuthbearerTokenEndpointUrl": "https://idp/token", "saslJaasConfig": "jaas"},
              "ssl": {"hostnameVerifier": false, "trustStore": {"type": "PEM", "certificates": "-----BEGIN CERTIFICATE-----"},
                      "keyStore": {"type": "JKS", "location": "/keys/client.jks", "password": "{#'sec' + 'ret'}"}}}}
            """));
        // With a token endpoint URL, Kafka's own OAuthBearerLoginCallbackHandler is set as a
        // class. A false hostnameVerifier maps to an empty identification algorithm, which turns
        // off Kafka's hostname check. A PEM truststore with no password produces no password key.
        assertThat(withTokenUrl)
            .containsEntry("security.protocol", "SASL_SSL")
            .containsEntry("sasl.mechanism", "OAUTHBEARER")
            .containsEntry("sasl.oauthbearer.token.endpoint.url", "https://idp/token")
            .containsEntry("sasl.login.callback.handler.class", OAuthBearerLoginCallbackHandler.class)
            .containsEntry("ssl.endpoint.identification.algorithm", "")
            .containsEntry("ssl.truststore.type", "PEM")
            .containsEntry("ssl.truststore.certificates", "-----BEGIN CERTIFICATE-----")
            .containsEntry("ssl.keystore.type", "JKS")
            .containsEntry("ssl.keystore.location", "/keys/client.jks")
            .containsEntry("ssl.keystore.password", "secret")
            .doesNotContainKey("ssl.truststore.password");

        // Without a token endpoint URL the mechanism falls back to the static-token handler.
        var staticToken = KafkaSecurityOptionsFactory.buildSecurityConfig(context(), shared("""
            {"security": {"protocol": "SASL_SSL", "sasl": {"saslMechanism": "OAUTHBEARER", "saslJaasConfig": "jaas"}, "ssl": {}}}
            """));
        // Here the handler is given by class name, a String, while the case above uses a Class. An
        // empty ssl block leaves the identification algorithm unset, so Kafka's default applies.
        assertThat(staticToken)
            .containsEntry("sasl.login.callback.handler.class", OAuthAuthenticateLoginCallbackHandler.class.getName())
            .doesNotContainKey("ssl.endpoint.identification.algorithm");
    }

    /**
     * Builds an unsigned JWT: a header with alg none, URL-safe Base64 without padding, and an
     * empty signature after the final dot.
     */
    private static String jwt(String claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "." + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static OAuthAuthenticateLoginCallbackHandler handler(String token) {
        var handler = new OAuthAuthenticateLoginCallbackHandler();
        // The JAAS options carry the token as access_token. An option with the extension_ prefix
        // becomes a SASL extension without the prefix, so extension_traceId becomes traceId.
        handler.configure(Map.of(), "OAUTHBEARER", List.of(new AppConfigurationEntry(
            "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
            Map.of("access_token", token, "extension_traceId", "t-1")
        )));
        return handler;
    }

    @Test
    void theStaticTokenHandlerGivesKafkaTheJaasTokenAndExtensions() throws Exception {
        var tokenCallback = new OAuthBearerTokenCallback();
        var extensionsCallback = new SaslExtensionsCallback();
        // Both callbacks are answered in one handle call.
        handler(jwt("{\"sub\":\"gateway\",\"exp\":1900000000,\"iat\":1800000000,\"scope\":\"read write\"}"))
            .handle(new Callback[] {tokenCallback, extensionsCallback});

        assertThat(tokenCallback.token().principalName()).isEqualTo("gateway");
        // exp and iat are seconds in the JWT and milliseconds in Kafka: 1900000000 becomes
        // 1900000000000.
        assertThat(tokenCallback.token().lifetimeMs()).isEqualTo(1900000000000L);
        assertThat(tokenCallback.token().startTimeMs()).isEqualTo(1800000000000L);
        // The scope claim is split on spaces, so read write gives two scopes.
        assertThat(tokenCallback.token().scope()).containsExactlyInAnyOrder("read", "write");
        assertThat(extensionsCallback.extensions().map()).containsExactly(Map.entry("traceId", "t-1"));

        var withoutIssuedAt = new OAuthBearerTokenCallback();
        handler(jwt("{\"sub\":\"gateway\",\"exp\":1900000000}")).handle(new Callback[] {withoutIssuedAt});
        // Without an iat claim the start time is 0.
        assertThat(withoutIssuedAt.token().startTimeMs()).isZero();
    }

    @Test
    void aConsumerBlockIsBoundWithItsDefaults() throws Exception {
        // topics binds into a Set, so the list a, b, a collapses to {a, b}. The default
        // autoOffsetReset of latest and the null pattern are kept.
        var consumer = shared("{\"consumer\": {\"enabled\": true, \"topics\": [\"a\", \"b\", \"a\"]}}").getConsumer();
        assertThat(consumer.isEnabled()).isTrue();
        assertThat(consumer.getTopics()).containsExactlyInAnyOrder("a", "b");
        assertThat(consumer.getAutoOffsetReset()).isEqualTo("latest");
        assertThat(consumer.getTopicPattern()).isNull();

        // With no enabled flag the consumer stays disabled, whatever else is set.
        var patterned = shared("{\"consumer\": {\"topicPattern\": \"x-.*\", \"autoOffsetReset\": \"earliest\", \"checkTopicExistence\": true}}").getConsumer();
        assertThat(patterned.isEnabled()).isFalse();
        assertThat(patterned.getTopicPattern()).isEqualTo("x-.*");
        assertThat(patterned.getAutoOffsetReset()).isEqualTo("earliest");
        assertThat(patterned.isCheckTopicExistence()).isTrue();
        // Even empty JSON yields a producer, with compression type none.
        assertThat(shared("{}").getProducer().getCompressionType()).isEqualTo("none");
    }

    @Test
    void theGroupIdComesFromTheContextElseTheClientElseIsDrawnAndKept() throws Exception {
        var configuration = KafkaEndpointConnectorConfiguration.builder().bootstrapServers("localhost:9092").build();
        var shared = shared("{}");
        // The topics are given directly, so no existence check or admin client is involved.
        var topics = new TopicConfiguration(Set.of("orders"), null);
        var factory = new KafkaReceiverOptionsFactory();

        var fromAttribute = context();
        // The context attribute takes precedence over everything else.
        fromAttribute.setAttribute("gravitee.attribute.kafka.groupId", "chosen");
        assertThat(factory.createReceiverOptions(fromAttribute, configuration, shared, topics).blockingGet().groupId()).isEqualTo("chosen");

        var fromClient = context();
        // With no attribute set, the request's client identifier becomes the group id.
        fromClient.request().clientIdentifier("app-1");
        assertThat(factory.createReceiverOptions(fromClient, configuration, shared, topics).blockingGet().groupId()).isEqualTo("app-1");

        var drawn = context();
        // With neither source, a group id is generated and stored back in the same attribute, so
        // later reads in that context reuse it.
        String groupId = factory.createReceiverOptions(drawn, configuration, shared, topics).blockingGet().groupId();
        assertThat(groupId).isNotBlank().isEqualTo(drawn.getAttribute("gravitee.attribute.kafka.groupId"));
    }
}
