package com.mineza.endpoint.kafka.factory;

import com.mineza.endpoint.kafka.configuration.KafkaEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.kafka.configuration.KafkaSecurityConfiguration;
import com.mineza.endpoint.kafka.configuration.security.SecurityProtocol;
import com.mineza.endpoint.kafka.configuration.security.ssl.KeyStore;
import com.mineza.endpoint.kafka.configuration.security.ssl.StoreType;
import com.mineza.endpoint.kafka.configuration.security.ssl.TrustStore;
import com.mineza.endpoint.kafka.security.OAuthAuthenticateLoginCallbackHandler;

import io.gravitee.gateway.reactive.api.context.http.HttpMessageExecutionContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler;

/**
 * Turns the shared endpoint security settings into Kafka client properties; static helpers only.
 */
public class KafkaSecurityOptionsFactory {

    private static final String SECURITY_PROTOCOL_CONFIG = "security.protocol";
    private static final String SASL_MECHANISM = "sasl.mechanism";
    private static final String SASL_JAAS_CONFIG = "sasl.jaas.config";
    private static final String SASL_OAUTHBEARER_TOKEN_ENDPOINT_URL = "sasl.oauthbearer.token.endpoint.url";
    private static final String SASL_LOGIN_CALLBACK_HANDLER_CLASS = "sasl.login.callback.handler.class";
    private static final String SASL_CLIENT_CALLBACK_HANDLER_CLASS = "sasl.client.callback.handler.class";
    private static final String SSL_ENDPOINT_IDENTIFICATION_ALGORITHM = "ssl.endpoint.identification.algorithm";
    private static final String SSL_TRUSTSTORE_TYPE = "ssl.truststore.type";
    private static final String SSL_TRUSTSTORE_CERTIFICATES = "ssl.truststore.certificates";
    private static final String SSL_TRUSTSTORE_LOCATION = "ssl.truststore.location";
    private static final String SSL_TRUSTSTORE_PASSWORD = "ssl.truststore.password";
    private static final String SSL_KEYSTORE_TYPE = "ssl.keystore.type";
    private static final String SSL_KEYSTORE_KEY = "ssl.keystore.key";
    private static final String SSL_KEYSTORE_CERTIFICATE_CHAIN = "ssl.keystore.certificate.chain";
    private static final String SSL_KEYSTORE_LOCATION = "ssl.keystore.location";
    private static final String SSL_KEY_PASSWORD = "ssl.key.password";
    private static final String SSL_KEYSTORE_PASSWORD = "ssl.keystore.password";

    private KafkaSecurityOptionsFactory() {}

    /**
     * Returns an empty map when no security section is set; otherwise security.protocol is always
     * written, so the protocol must be non-null.
     */
    public static Map<String, Object> buildSecurityConfig(
        HttpMessageExecutionContext ctx,
        KafkaEndpointConnectorSharedConfiguration sharedConfiguration
    ) {
        HashMap<String, Object> securityConfig = new HashMap<>();
        KafkaSecurityConfiguration security = sharedConfiguration.getSecurity();

        if (security != null) {
            SecurityProtocol securityProtocol = security.getProtocol();
            securityConfig.put(SECURITY_PROTOCOL_CONFIG, securityProtocol.getValue());

            // With PLAINTEXT, any sasl and ssl sections are ignored; every other protocol gets
            // both helpers, each doing nothing when its section is null.
            if (securityProtocol != SecurityProtocol.PLAINTEXT) {
                addSaslConfig(ctx, securityConfig, security);
                addSslConfig(ctx, securityConfig, security);
            }
        }

        return securityConfig;
    }

    /**
     * Adds SASL authentication configuration properties to the Kafka client configuration.
     * This includes settings for SASL mechanism, JAAS configuration, and OAuth settings if applicable.
     *
     * @param ctx The HTTP message execution context for template resolution
     * @param config The Kafka client configuration map to populate
     * @param security The security configuration containing SASL settings
     */
    private static void addSaslConfig(HttpMessageExecutionContext ctx, Map<String, Object> config, KafkaSecurityConfiguration security) {
        KafkaSecurityConfiguration.Sasl sasl = security.getSasl();

        // Without a mechanism no SASL key is written at all, even when a JAAS config is present.
        if (sasl != null && sasl.getSaslMechanism() != null) {
            resolveConfig(ctx, SASL_MECHANISM, sasl.getSaslMechanism().getValue(), config);
            resolveConfig(ctx, SASL_JAAS_CONFIG, sasl.getSaslJaasConfig(), config);

            // OAuth token endpoint is only set when one is provided
            if (sasl.getSaslOAuthbearerTokenEndpointUrl() != null && !sasl.getSaslOAuthbearerTokenEndpointUrl().isBlank()) {
                resolveConfig(ctx, SASL_OAUTHBEARER_TOKEN_ENDPOINT_URL, sasl.getSaslOAuthbearerTokenEndpointUrl(), config);
            }

            // Set specific callback handlers based on the mechanism
            switch (sasl.getSaslMechanism()) {
                case OAUTHBEARER:
                    // The condition matches the one above, so the handler follows whether a token
                    // URL was written. The map holds a Class in one branch and a class name in the
                    // other.
                    config.put(
                        SASL_LOGIN_CALLBACK_HANDLER_CLASS,
                        sasl.getSaslOAuthbearerTokenEndpointUrl() != null && !sasl.getSaslOAuthbearerTokenEndpointUrl().isBlank()
                            ? OAuthBearerLoginCallbackHandler.class
                            : OAuthAuthenticateLoginCallbackHandler.class.getName()
                    );
                    break;
                // Given by name, so this class only has to be present when the Kafka client loads
                // it.
                case AWS_MSK_IAM:
                    config.put(
                        SASL_CLIENT_CALLBACK_HANDLER_CLASS,
                        "software.amazon.msk.auth.iam.IAMClientCallbackHandler"
                    );
                    break;
                // Other mechanisms get no callback handler and rely on the JAAS config alone.
                default:
                    break;
            }
        }
    }

