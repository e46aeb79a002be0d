package com.mineza.endpoint.llm_proxy.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.commons.llm_proxy.EndpointKey;
import com.mineza.commons.llm_proxy.ResponseId;
import com.mineza.endpoint.llm_proxy.configuration.UnresolvableResponseId;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The stateless id policy for {@code previous_response_id} on RELAY ingress.
 * An id minted for the serving endpoint is swapped to the upstream id it
 * carries, so a continuation works across the proxy. Any other id takes the
 * configured policy: STRIP removes the field and logs a notice, REJECT fails
 * the request with {@link MappingException.PreviousResponseNotFoundException}.
 */
public record PreviousResponseIds(UnresolvableResponseId whenUnresolvable) {

    private static final Logger log = NodeLoggerFactory.getLogger(PreviousResponseIds.class);

    private static final String PREVIOUS_RESPONSE_ID = "previous_response_id";
    private static final String STRIPPED_NOTICE = "Stripped previous_response_id from Responses request — "
        + "proxy is stateless, so the answer ignores the conversation it named";

    /**
     * Apply the policy to a pivot body in place. Non-relay requests,
     * non-objects and absent or null fields pass through untouched; a minted
     * string id for this endpoint is swapped to its upstream id; any other id
     * takes the policy. {@link MappingException.PreviousResponseNotFoundException}
     * propagates under REJECT.
     */
    public JsonNode resolve(HttpExecutionContext ctx, JsonNode pivotBody) {
        // Bodies that are not JSON objects cannot hold the field and are returned as they are.
        if (!ParameterHelper.isRelayIngress(ctx) || !(pivotBody instanceof ObjectNode pivot)) {
            return pivotBody;
        }
        JsonNode field = pivot.get(PREVIOUS_RESPONSE_ID);
        // An explicit JSON null counts as absent and is left in the body.
        if (field == null || field.isNull()) {
            return pivotBody;
        }
        // This text is only used for the REJECT message. A non-textual id is shown as JSON, so 42
        // becomes "42".
        final String id = field.isTextual() ? field.asText() : field.toString();
        // With no minting key, nothing can match, so every id falls through to the policy.
        Optional<String> upstreamId = continuedUpstreamId(field, ContinuableResponseIds.mintingKey(ctx));
        if (upstreamId.isPresent()) {
            // The body is changed in place; the returned node is the same object as the input.
            pivot.put(PREVIOUS_RESPONSE_ID, upstreamId.get());
            return pivot;
        }
        switch (whenUnresolvable) {
            case STRIP -> {
                pivot.remove(PREVIOUS_RESPONSE_ID);
                ctx.withLogger(log).warn(STRIPPED_NOTICE);
            }
            case REJECT -> throw new MappingException.PreviousResponseNotFoundException(id);
        }
        return pivot;
    }

    /**
     * Upstream swap for continuations: a textual id that parses as a
     * {@link ResponseId} minted for {@code servingKey} yields its upstream id.
     * Non-textual ids, ids that do not parse, ids of another endpoint, or a
     * missing serving key yield empty.
     */
    private static Optional<String> continuedUpstreamId(JsonNode field, @Nullable EndpointKey servingKey) {
        // Ids minted for a different endpoint are not swapped. Their upstream id belongs
        // elsewhere, so they take the policy instead.
        if (servingKey != null && field.isTextual()) {
            return ResponseId.parse(field.asText())
                .filter(id -> id.endpointKey().equals(servingKey))
                .map(ResponseId::upstreamId);
        }
        return Optional.empty();
    }
}
