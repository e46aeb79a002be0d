/*
 * Holds one Arazzo source as three nullable strings in a Lombok bean that Jackson binds, skipping
 * unknown JSON properties instead of failing.
 */
package com.mineza.endpoint.tools_arazzo.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArazzoSourceConfig {
    private String sourceRef;
    private String content;
    private String serverUrl;
}
