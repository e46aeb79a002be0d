/*
 * Runtime-visible annotation on types that ties a provider and an endpoint to the LLM parameters
 * the annotated class handles. None of the three elements has a default.
 */
package com.mineza.endpoint.llm_proxy.mapper.annotation;

import com.mineza.endpoint.llm_proxy.configuration.Provider;
import com.mineza.endpoint.llm_proxy.mapper.LLMParameter;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EndpointMapper {
    Provider provider();
    ParameterHelper.Endpoint endpoint();
    LLMParameter[] features();
}
