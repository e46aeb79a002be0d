/*
 * Builds an ActiveMQ Artemis JMS connection factory from the endpoint's broker URL, optional
 * compression level and shared security settings, and pairs it with metadata parsed from the same
 * URL. The provider also reports the factory class name and that it supports only JMS API version
 * V3.
 */
package com.mineza.endpoint.jms.connection.provider.jakarta;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorConfiguration;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;
import com.mineza.endpoint.jms.configuration.security.SecurityConfiguration;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionFactoryProvider;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionFactoryProviderUtils;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionFactoryWithMetadata;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionMetadata;

import java.util.Optional;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;

public class ActiveMQArtemisConnectionFactoryProvider implements JmsConnectionFactoryProvider {

    @Override
    public String getFQCN() {
        return "org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory";
    }

    @Override
    public JmsConnectionFactoryWithMetadata createConnectionFactory(
            JmsEndpointConnectorConfiguration configuration,
            JmsEndpointConnectorSharedConfiguration sharedConfiguration) {
        final ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(configuration.getBrokerUrl());
        // The compression level is applied only when configured; a null leaves the factory's own
        // default untouched.
        Optional.ofNullable(configuration.getCompressionLevel()).ifPresent(connectionFactory::setCompressionLevel);
        // Security and its auth section are both optional, and a null at either step skips
        // credential setup.
        Optional.ofNullable(sharedConfiguration.getSecurity())
                .map(SecurityConfiguration::getAuth)
                .ifPresent(auth -> configureAuth(auth, connectionFactory));
        // Metadata comes from the same URL string given to the factory, so both describe one
        // broker.
        JmsConnectionMetadata metadata = JmsConnectionFactoryProviderUtils
                .parseUrlToMetadata(configuration.getBrokerUrl());
        return new JmsConnectionFactoryWithMetadata(connectionFactory, metadata);
    }

    @Override
    public JmsApiVersion[] getApiVersions() {
        // A new array is built on every call, so a caller that changes it affects no other caller.
        return new JmsApiVersion[] {JmsApiVersion.V3};
    }

    private static void configureAuth(SecurityConfiguration.Authentication auth, ActiveMQConnectionFactory connectionFactory) {
        // When auth is not marked as provided, no user or password is set, even if values are
        // present.
        if (auth.isProvided()) {
            connectionFactory.setUser(auth.getUsername());
            connectionFactory.setPassword(auth.getPassword());
        }
    }
}
