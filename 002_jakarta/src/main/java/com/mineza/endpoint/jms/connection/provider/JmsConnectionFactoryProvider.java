package com.mineza.endpoint.jms.connection.provider;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorConfiguration;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.configuration.connection.JmsApiVersion;

/**
 * Creates the JMS connection factory of one broker kind from the endpoint configuration.
 */
public interface JmsConnectionFactoryProvider {

    /**
     * Fully qualified name of the connection factory class this provider creates.
     */
    String getFQCN();

    JmsConnectionFactoryWithMetadata createConnectionFactory(
        JmsEndpointConnectorConfiguration configuration,
        JmsEndpointConnectorSharedConfiguration sharedConfiguration
    );

    JmsApiVersion[] getApiVersions();
}
