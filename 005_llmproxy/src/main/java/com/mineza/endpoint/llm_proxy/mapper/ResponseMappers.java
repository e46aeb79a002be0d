package com.mineza.endpoint.llm_proxy.mapper;

import org.jspecify.annotations.Nullable;

/**
 * A response-mode pair: Direct for synchronous responses, Stream for
 * streaming ones. Either is {@code null} when unsupported.
 */
public record ResponseMappers(ResponseMapper.@Nullable DirectMode direct, ResponseMapper.@Nullable StreamMode stream) {

    /** Direct-mode-only mappers (synchronous responses). */
    public static ResponseMappers direct(ResponseMapper.DirectMode direct) {
        // The stream slot is null, which marks streaming as unsupported for this pair.
        return new ResponseMappers(direct, null);
    }

    /** One mapper serving both modes. */
    public static <M extends ResponseMapper.DirectMode & ResponseMapper.StreamMode> ResponseMappers dual(M mapper) {
        // The bound requires one instance implementing both modes; the same object fills both
        // slots.
        return new ResponseMappers(mapper, mapper);
    }

    /** Identity mappers for both modes. */
    public static ResponseMappers passthrough() {
        return new ResponseMappers(ResponseMapper.directPassthrough(), ResponseMapper.streamPassthrough());
    }
}
