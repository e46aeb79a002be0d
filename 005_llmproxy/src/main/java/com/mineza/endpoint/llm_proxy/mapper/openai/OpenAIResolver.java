/*
 * Handles providers that already speak the OpenAI format. One shared mapper is returned for both
 * the request and response roles, whatever the authentication or payload. On requests, it only
 * rewrites "/model" to the configured target model. Direct responses are passed through unchanged,
 * and streamed ones are split into server-sent events without being altered.
 */
package com.mineza.endpoint.llm_proxy.mapper.openai;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.mineza.endpoint.llm_proxy.configuration.Authentication;
import com.mineza.endpoint.llm_proxy.mapper.MapperHelper;
import com.mineza.endpoint.llm_proxy.mapper.MappingException;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.ProviderMapperResolver;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.utils.Pair;

import io.gravitee.common.sse.ServerEvent;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Flowable;

import lombok.NoArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;

public class OpenAIResolver implements ProviderMapperResolver {

    private static final Logger log = NodeLoggerFactory.getLogger(OpenAIResolver.class);
    /**
     * The location in the request body where the target model is written.
     */
    private static final JsonPointer POINTER = JsonPointer.compile("/model");
    private static final Mapper MAPPER = new Mapper();
    /**
     * The warning key raised when the model rewrite fails and the request is forwarded as is.
     */
    public static final String FAIL_UPDATE_MODEL = "FAIL_UPDATE_MODEL";

    @Override
    public Pair<RequestMapper, ResponseMapper> resolve(final Authentication authentication, HttpExecutionContext ctx, final JsonNode requestPayload) {
        return new Pair<>(MAPPER, MAPPER);
    }

    /**
     * Holds no state, which lets one instance serve every request.
     */
    @NoArgsConstructor
    private static class Mapper implements RequestMapper, ResponseMapper.DirectMode, ResponseMapper.StreamMode {

        @Override
        public Flowable<ServerEvent> mapResponseStream(Flowable<Buffer> upstream, HttpExecutionContext ctx) {
            return ResponseMapper.sseToEvents(upstream);
        }

        /**
         * With no configured target model, the client's own "model" value is kept. Otherwise the
         * body is rebuilt with the target model written at "/model".
         */
        @Override
        public RequestMapper.@NonNull Result mapQuery(HttpExecutionContext ctx, final JsonNode payload) {
            try {
                var targetModel = ParameterHelper.targetModel(ctx);
                if (targetModel == null) {
                    return new RequestMapper.Result.Passthrough();
                }
                TextNode jsonNodes = TextNode.valueOf(targetModel);
                return new RequestMapper.Result.Update(MapperHelper.updateRequestPayload(payload, POINTER, jsonNodes));
            } catch (MappingException e) {
                ctx.warnWith(
                    new ExecutionWarn(FAIL_UPDATE_MODEL)
                        .message("Failed to map query for OpenAI compatible provider. Proceeding with passthrough.")
                        .cause(e)
                );
                return new RequestMapper.Result.Passthrough();
            }
        }
    }
}
