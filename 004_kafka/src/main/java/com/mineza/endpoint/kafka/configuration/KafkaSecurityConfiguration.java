/*
 * Kafka security settings as a mutable bean with Lombok setters, constructors and builders. They
 * consist of a protocol plus optional SASL and SSL sub-settings, and the nested classes follow the
 * same pattern.
 */
package com.mineza.endpoint.kafka.configuration;

import com.mineza.endpoint.kafka.configuration.security.SecurityProtocol;
import com.mineza.endpoint.kafka.configuration.security.sasl.SaslMechanism;
import com.mineza.endpoint.kafka.configuration.security.ssl.KeyStore;
import com.mineza.endpoint.kafka.configuration.security.ssl.TrustStore;

import io.gravitee.secrets.api.annotation.Secret;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
public class KafkaSecurityConfiguration {

    /**
     * When built through the builder, protocol stays PLAINTEXT unless set explicitly.
     */
    @Builder.Default
    private SecurityProtocol protocol = SecurityProtocol.PLAINTEXT;

    /**
     * No code here ties sasl or ssl to the chosen protocol, so either may be null.
     */
    private Sasl sasl;
    private Ssl ssl;

    @NoArgsConstructor
    @AllArgsConstructor
    @Getter
    @Setter
    @Builder
    public static class Sasl {
        private SaslMechanism saslMechanism;
        @Secret
        private String saslOAuthbearerTokenEndpointUrl;
        @Secret
        private String saslJaasConfig;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Getter
    @Setter
    @Builder
    public static class Ssl {
        /**
         * Either store may be left null.
         */
        private TrustStore trustStore;
        private KeyStore keyStore;

        /** Whether the broker's name must match its certificate; on unless turned off. */
        @Builder.Default
        private boolean hostnameVerifier = true;
    }
}
