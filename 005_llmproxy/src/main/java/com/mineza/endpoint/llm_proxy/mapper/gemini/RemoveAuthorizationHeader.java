/*
 * Wraps another request mapper, strips the incoming request's Authorization header, then hands the
 * context and unchanged payload to the wrapped mapper and returns its result.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import org.jspecify.annotations.NonNull;

class RemoveAuthorizationHeader implements RequestMapper {

  private final RequestMapper requestMapper;

  public RemoveAuthorizationHeader(RequestMapper requestMapper) {
    this.requestMapper = requestMapper;
  }

  @Override
  public @NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
    // Removing the header before delegating means the wrapped mapper already sees the request
    // without it.
    ctx.request().headers().remove("Authorization");
    return requestMapper.mapQuery(ctx, payload);
  }
}
