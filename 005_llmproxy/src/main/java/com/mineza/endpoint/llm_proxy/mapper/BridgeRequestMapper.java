package com.mineza.endpoint.llm_proxy.mapper;

import com.fasterxml.jackson.databind.JsonNode;

import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.llmbridge4j.core.LlmBridge;
import io.gravitee.llmbridge4j.core.deployment.DeploymentSurface;
import io.gravitee.llmbridge4j.core.deployment.EgressTarget;
import io.gravitee.llmbridge4j.core.deployment.EmissionDirection;
import io.gravitee.llmbridge4j.core.deployment.IngressContext;
import io.gravitee.llmbridge4j.core.envelope.BodyEmitResult;
import io.gravitee.llmbridge4j.core.envelope.BodyEnvelope;
import io.gravitee.llmbridge4j.core.fidelity.ArtifactEmission;
import io.gravitee.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.gravitee.llmbridge4j.core.or.v1.model.LlmRequest;
import io.gravitee.llmbridge4j.core.or.v1.model.StreamOptions;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Bridge skeleton shared by the concrete request mappers.
 *
 * <p>The incoming body is received as a RELAY ingress into the bridge, turned
 * into a canonical request, and the canonical is then emitted to the mapper's
 * provider format on its wire surface. A canonical-origin emission is never a
 * passthrough.
 */
public abstract class BridgeRequestMapper implements RequestMapper {

    /** Shared bridge facade. */
    protected final LlmBridge bridge;

    /**
     * The format this mapper EMITS onto its wire — the canonical is emitted to
     * this format (e.g. {@code openai-chat}, {@code openai-responses}).
     */
    private final String providerFormat;

    /**
     * The wire surface the upstream endpoint speaks —
     * {@link DeploymentSurface#DIRECT} unless given at construction.
     * Direct targets emit straight to the provider format; other surfaces emit
     * through an {@link EgressTarget} carrying the surface and the model.
     */
    private final DeploymentSurface surface;

    protected BridgeRequestMapper(LlmBridge bridge, String providerFormat) {
        this(bridge, providerFormat, DeploymentSurface.DIRECT);
    }

    protected BridgeRequestMapper(LlmBridge bridge, String providerFormat, DeploymentSurface surface) {
        this.bridge = bridge;
        this.providerFormat = providerFormat;
        this.surface = surface;
    }

    /** The wire surface this mapper targets (see the field doc). */
    protected DeploymentSurface surface() {
        return surface;
    }

    /**
     * The order here is fixed. Ingest, surface carriage warnings, pin the model, run the subclass
     * hook, store the canonical, emit, strip relay cargo, then run the body hook. The method is
     * final so subclasses adjust behaviour only through the hooks and upstreamPath.
     */
    @Override
    public final @NonNull Result mapQuery(HttpExecutionContext ctx, JsonNode payload) {
        String sourceFormat = ParameterHelper.sourceFormat(ctx);
        CanonicalArtifact<LlmRequest> parsed = relayIngress(bridge, sourceFormat, payload);
        // Carriage findings come from the ingress fidelity losses, so they are checked on the
        // parsed artifact before any adjustment.
        RelayCarriage.warnOnCarriageFindings(ctx, parsed);
        boolean streamRequested = ParameterHelper.streamingMode(payload);
        // Pin the target model before emission so the emitted body and the
        // egress target see the resolved model.
        var canonical = finishCanonical(ctx,
            withTargetModel(parsed.orPayload(), ParameterHelper.targetModel(ctx)), streamRequested);
        // WirePolicy reads this key to build its constraint context. Storing it after
        // finishCanonical means rules see the subclass-adjusted request.
        ctx.setInternalAttribute("llmproxy.canonical.request", canonical);

        // Emit toward the provider format, then strip the relay cargo from the
        // request body before it leaves for upstream.
        ArtifactEmission<LlmRequest> emission = shape(canonical);
        // finishBody only ever sees the body with relay cargo already stripped.
        JsonNode body = finishBody(
            bridge.stripRelayCargo(emission.body(), EmissionDirection.REQUEST),
            streamRequested);
        // upstreamPath gets the pinned, finished canonical, not the parsed one.
        return new Result.Update(upstreamPath(canonical, streamRequested), body,
            formatDefiningHeaders(emission));
    }

