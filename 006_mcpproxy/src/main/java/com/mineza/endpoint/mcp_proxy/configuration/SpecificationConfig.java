/*
 * Holds tools, resources and prompts settings as untyped objects, with Lombok generating
 * accessors, equality, a builder and both constructors.
 */
package com.mineza.endpoint.mcp_proxy.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SpecificationConfig {

    private Object tools;

    private Object resources;

    private Object prompts;
}
