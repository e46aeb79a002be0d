/*
 * Failures raised while mapping LLM requests or responses. Each failure carries an HTTP status and
 * an OpenAI-style error object, holding message, param, code and type. toExecutionFailure turns it
 * into a gateway failure whose body is that object wrapped under "error" as JSON. The nested
 * subclasses fix the status, key and type for each case: bad request mappings and model parameters
 * give 400, unsupported parameters give 400, response mappings give 500, and unsupported endpoints
 * give 501.
 */
package com.mineza.endpoint.llm_proxy.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.endpoint.llm_proxy.configuration.Provider;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;

import io.gravitee.gateway.reactive.api.ExecutionFailure;

import java.util.Locale;

public abstract class MappingException extends RuntimeException {

    private final int statusCode;
    private final Error error;

    protected MappingException(String message, int statusCode, String key, String param, String type, Throwable cause) {
        super(message, cause);
        // The key is stored lowercased as the error code, so "MAPPING_ERROR" appears as
        // "mapping_error" in the JSON body. toExecutionFailure uppercases it back for the failure
        // key.
        this.error = new Error(message, param, key.toLowerCase(Locale.ROOT), type);
        this.statusCode = statusCode;
    }

    protected MappingException(String message, int statusCode, String key, String param, String type) {
        this(message, statusCode, key, param, type, null);
    }

    /**
     * The JSON body is built when the failure is created, and the exception itself is attached as
     * the cause.
     */
    public ExecutionFailure toExecutionFailure() {
        return new ExecutionFailure(statusCode)
            .key(error.code().toUpperCase(Locale.ROOT))
            .cause(this)
            .message(errorMessage(error))
            .contentType("application/json");
    }

    /**
     * Its components become the JSON fields of the "error" object.
     */
    private record Error(String message, String param, String code, String type) {}

    /**
     * For input that cannot be mapped onto the provider's format; param names the offending
     * location, such as a JSON Pointer string.
     */
    public static class RequestMappingException extends MappingException {

        private static final String KEY = "MAPPING_ERROR";
        private static final int STATUS_CODE = 400;
        private static final String ERROR_TYPE = "invalid_request_error";

        public RequestMappingException(String message, String param) {
            super(message, STATUS_CODE, KEY, param, ERROR_TYPE);
        }

        public RequestMappingException(String message, String param, Throwable cause) {
            super(message, STATUS_CODE, KEY, param, ERROR_TYPE, cause);
        }
    }

    /**
     * Always has a null param, since it concerns the model parameters as a whole rather than one
     * field.
     */
    public static class ModelParametersException extends MappingException {

        private static final String KEY = "MODEL_PARAMETER_ERROR";
        private static final int STATUS_CODE = 400;
        private static final String ERROR_TYPE = "invalid_model_parameters_error";

        public ModelParametersException(String message) {
            super(message, STATUS_CODE, KEY, null, ERROR_TYPE);
        }

        public ModelParametersException(String message, Throwable cause) {
            super(message, STATUS_CODE, KEY, null, ERROR_TYPE, cause);
        }
    }

    /**
     * Uses status 500 because the fault lies in the upstream reply, not in the client's request.
     */
    public static class ResponseMappingException extends MappingException {

        private static final String KEY = "MAPPING_ERROR";
        private static final int STATUS_CODE = 500;
        private static final String RESPONSE_ERROR_TYPE = "invalid_response_error";

        public ResponseMappingException(String message, String param) {
            super(message, STATUS_CODE, KEY, param, RESPONSE_ERROR_TYPE);
        }

        public ResponseMappingException(String message, String param, Throwable cause) {
            super(message, STATUS_CODE, KEY, param, RESPONSE_ERROR_TYPE, cause);
        }
    }

    /**
     * Used when the provider lacks the whole endpoint; the param is fixed to "payload".
     */
    public static class NotImplementedMappingException extends MappingException {

        private static final String KEY = "NOT_IMPLEMENTED";
        private static final int STATUS_CODE = 501;

        public NotImplementedMappingException(Provider provider, ParameterHelper.Endpoint endpoint) {
            super(
                "Provider %s does not support the endpoint %s".formatted(provider, endpoint),
                STATUS_CODE,
                KEY,
                "payload",
                "not_implemented_error"
            );
        }
    }

    /**
     * Unlike the endpoint case, this is a client error (400), since the request can be retried
     * without the parameter.
     */
    public static class NotImplementedParameterException extends MappingException {

        private static final String KEY = "NOT_IMPLEMENTED";
        private static final int STATUS_CODE = 400;

        public NotImplementedParameterException(Provider provider, ParameterHelper.Endpoint endpoint, RequestMapper.Result.NotImplementedParameter notImplementedParameter) {
            super(
                "Provider %s does not support the parameter %s in endpoint %s: %s"
                    .formatted(provider, notImplementedParameter.parameter(), endpoint, notImplementedParameter.message()),
                STATUS_CODE,
                KEY,
                notImplementedParameter.parameter().name().toLowerCase(Locale.ROOT),
                "not_implemented_error"
            );
        }
    }

    /**
     * Builds the error object as a Jackson tree and nests it under "error", giving
     * {"error":{...}}.
     */
    private static String errorMessage(Error error) {
        try {
            ObjectNode treeNode = JsonTool.OBJECT_MAPPER.convertValue(error, ObjectNode.class);
            return JsonTool.OBJECT_MAPPER.writeValueAsString(
                JsonTool
                    .OBJECT_MAPPER
                    .createObjectNode()
                    .set("error", treeNode)
            );
        } catch (JsonProcessingException e) {
            // The fallback keeps the same shape through plain string formatting without JSON
            // escaping; a null param is printed as the text "null" inside quotes.
            return """
            {
              "error": {
                "message": "%s",
                "type": "%s",
                "param": "%s",
                "code": "%s"
              }
            }
            """.formatted(error.message(), error.type(), error.param(), error.code());
        }
    }
}
