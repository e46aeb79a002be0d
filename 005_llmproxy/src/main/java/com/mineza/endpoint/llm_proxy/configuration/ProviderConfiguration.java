package com.mineza.endpoint.llm_proxy.configuration;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Parent of the settings one provider needs beyond the common configuration.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public abstract class ProviderConfiguration {}