    /**
     * Receive {@code body} as a RELAY ingress (request leg) and return the
     * parsed canonical artifact. Shared by the mappers and
     * {@link PivotCompatibility}, so the relay ingress has one definition.
     */
    public static CanonicalArtifact<LlmRequest> relayIngress(LlmBridge bridge, String sourceFormat, JsonNode body) {
        return bridge.ingestRequest(sourceFormat, body, IngressContext.relay()).artifact();
    }

    /**
     * Emit the canonical to the provider format: directly on the
     * {@link DeploymentSurface#DIRECT} surface, otherwise through an
     * {@link EgressTarget}. A canonical-origin emission is never a passthrough.
     */
    private ArtifactEmission<LlmRequest> shape(LlmRequest canonical) {
        BodyEnvelope<LlmRequest> envelope = bridge.ingestCanonical(providerFormat, canonical);
        BodyEmitResult<LlmRequest> emitted = surface == DeploymentSurface.DIRECT
            ? envelope.emit(providerFormat, bridge)
            : envelope.emit(new EgressTarget(providerFormat, surface, canonical.model(), null), bridge);
        return switch (emitted) {
            case BodyEmitResult.Translated<LlmRequest> t -> t.emission();
            // Reaching this branch means the bridge broke the canonical-origin contract, so the
            // request fails with IllegalStateException.
            case BodyEmitResult.Passthrough<LlmRequest> p -> throw new IllegalStateException("A canonical-origin "
                + "emission cannot be a passthrough, yet " + providerFormat + " returned one");
        };
    }

    /**
     * The format's own request-defining headers from the emission, set on a
     * fresh header set.
     */
    private static HttpHeaders formatDefiningHeaders(ArtifactEmission<LlmRequest> emission) {
        HttpHeaders headers = HttpHeaders.create();
        // set replaces any earlier value for the same name, so each header name ends up with a
        // single value.
        emission.headers().forEach(headers::set);
        return headers;
    }

    /**
     * Post-parse hook for subclasses to adjust the canonical request before
     * emission.
     *
     * @param ctx execution context
     * @param canonical the canonical request produced by bridge parsing
     * @param streamRequested whether the request asks for streaming
     * @return adjusted canonical request (default: returned unchanged)
     */
    protected LlmRequest finishCanonical(HttpExecutionContext ctx, LlmRequest canonical, boolean streamRequested) {
        return canonical;
    }

    /**
     * Post-emit hook for subclasses to adjust the upstream body before it
     * leaves the mapper.
     *
     * @param upstreamBody the body emitted for the provider format
     * @param streamRequested whether the request asks for streaming
     * @return adjusted body (default: returned unchanged)
     */
    protected JsonNode finishBody(JsonNode upstreamBody, boolean streamRequested) {
        return upstreamBody;
    }

    /** The upstream path for the emitted request, possibly {@code null}. */
    protected abstract @Nullable String upstreamPath(LlmRequest canonical, boolean streamRequested);

    private static LlmRequest withTargetModel(LlmRequest canonical, @Nullable String targetModel) {
        // A null target model keeps whatever model the client sent.
        return targetModel == null ? canonical : canonical.update(b -> b.model(targetModel));
    }

    /**
     * Set the stream options' usage flag to {@code enforceStreamUsage}, keeping
     * the other stream options; {@code null} leaves the request unchanged.
     */
    public static LlmRequest withStreamingUsage(LlmRequest canonical, @Nullable Boolean enforceStreamUsage) {
        // Only null means "leave alone"; FALSE is written out as an explicit usage flag of false.
        if (enforceStreamUsage == null) {
            return canonical;
        }
        var current = canonical.streamOptions();
        // A request without stream options still gets some. For example, no options and true give
        // StreamOptions(null, true, null).
        var includeObfuscation = current != null ? current.includeObfuscation() : null;
        return canonical.update(b -> b.streamOptions(new StreamOptions(includeObfuscation,
            enforceStreamUsage,
            current != null ? current.providerMetadata() : null)));
    }
}
