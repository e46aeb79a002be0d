package com.mineza.endpoint.llm_proxy.mapper;

import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.gravitee.llmbridge4j.core.fidelity.LossEvent;

import java.util.List;

/**
 * Surfaces relay cargo that could NOT be recovered intact at ingress: the
 * ingress fidelity losses whose reason codes carry one of the degraded
 * markers are recorded on the request and raised as an execution warning.
 */
public final class RelayCarriage {

    /** Execution warning key; the message names the findings. */
    public static final String WARN_KEY = "LLM_RELAY_CARGO_DEGRADED";

    /**
     * Each marker is matched as a substring, so any reason code containing "relay_carrier_"
     * counts.
     */
    private static final List<String> DEGRADED_REASON_MARKERS =
        List.of("relay_carrier_", "system_fold_marker_invalid");

    /**
     * Scan the ingress fidelity losses for carriage findings and, if any
     * fired, set the finding list as the request attribute
     * {@code llmproxy.relay.carriage.findings} AND surface the warn key.
     */
    public static void warnOnCarriageFindings(HttpExecutionContext ctx, CanonicalArtifact<?> artifact) {
        // An artifact with no fidelity report produces no findings and no warning.
        if (artifact.fidelity() == null) {
            return;
        }
        List<String> findings = artifact.fidelity().losses().stream()
            .map(LossEvent::reasonCode)
            .filter(reason -> reason != null && DEGRADED_REASON_MARKERS.stream().anyMatch(reason::contains))
            .distinct()
            .toList();
        if (!findings.isEmpty()) {
            // The attribute is only set when something fired; on a clean ingress it stays absent.
            ctx.setAttribute("llmproxy.relay.carriage.findings", findings);
            ctx.warnWith(new ExecutionWarn(WARN_KEY)
                .message("RELAY cargo could not be recovered intact: " + String.join(", ", findings)));
        }
    }

    private RelayCarriage() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
