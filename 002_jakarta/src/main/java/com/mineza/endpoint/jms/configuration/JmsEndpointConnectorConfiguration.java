/*
 * Holds the settings of one JMS endpoint: the broker URL, two compression settings and extra
 * connection-factory properties. Lombok supplies its accessors, constructors and builder.
 */
package com.mineza.endpoint.jms.configuration;

import io.gravitee.gateway.reactive.api.connector.endpoint.EndpointConnectorConfiguration;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JmsEndpointConnectorConfiguration implements EndpointConnectorConfiguration {

    /**
     * A plain or failover: URL; parseUrlToMetadata can describe either form.
     */
    private String brokerUrl;
    private Integer compressionLevel;
    private Boolean useCompression;

    /**
     * Extra factory properties, applied by name to the connection factory.
     */
    private Map<String, String> customProperties;
}
