/*
 * Sets one field inside a JSON payload in place, addressed by a JSON Pointer. The two public
 * variants differ only in the exception they throw when the parent of the field is not an object:
 * a request error (400) or a response error (500).
 */
package com.mineza.endpoint.llm_proxy.mapper;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import java.util.function.BiFunction;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class MapperHelper {

    public static JsonNode updateRequestPayload(JsonNode payload, JsonPointer pointer, JsonNode value) {
        return updatePayload(payload, pointer, value, MappingException.RequestMappingException::new);
    }

    public static JsonNode updateResponsePayload(JsonNode payload, JsonPointer pointer, JsonNode value) {
        return updatePayload(payload, pointer, value, MappingException.ResponseMappingException::new);
    }

    /**
     * The payload is mutated and the same instance is returned. A missing parent or a non-object
     * parent, such as an array or a scalar, goes to the exception factory.
     */
    private static JsonNode updatePayload(JsonNode payload, JsonPointer pointer, JsonNode value, BiFunction<String, String, MappingException> exceptionFactory) {
        JsonNode node = payload.at(pointer.head());
        if (node.isObject()) {
            // For the pointer /a/b, head() is /a and the last segment's property is "b", so field
            // b of object a is replaced, or added if it is absent.
            JsonTool.asObjectNode(node).replace(pointer.last().getMatchingProperty(), value);
            return payload;
        }
        throw exceptionFactory.apply(
            "Cannot update payload at " + pointer + ": not an object",
            pointer.toString()
        );
    }
}
