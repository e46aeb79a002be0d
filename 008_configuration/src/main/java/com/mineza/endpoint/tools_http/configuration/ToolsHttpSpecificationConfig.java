/*
 * Wraps the tools specification; tools is typed Object, so no particular shape is required.
 */
package com.mineza.endpoint.tools_http.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ToolsHttpSpecificationConfig {

    private Object tools;
}
