// Stand-in for the outside Arazzo engine: one run, the bundled document
// ({"arazzo": <document>, "sources": {<name>: <OpenAPI document>}}), the workflow, its inputs and
// the base URL overriding a source's first server.
package io.gravitee.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

public record RunInput(JsonNode document, String workflowId, Map<String, JsonNode> inputs, Map<String, String> serverUrlOverrides) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private JsonNode document;
        private String workflowId;
        private final Map<String, JsonNode> inputs = new LinkedHashMap<>();
        private final Map<String, String> serverUrlOverrides = new LinkedHashMap<>();

        public Builder document(JsonNode document) {
            this.document = document;
            return this;
        }

        public Builder workflowId(String workflowId) {
            this.workflowId = workflowId;
            return this;
        }

        public Builder input(String name, JsonNode value) {
            inputs.put(name, value);
            return this;
        }

        public Builder serverUrlOverride(String sourceName, String serverUrl) {
            serverUrlOverrides.put(sourceName, serverUrl);
            return this;
        }

        public RunInput build() {
            return new RunInput(document, workflowId, inputs, serverUrlOverrides);
        }
    }
}
