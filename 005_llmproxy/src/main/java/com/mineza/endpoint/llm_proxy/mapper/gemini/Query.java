/*
 * Records that Jackson serialises into a Gemini request body made of contents and a
 * systemInstruction. Each content pairs a role with a list of parts. A part is one of three
 * shapes, each serialised as an object keyed by text, functionCall or functionResponse. Static
 * factories build the nested wrapper records.
 */
package com.mineza.endpoint.llm_proxy.mapper.gemini;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

public record Query(Collection<Content> contents, Content systemInstruction) {
    public record Content(String role, Collection<? extends Part> parts) {}

    public sealed interface Part permits Part.Text, Part.FctCall, Part.FctResponse {
        public record Text(String text) implements Part {}

        /**
         * Because of NON_NULL, a call without a thought signature serialises with only its
         * functionCall field.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public record FctCall(Call functionCall, @Nullable String thoughtSignature) implements Part {
            public record Call(String name, JsonNode args) {}
        }

        public record FctResponse(Response functionResponse) implements Part {
            public record Response(String name, JsonNode response) {}
        }

        public static Text text(final String text) {
            return new Text(text);
        }

        /**
         * Delegates with a null thought signature, which is then left out of the serialised JSON.
         */
        public static FctCall fctCall(final String name, final JsonNode args) {
            return fctCall(name, args, null);
        }

        public static FctCall fctCall(final String name, final JsonNode args, final @Nullable String thoughtSignature) {
            return new FctCall(new FctCall.Call(name, args), thoughtSignature);
        }

        public static FctResponse fctResponse(final String name, final JsonNode response) {
            return new FctResponse(new FctResponse.Response(name, response));
        }
    }
}
