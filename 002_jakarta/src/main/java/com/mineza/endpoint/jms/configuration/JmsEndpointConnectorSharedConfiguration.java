/*
 * Wraps the security settings that a provider receives alongside the endpoint configuration, built
 * through Lombok's builder as the tests do.
 */
package com.mineza.endpoint.jms.configuration;

import com.mineza.endpoint.jms.configuration.security.SecurityConfiguration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JmsEndpointConnectorSharedConfiguration {

    private SecurityConfiguration security;
}
