/*
 * Pairs a name with a workflowId in a Lombok bean for Jackson binding; unknown JSON properties are
 * skipped rather than rejected.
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
public class ArazzoToolConfig {
    private String name;
    private String workflowId;
}
