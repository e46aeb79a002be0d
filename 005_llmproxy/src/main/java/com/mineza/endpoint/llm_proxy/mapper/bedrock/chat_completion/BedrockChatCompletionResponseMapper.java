/*
 * Converts Bedrock chat replies into OpenAI-style chat-completion objects. A whole-body reply is
 * rebuilt as a new object: the id comes from the request-id response header, choices come from the
 * message mapper, and token counts come from the usage block. In streaming mode the headers are
 * switched to server-sent events first, then the event stream is decoded into chunk events.
 */
package com.mineza.endpoint.llm_proxy.mapper.bedrock.chat_completion;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.BedrockEventStreamHelper;
import com.mineza.endpoint.llm_proxy.mapper.bedrock.internal.MessageMapper;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import io.gravitee.common.sse.ServerEvent;
import io.gravitee.common.utils.TimeProvider;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.reactivex.rxjava3.core.Flowable;

public class BedrockChatCompletionResponseMapper implements ResponseMapper.DirectMode, ResponseMapper.StreamMode {

    @Override
    public ResponseMapper.Result mapResponse(HttpExecutionContext ctx, JsonNode payload) {
        var objectNode = JsonTool.OBJECT_MAPPER.createObjectNode();
        // Uses Bedrock's request id as the completion id; if the header is absent, put stores a
        // JSON null.
        objectNode.put("id", ctx.response().headers().get("x-amzn-requestid"));
        objectNode.put("object", "chat.completion");
        // Epoch seconds, as OpenAI gives it.
        objectNode.put("created", TimeProvider.instantNow().getEpochSecond());
        objectNode.put("model", ParameterHelper.targetModel(ctx));
        // The mapper returns a pair: first is the choices array, second is a list of warning
        // texts.
        var result = MessageMapper.map(payload, "chat.completion");
        // Each warning is recorded on the context rather than failing the response, so mapping
        // always completes.
        result.second().forEach(warn -> ctx.warnWith(new ExecutionWarn("MAPPING_WARNING").message(warn)));
        objectNode.set("choices", result.first());
        var usage = JsonTool.OBJECT_MAPPER.createObjectNode();
        // at() yields a missing node when the path is absent, and asLong() on it gives 0. So a
        // reply without usage reports 0 tokens rather than failing.
        usage.put("prompt_tokens", payload.at("/usage/inputTokens").asLong());
        usage.put("completion_tokens", payload.at("/usage/outputTokens").asLong());
        objectNode.set("usage", usage);
        return new ResponseMapper.Result.Update(objectNode);
    }

    @Override
    public ResponseMapper.Result mapResponse(HttpExecutionContext ctx) {
        // Null body means only the headers are replaced here; events are produced by
        // mapResponseStream.
        return new ResponseMapper.Result.Update(null, HttpHeaders.create().set("Content-Type", "text/event-stream"));
    }

    @Override
    public Flowable<ServerEvent> mapResponseStream(Flowable<Buffer> buffers, HttpExecutionContext ctx) {
        return BedrockEventStreamHelper.decodeEventStream(buffers, ctx, "chat.completion.chunk", ParameterHelper.targetModel(ctx));
    }
}