    /**
     * Adds SSL/TLS configuration properties to the Kafka client configuration.
     * This includes settings for truststore, keystore, and hostname verification.
     * Store type NONE is skipped, PEM stores use their certificate and key settings,
     * other store types use location and password.
     *
     * @param ctx The HTTP message execution context for template resolution
     * @param config The Kafka client configuration map to populate
     * @param security The security configuration containing SSL settings
     */
    private static void addSslConfig(HttpMessageExecutionContext ctx, Map<String, Object> config, KafkaSecurityConfiguration security) {
        KafkaSecurityConfiguration.Ssl ssl = security.getSsl();

        if (ssl != null) {
            // Hostname verification
            if (!ssl.isHostnameVerifier()) {
                // An empty algorithm turns off Kafka's hostname check; when verification stays on
                // the key is left unset so the client default applies.
                config.put(SSL_ENDPOINT_IDENTIFICATION_ALGORITHM, "");
            }

            // Truststore configuration
            TrustStore trustStore = ssl.getTrustStore();
            // A null store or type NONE writes nothing, not even the store type.
            if (trustStore != null && trustStore.getType() != StoreType.NONE) {
                resolveConfig(ctx, SSL_TRUSTSTORE_TYPE, trustStore.getType().getValue(), config);

                // PEM writes both certificates and location; empty ones are skipped, so only those
                // set reach the client, and no password is sent.
                if (trustStore.getType() == StoreType.PEM) {
                    resolveConfig(ctx, SSL_TRUSTSTORE_CERTIFICATES, trustStore.getCertificates(), config);
                    resolveConfig(ctx, SSL_TRUSTSTORE_LOCATION, trustStore.getLocation(), config);
                } else {
                    resolveConfig(ctx, SSL_TRUSTSTORE_LOCATION, trustStore.getLocation(), config);
                    resolveConfig(ctx, SSL_TRUSTSTORE_PASSWORD, trustStore.getPassword(), config);
                }
            }

            // Keystore configuration
            KeyStore keyStore = ssl.getKeyStore();
            if (keyStore != null && keyStore.getType() != StoreType.NONE) {
                resolveConfig(ctx, SSL_KEYSTORE_TYPE, keyStore.getType().getValue(), config);

                // PEM keystores use ssl.key.password for the private key; other types send only
                // the keystore password.
                if (keyStore.getType() == StoreType.PEM) {
                    resolveConfig(ctx, SSL_KEYSTORE_KEY, keyStore.getKey(), config);
                    resolveConfig(ctx, SSL_KEYSTORE_CERTIFICATE_CHAIN, keyStore.getCertificateChain(), config);
                    resolveConfig(ctx, SSL_KEYSTORE_LOCATION, keyStore.getLocation(), config);
                    resolveConfig(ctx, SSL_KEY_PASSWORD, keyStore.getKeyPassword(), config);
                } else {
                    resolveConfig(ctx, SSL_KEYSTORE_LOCATION, keyStore.getLocation(), config);
                    resolveConfig(ctx, SSL_KEYSTORE_PASSWORD, keyStore.getPassword(), config);
                }
            }
        }
    }

    /**
     * Helper method to resolve configuration values using the template engine
     * and add them to the configuration map if the value is not null or empty.
     *
     * @param ctx The HTTP message execution context for template resolution
     * @param key The Kafka configuration key to set
     * @param value The value template to resolve
     * @param config The Kafka client configuration map to populate
     */
    private static void resolveConfig(HttpMessageExecutionContext ctx, String key, String value, Map<String, Object> config) {
        // The empty check runs on the raw template, so keys with no value stay absent, but a
        // template that resolves to an empty string is still written.
        if (value != null && !value.isEmpty()) {
            config.put(key, ctx.getTemplateEngine().getValue(value, String.class));
        }
    }
}
