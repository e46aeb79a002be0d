package com.mineza.endpoint.llm_proxy.configuration;

import io.gravitee.plugin.endpoint.http.proxy.configuration.HttpProxyEndpointConnectorSharedConfiguration;

import lombok.NoArgsConstructor;

/**
 * The HTTP client settings of the LLM proxy endpoints, as the HTTP proxy takes them.
 */
@NoArgsConstructor
public class LLMProxyEndpointConnectorSharedConfiguration extends HttpProxyEndpointConnectorSharedConfiguration {}
