/*
 * Lombok generates accessors, equals, hashCode, a builder and both constructors for this holder.
 */
package com.mineza.endpoint.tools_arazzo.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ToolsArazzoSpecificationConfig {
    /**
     * Typed Object, so any value fits and readers must cast it.
     */
    private Object tools;    
}
