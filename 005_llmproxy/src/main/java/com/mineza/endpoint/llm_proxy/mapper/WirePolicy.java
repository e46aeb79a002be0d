/*
 * Checks a wrapped mapper's output against wire rules. The canonical request comes from the
 * internal attribute that BridgeRequestMapper.mapQuery sets, so it exists only once such a mapper
 * has run in the delegate chain.
 */
package com.mineza.endpoint.llm_proxy.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.llmbridge4j.core.capability.ConstraintContext;
import io.gravitee.llmbridge4j.core.capability.ConstraintRule;
import io.gravitee.llmbridge4j.core.fidelity.LossEvent;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Downstream of the mapper: runs the given {@link ConstraintRule}s over a copy
 * of the mapper's emitted object body, with the canonical request as context,
 * and raises an execution warning for each loss a rule reports.
 */
public record WirePolicy(RequestMapper delegate, String providerId, List<ConstraintRule> rules) implements RequestMapper {

    public WirePolicy {
        // The copy makes later changes to the caller's list leave the set of rules unchanged.
        rules = List.copyOf(rules);
    }

    @Override
    public @NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        Result result = delegate.mapQuery(ctx, payload);
        // Passthrough results and non-object bodies skip the rules and are returned as they are.
        if (!(result instanceof Result.Update update) || !(update.payload() instanceof ObjectNode original)) {
            return result;
        }
        // Rules get a deep copy, so any edits they make never reach the delegate's payload object.
        ObjectNode body = original.deepCopy();
        // Null when no bridge mapper stored a canonical request, and the model passed below is
        // then null too.
        LlmRequest source = (LlmRequest) ctx.getInternalAttribute("llmproxy.canonical.request");
        ConstraintContext facts = new ConstraintContext(source, body, providerId,
            source == null ? null : source.model(), null);
        for (ConstraintRule rule : rules) {
            for (LossEvent shed : rule.enforce(facts)) {
                ctx.warnWith(new ExecutionWarn("LLM_WIRE_POLICY_APPLIED")
                    .message(shed.reasonCode() + " at " + shed.nativePath()));
            }
        }
        // Rebuilt around the checked copy, keeping the delegate's path, headers, dropped headers
        // and dropped parameters.
        return new Result.Update(update.path(), body, update.headers(),
            update.droppedHeaders(), update.droppedParameters());
    }
}
