/*
 * Runtime-visible annotation marking a method with the single LLM parameter it handles. The
 * feature element must always be given.
 */
package com.mineza.endpoint.llm_proxy.mapper.annotation;

import com.mineza.endpoint.llm_proxy.mapper.LLMParameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Feature {
    LLMParameter feature();
}
