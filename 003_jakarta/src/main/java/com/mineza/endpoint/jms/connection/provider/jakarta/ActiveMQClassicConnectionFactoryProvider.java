/*
 * Builds an ActiveMQ Classic connection factory for Jakarta JMS 3 from an endpoint configuration
 * and a shared configuration. createConnectionFactory takes the broker URL, applies mapped custom
 * properties, optional compression and optional credentials, then pairs the factory with metadata
 * parsed from that same URL. getFQCN and getApiVersions report which factory class and API version
 * this provider stands for.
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

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Provides ConnectionFactory for ActiveMQ Classic using Jakarta JMS 3.X API.
 */
public class ActiveMQClassicConnectionFactoryProvider implements JmsConnectionFactoryProvider {

    @Override
    public String getFQCN() {
        // Matches the class that createConnectionFactory instantiates.
        return "org.apache.activemq.ActiveMQConnectionFactory";
    }

    /**
     * Null compression or a null security or auth object leaves the factory defaults untouched.
     * Compression is set after the custom properties, so an explicit compression value is the
     * later call.
     */
    @Override
    public JmsConnectionFactoryWithMetadata createConnectionFactory(
        JmsEndpointConnectorConfiguration configuration,
        JmsEndpointConnectorSharedConfiguration sharedConfiguration) {
        // Create the ActiveMQ connection factory
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(configuration.getBrokerUrl());

        // Apply custom properties
        connectionFactory.setProperties(JmsConnectionFactoryProviderUtils.mapCustomProperties(configuration));

        // Configure ActiveMQ-specific options
        Optional.ofNullable(configuration.getUseCompression())
            .ifPresent(connectionFactory::setUseCompression);

        // Configure authentication if provided
        Optional.ofNullable(sharedConfiguration.getSecurity())
            .map(SecurityConfiguration::getAuth)
            .ifPresent(auth -> configureAuth(auth, connectionFactory));

        // Parse URL to create metadata
        JmsConnectionMetadata metadata = JmsConnectionFactoryProviderUtils.parseUrlToMetadata(
            configuration.getBrokerUrl()
        );

        return new JmsConnectionFactoryWithMetadata(connectionFactory, metadata);
    }

    @Override
    public JmsApiVersion[] getApiVersions() {
        // Only V3 is listed, so this provider declares a single API version.
        return new JmsApiVersion[] {
            JmsApiVersion.V3,
        };
    }

    private static void configureAuth(
        SecurityConfiguration.Authentication auth,
        ActiveMQConnectionFactory connectionFactory) {
        // When isProvided is false, no username or password is set on the factory.
        if (auth.isProvided()) {
            connectionFactory.setUserName(auth.getUsername());
            connectionFactory.setPassword(auth.getPassword());
        }
    }
}
