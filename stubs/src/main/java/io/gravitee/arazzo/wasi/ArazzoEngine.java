// Stand-in for the outside Arazzo engine (no registry serves it). It runs a workflow's steps in
// order, making every HTTP call through the given HttpExecutor: each step's operationId is looked up
// in the bundled OpenAPI sources (base URL from the override, else the source's first server), its
// parameters and request body are filled from $inputs.* and $steps.<id>.outputs.*, it succeeds when
// $statusCode meets its criteria (2xx when it has none), and its outputs are read from
// $response.body#/<pointer> and $statusCode. A failed step ends the run unsuccessfully.
package io.gravitee.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArazzoEngine {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern CONDITION = Pattern.compile("\\$statusCode\\s*(==|!=|>=|<=|>|<)\\s*(\\d+)");
    private static final List<String> METHODS = List.of("get", "put", "post", "delete", "patch", "head", "options");

    private record Operation(String source, String method, String path, JsonNode openApi) {}

    public WorkflowResult execute(RunInput run, HttpExecutor http) throws ArazzoException {
        long start = System.currentTimeMillis();
        JsonNode workflow = find(run.document().path("arazzo").path("workflows"), "workflowId", run.workflowId());
        if (workflow == null) {
            throw new ArazzoException("Unknown workflow: " + run.workflowId());
        }
        ObjectNode context = MAPPER.createObjectNode();
        context.set("inputs", MAPPER.valueToTree(run.inputs()));
        ObjectNode steps = context.putObject("steps");
        List<StepResult> results = new ArrayList<>();
        for (JsonNode step : workflow.path("steps")) {
            StepResult result = runStep(run, step, context, http);
            results.add(result);
            steps.putObject(result.stepId()).set("outputs", result.outputs());
            if (!result.success()) {
                return new WorkflowResult(run.workflowId(), false, MAPPER.createObjectNode(), results,
                    "Step " + result.stepId() + " failed" + (result.errorMessage() != null ? ": " + result.errorMessage() : ""), System.currentTimeMillis() - start);
            }
        }
        ObjectNode outputs = MAPPER.createObjectNode();
        workflow.path("outputs").properties().forEach(output -> outputs.set(output.getKey(), resolve(output.getValue(), context, null)));
        return new WorkflowResult(run.workflowId(), true, outputs, results, null, System.currentTimeMillis() - start);
    }

    private StepResult runStep(RunInput run, JsonNode step, ObjectNode context, HttpExecutor http) throws ArazzoException {
        long start = System.currentTimeMillis();
        String stepId = step.path("stepId").asText();
        Operation operation = operation(run, step.path("operationId").asText());
        String base = run.serverUrlOverrides().getOrDefault(operation.source(), operation.openApi().at("/servers/0/url").asText());
        String path = operation.path();
        StringBuilder query = new StringBuilder();
        Map<String, String> headers = new LinkedHashMap<>();
        for (JsonNode parameter : step.path("parameters")) {
            String name = parameter.path("name").asText();
            String value = resolve(parameter.path("value"), context, null).asText();
            switch (parameter.path("in").asText()) {
                case "path" -> path = path.replace("{" + name + "}", URLEncoder.encode(value, StandardCharsets.UTF_8));
                case "header" -> headers.put(name, value);
                default -> query.append(query.isEmpty() ? '?' : '&').append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        String body = null;
        JsonNode requestBody = step.path("requestBody");
        if (requestBody.has("payload")) {
            JsonNode payload = resolve(requestBody.get("payload"), context, null);
            body = payload.isTextual() ? payload.asText() : payload.toString();
            headers.put("Content-Type", requestBody.path("contentType").asText("application/json"));
        }
        String url = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path + query;
        String method = operation.method().toUpperCase();
        HttpResponse response;
        try {
            response = http.execute(new HttpRequest(method, url, headers, body, null));
        } catch (IOException e) {
            return new StepResult(stepId, false, null, method, url, null, MAPPER.createObjectNode(), e.getMessage(), System.currentTimeMillis() - start);
        }
        JsonNode responseBody = parse(response.body());
        ObjectNode exchange = MAPPER.createObjectNode().put("statusCode", response.statusCode());
        exchange.set("body", responseBody);
        ObjectNode outputs = MAPPER.createObjectNode();
        step.path("outputs").properties().forEach(output -> outputs.set(output.getKey(), resolve(output.getValue(), context, exchange)));
        boolean success = succeeded(step.path("successCriteria"), response.statusCode());
        return new StepResult(stepId, success, response.statusCode(), method, url, responseBody, outputs,
            success ? null : "HTTP " + response.statusCode(), System.currentTimeMillis() - start);
    }

    /** The operation named "opId" or "$sourceDescriptions.<source>.opId" in the bundled sources. */
    private static Operation operation(RunInput run, String operationId) throws ArazzoException {
        String wantedSource = null;
        String id = operationId;
        if (operationId.startsWith("$sourceDescriptions.")) {
            String[] parts = operationId.split("\\.", 3);
            wantedSource = parts[1];
            id = parts.length > 2 ? parts[2] : "";
        }
        for (Iterator<Map.Entry<String, JsonNode>> sources = run.document().path("sources").fields(); sources.hasNext();) {
            Map.Entry<String, JsonNode> source = sources.next();
            if (wantedSource != null && !wantedSource.equals(source.getKey())) {
                continue;
            }
            for (Iterator<Map.Entry<String, JsonNode>> paths = source.getValue().path("paths").fields(); paths.hasNext();) {
                Map.Entry<String, JsonNode> path = paths.next();
                for (String method : METHODS) {
                    if (id.equals(path.getValue().path(method).path("operationId").asText())) {
                        return new Operation(source.getKey(), method, path.getKey(), source.getValue());
                    }
                }
            }
        }
        throw new ArazzoException("Unknown operation: " + operationId);
    }

    private static boolean succeeded(JsonNode criteria, int status) {
        if (!criteria.isArray() || criteria.isEmpty()) {
            return status >= 200 && status < 300;
        }
        for (JsonNode criterion : criteria) {
            Matcher condition = CONDITION.matcher(criterion.path("condition").asText());
            if (!condition.matches()) {
                return false;
            }
            int expected = Integer.parseInt(condition.group(2));
            boolean met = switch (condition.group(1)) {
                case "==" -> status == expected;
                case "!=" -> status != expected;
                case ">=" -> status >= expected;
                case "<=" -> status <= expected;
                case ">" -> status > expected;
                default -> status < expected;
            };
            if (!met) {
                return false;
            }
        }
        return true;
    }

    /**
     * A value with its runtime expressions replaced: $inputs.<name>, $steps.<id>.outputs.<name>,
     * and, in a step's outputs, $statusCode and $response.body[#/pointer].
     */
    private static JsonNode resolve(JsonNode value, ObjectNode context, ObjectNode exchange) {
        if (value.isObject()) {
            ObjectNode resolved = MAPPER.createObjectNode();
            value.properties().forEach(field -> resolved.set(field.getKey(), resolve(field.getValue(), context, exchange)));
            return resolved;
        }
        if (value.isArray()) {
            var resolved = MAPPER.createArrayNode();
            value.forEach(item -> resolved.add(resolve(item, context, exchange)));
            return resolved;
        }
        String text = value.asText();
        if (!value.isTextual() || !text.startsWith("$")) {
            return value;
        }
        if (text.equals("$statusCode") && exchange != null) {
            return IntNode.valueOf(exchange.path("statusCode").asInt());
        }
        if (text.startsWith("$response.body") && exchange != null) {
            int pointer = text.indexOf('#');
            return pointer < 0 ? exchange.path("body") : exchange.path("body").at(text.substring(pointer + 1));
        }
        if (text.startsWith("$inputs.") || text.startsWith("$steps.")) {
            JsonNode found = context.at("/" + text.substring(1).replace('.', '/'));
            return found.isMissingNode() ? MissingNode.getInstance() : found;
        }
        return value;
    }

    private static JsonNode find(JsonNode list, String field, String value) {
        for (JsonNode item : list) {
            if (value != null && value.equals(item.path(field).asText())) {
                return item;
            }
        }
        return null;
    }

    private static JsonNode parse(String body) {
        try {
            return body == null || body.isBlank() ? MissingNode.getInstance() : MAPPER.readTree(body);
        } catch (IOException e) {
            return TextNode.valueOf(body);
        }
    }
}
