/*
 * Acts as a gateway endpoint connector in front of an LLM provider. Before the call, it picks a
 * provider-specific request/response mapper pair from the request body and rewrites the request
 * body, headers and path; LLMConnector then makes the call. Afterwards, the response is
 * classified: immediate bodies are mapped whole and streamed ones event by event, and both paths
 * feed token counts and costs into metrics and context attributes. The chosen response mapper and
 * an optional GenAI tracing span reach the response phase through internal context attributes. The
 * class also lists the model names and aliases clients may use under the governance prefix policy.
 */
package com.mineza.endpoint.llm_proxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.endpoint.llm_proxy.configuration.LLMProxyEndpointConnectorConfiguration;
import com.mineza.endpoint.llm_proxy.configuration.Model;
import com.mineza.endpoint.llm_proxy.configuration.ModelGovernance;
import com.mineza.endpoint.llm_proxy.connector.LLMConnector;
import com.mineza.endpoint.llm_proxy.mapper.MappingException;
import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper;
import com.mineza.endpoint.llm_proxy.mapper.ProviderMapperResolver;
import com.mineza.endpoint.llm_proxy.mapper.RequestMapper;
import com.mineza.endpoint.llm_proxy.mapper.ResponseMapper;
import com.mineza.endpoint.llm_proxy.utils.DeepMergeJson;
import com.mineza.endpoint.llm_proxy.utils.JsonTool;
import com.mineza.endpoint.llm_proxy.utils.Pair;
import com.mineza.endpoint.llm_proxy.utils.UnregisteredModelAcceptor;

import io.gravitee.common.service.AbstractService;
import io.gravitee.common.sse.ServerEvent;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.connector.Connector;
import io.gravitee.gateway.reactive.api.connector.endpoint.sync.LLMProxyEndpointSyncConnector;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpResponse;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.gravitee.gateway.reactive.core.context.HttpRequestInternal;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.gravitee.node.api.opentelemetry.Span;
import io.gravitee.node.api.opentelemetry.internal.InternalRequest;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.channel.ConnectTimeoutException;
import io.netty.handler.timeout.ReadTimeoutException;
import io.opentelemetry.api.trace.SpanKind;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.vertx.circuitbreaker.TimeoutException;
import io.vertx.core.impl.NoStackTraceTimeoutException;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.util.StringUtils;

public class LLMProxyEndpointConnector extends AbstractService<Connector> implements LLMProxyEndpointSyncConnector {

    private static final Logger log = NodeLoggerFactory.getLogger(LLMProxyEndpointConnector.class);

    private static final String ENDPOINT_ID = "llm-proxy";
    /**
     * Internal attribute holding the open GenAI span; it is set while the request is mapped and
     * cleared as soon as the span is ended.
     */
    private static final String ATTR_GENAI_SPAN = "analytics.tracing.genai.span";
    /**
     * Warning key raised when no input token count was recorded after the whole response was
     * handled.
     */
    public static final String KEY_WARN_NO_TOKENS_TRACKING = "KEY_WARN_NO_TOKENS_TRACKING";

    /**
     * Set by tokensHandling; connect and streamedResponseHandling treat a missing value under this
     * key as "token tracking failed".
     */
    public static final String ATTR_TOKENS_SENT = "llmproxy.usage.sent.token";
    public static final String ATTR_TOKENS_RECEIVED = "llmproxy.usage.received.token";
    public static final String ATTR_TOKENS_SENT_COST = "llmproxy.usage.sent.cost";
    public static final String ATTR_TOKENS_RECEIVED_COST = "llmproxy.usage.received.cost";

    /**
     * Failure key for the generic 502 interruption in handleException.
     */
    static final String GATEWAY_CLIENT_CONNECTION_ERROR = "GATEWAY_CLIENT_CONNECTION_ERROR";
    /**
     * Failure key for the 504 interruption raised for each recognised timeout exception.
     */
    static final String REQUEST_TIMEOUT = "REQUEST_TIMEOUT";

    /**
     * Internal attribute carrying the ResponseMapper chosen during request resolution, which the
     * response phase reads back to choose direct or stream mapping.
     */
    public static final String ATTR_RESPONSE_MAPPER = "RESPONSE_MAPPER";
    private static final String FAIL_MAPPING_RESPONSE = "FAIL_MAPPING_RESPONSE";
    /**
     * SSE data values that are skipped before JSON parsing, together with blank data.
     */
    private static final Set<String> NON_JSON_EVENTS = Set.of("[DONE]");
    /**
     * Priority given to alias entries; entries for real model names get 0 instead.
     */
    public static final int ALIAS_PRIORITY = 7;
    /**
     * Prefix policies under which the bare model name is exposed as well as the provider-prefixed
     * one; resolveUnregisteredModel also uses this set to accept unprefixed names.
     */
    private static final EnumSet<ModelGovernance.Policy> MODEL_NOT_PREFIXED = EnumSet.of(
        ModelGovernance.Policy.NO_PREFIX,
        ModelGovernance.Policy.PREFIXED_ALIAS
    );
    /**
     * Prefix policies under which each alias is exposed without the provider prefix as well.
     */
    private static final EnumSet<ModelGovernance.Policy> ALIAS_NOT_PREFIXED = EnumSet.of(
        ModelGovernance.Policy.NO_PREFIX,
        ModelGovernance.Policy.PREFIXED_MODEL
    );

    private final LLMProxyEndpointConnectorConfiguration configuration;
    private final LLMConnector connector;
    private final ProviderMapperResolver providerMapperResolver;
    /**
     * Decides, using the governance model pattern, whether a model name that is absent from the
     * configuration may still be used.
     */
    private final UnregisteredModelAcceptor unregisteredModelAcceptor;

    public LLMProxyEndpointConnector(
        final LLMProxyEndpointConnectorConfiguration configuration,
        final LLMConnector connector,
        final ProviderMapperResolver providerMapperResolver
    ) {
        this.configuration = configuration;
        this.connector = connector;
        this.providerMapperResolver = providerMapperResolver;
        this.unregisteredModelAcceptor = new UnregisteredModelAcceptor(configuration.getModelGovernance().getModelPattern());
    }

    @Override
    public String id() {
        return ENDPOINT_ID;
    }

    @Override
    public Completable connect(HttpExecutionContext ctx) {
        // The deferral rebuilds the chain on each subscription. The steps run in order: prefetch,
        // then install the request body transformation, then connect, then react to the response.
        // The connector is itself deferred, so it is only invoked after the request mapping is in
        // place.
        return Completable.defer(() ->
            providerMapperResolver
                .prefetch(ctx)
                .andThen(transformRequest(ctx, providerMapperResolver))
                .andThen(Completable.defer(() -> connector.connect(ctx)))
                .andThen(
                    Completable.defer(() ->
                        switch (ResponseUtils.responseReaction(ctx)) {
                            // An error status only ends the span with an error; the response is
                            // left untouched and the chain still completes normally.
                            case ERROR -> Completable.fromAction(() ->
                                endGenAiSpan(ctx, new RuntimeException("LLM responded with HTTP " + ctx.response().status()))
                            );
                            case UNKNOWN -> Completable.fromAction(() ->
                                endGenAiSpan(ctx, new RuntimeException("Unrecognised LLM response content-type"))
                            );
                            // The body is mapped in one piece and tokensHandling reads the mapped
                            // JSON. Afterwards, a missing input-token attribute means no usage
                            // block was found.
                            case IMMEDIATE_RESPONSE -> transformDirectResponse(ctx, this::tokensHandling)
                                .doOnComplete(() -> {
                                    if (ctx.getAttribute(ATTR_TOKENS_SENT) == null) {
                                        ctx.warnWith(
                                            new ExecutionWarn(KEY_WARN_NO_TOKENS_TRACKING).message(
                                                "Unable to find tokens in the response from LLM"
                                            )
                                        );
                                    }
                                });
                            // Streams are not consumed here; the mapped flowable replaces the
                            // response chunks and is processed lazily.
                            case STREAM -> streamedResponseHandling(ctx);
                        }
                    )
                )
                .doOnError(throwable -> endGenAiSpan(ctx, throwable))
        )
            .onErrorResumeNext(throwable -> handleException(throwable, ctx));
    }

    /**
     * Replaces the response chunks with mapped server events and returns at once. Token counting
     * happens as the client consumes the stream, and the missing-token warning fires only when
     * that stream completes.
     */
    private Completable streamedResponseHandling(HttpExecutionContext ctx) {
        final Flowable<Buffer> buffers = ctx.response().chunks();
        var serverEventFlowable = transformStreamResponse(ctx, buffers)
            .doOnNext(serverEvent -> {
                // Skips blank events and the stream terminator so that only JSON payloads reach
                // the token handler.
                if (!isNotJson(serverEvent)) {
                    try {
                        // Every JSON event is inspected. Events without an input-token node only
                        // record the model keyword. Each event that carries usage overwrites the
                        // token attributes and metrics, but only the first one finds the span
                        // still open.
                        tokensHandling(ctx, JsonTool.OBJECT_MAPPER.readTree(serverEvent.data()));
                    } catch (JsonProcessingException e) {
                        ctx.withLogger(log).debug("Unable to parse response from LLM", e);
                    }
                }
            })
            .doOnComplete(() -> {
                if (ctx.getAttribute(ATTR_TOKENS_SENT) == null) {
                    ctx.warnWith(new ExecutionWarn(KEY_WARN_NO_TOKENS_TRACKING).message("Unable to find tokens in the response from LLM"));
                }
            });

        // Serialises each mapped event back into a buffer for the client.
        ctx.response().chunks(serverEventFlowable.map(ServerEvent::toBuffer));
        return Completable.complete();
    }

    /**
     * Reads usage from one response JSON. The model name comes from the response and falls back to
     * the request's target model when the response has none. With an input-token node present, the
     * method records counts and cost and then closes the span; without one, only the model keyword
     * is recorded.
     */
    private void tokensHandling(final HttpExecutionContext ctx, final JsonNode responseObject) {
        var in = ResponseUtils.getInputTokens(responseObject);
        var out = ResponseUtils.getOutputTokens(responseObject);
        var targetModel = ParameterHelper.targetModel(ctx);
        var model = ResponseUtils.getModel(responseObject).asText(targetModel);
        // Without input tokens no cost can be computed, and the span is left open for a later
        // event.
        if (in.isMissingNode()) {
            ctx.metrics().putAdditionalKeywordMetric("keyword_llm-proxy_model", model);
            return;
        }
        // asLong yields 0 when the node is not numeric; a missing output node also yields 0 output
        // tokens.
        var inputTokenCount = in.asLong();
        ctx.metrics().putAdditionalMetric("long_llm-proxy_tokens-sent", inputTokenCount);
        ctx.putAttribute(ATTR_TOKENS_SENT, inputTokenCount);

        var outputTokenCount = out.asLong();
        ctx.metrics().putAdditionalMetric("long_llm-proxy_tokens-received", outputTokenCount);
        ctx.putAttribute(ATTR_TOKENS_RECEIVED, outputTokenCount);

        // Tries the response's model name first, then the requested one, and keeps the first
        // configured model that produces a cost. Example: the response reports "gpt-4o-2024", the
        // request asked for "gpt-4o", and only "gpt-4o" is configured with prices; the first
        // lookup finds nothing and the second supplies the cost.
        Stream.of(model, targetModel)
            .flatMap(this::searchModel)
            .flatMap(m -> Model.cost(m, inputTokenCount, outputTokenCount).map(c -> Map.entry(m, c)))
            .findFirst()
            .ifPresentOrElse(
                cost -> {
                    ctx.metrics().putAdditionalKeywordMetric("keyword_llm-proxy_model", model);
                    ctx.metrics().putAdditionalMetric("double_llm-proxy_sent-cost", cost.getValue().input());
                    ctx.putAttribute(ATTR_TOKENS_SENT_COST, cost.getValue().input());
                    ctx.metrics().putAdditionalMetric("double_llm-proxy_received-cost", cost.getValue().output());
                    ctx.putAttribute(ATTR_TOKENS_RECEIVED_COST, cost.getValue().output());
                },
                () -> {
                    // Here the model keyword is still recorded whenever either name is non-null,
                    // even though no cost was found.
                    final List<String> modelNames = Stream.of(targetModel, model).filter(Objects::nonNull).distinct().toList();

                    modelNames
                        .stream()
                        .findFirst()
                        .ifPresent(modelName -> ctx.metrics().putAdditionalKeywordMetric("keyword_llm-proxy_model", model));

                    // Warns about a missing price only if at least one configured model defines an
                    // input or output price; configurations without pricing produce no warning.
                    if (priceExpected()) {
                        ctx.warnWith(
                            new ExecutionWarn("COST_CALCULATION_MODEL_NOT_FOUND").message("Impossible to find the cost for model: " + model)
                        );
                    }
                }
            );

        setGenAiTracingTokensHandlingAttributes(ctx, model, responseObject);
    }

    /**
     * True when any configured model has either price set.
     */
    private boolean priceExpected() {
        return configuration.getModels().stream().anyMatch(m -> m.getInputPrice() != null || m.getOutputPrice() != null);
    }

    /**
     * Matches exact, case-sensitive names and returns at most the first match; a null name yields
     * an empty stream, so callers can pass the fallback model unchecked.
     */
    private Stream<Model> searchModel(@Nullable String modelName) {
        if (modelName == null) {
            return Stream.empty();
        }
        return configuration
            .getModels()
            .stream()
            .filter(model -> model.getName().equals(modelName))
            .findFirst()
            .stream();
    }

    /**
     * Logs each failure, then maps it to an interruption. A MappingException supplies its own
     * failure, and an existing interruption is rethrown as is. The four timeout types become 504
     * REQUEST_TIMEOUT, and anything else becomes 502 GATEWAY_CLIENT_CONNECTION_ERROR.
     */
    private Completable handleException(Throwable throwable, HttpExecutionContext ctx) {
        ctx.withLogger(log).error("Unable to connect to LLM", throwable);
        return switch (throwable) {
            case MappingException e -> ctx.interruptWith(e.toExecutionFailure());
            case InterruptionFailureException e -> Completable.error(e);
            case TimeoutException e -> ctx.interruptWith(new ExecutionFailure(504).key(REQUEST_TIMEOUT).cause(e));
            case NoStackTraceTimeoutException e -> ctx.interruptWith(new ExecutionFailure(504).key(REQUEST_TIMEOUT).cause(e));
            case ReadTimeoutException e -> ctx.interruptWith(new ExecutionFailure(504).key(REQUEST_TIMEOUT).cause(e));
            case ConnectTimeoutException e -> ctx.interruptWith(new ExecutionFailure(504).key(REQUEST_TIMEOUT).cause(e));
            default -> ctx.interruptWith(
                    new ExecutionFailure(502).key(GATEWAY_CLIENT_CONNECTION_ERROR).cause(throwable)
            );
        };
    }

    /**
     * Flattens the exposed names of all configured models and drops blank ones. Names are not
     * de-duplicated, so an alias shared by two models appears twice.
     */
    @Override
    public Collection<String> models(final String providerName, final String separator) {
        return configuration
            .getModels()
            .stream()
            .flatMap(model -> models(model, providerName, separator).keySet().stream())
            .filter(StringUtils::hasText)
            .toList();
    }

    /**
     * Builds the names under which one model can be requested, each mapped to the real model name
     * and a priority. Example: provider "openai", separator "/", model "gpt-4o" with alias "fast",
     * policy NO_PREFIX, not alias-only. This gives "openai/gpt-4o" and "gpt-4o" at priority 0,
     * plus "openai/fast" and "fast" at priority 7.
     */
    private Map<String, SupportedModel> models(Model model, String providerName, String separator) {
        final HashMap<String, SupportedModel> result = new HashMap<>();
        final String bareModelName = model.getName();
        // In alias-only mode, the real name is never exposed; only aliases are.
        if (!configuration.getModelGovernance().isAliasOnly()) {
            final SupportedModel targetModel = new SupportedModel(bareModelName, 0);
            result.put(providerName + separator + bareModelName, targetModel);
            if (MODEL_NOT_PREFIXED.contains(configuration.getModelGovernance().getPrefixPolicy().getPolicy())) {
                result.put(bareModelName, targetModel);
            }
        }
        // putIfAbsent keeps a real-name entry when an alias equals the model's own name, so the
        // alias priority does not replace priority 0.
        for (String alias : model.getAliases()) {
            final SupportedModel targetModel = new SupportedModel(bareModelName, ALIAS_PRIORITY);
            result.putIfAbsent(providerName + separator + alias, targetModel);
            if (ALIAS_NOT_PREFIXED.contains(configuration.getModelGovernance().getPrefixPolicy().getPolicy())) {
                result.putIfAbsent(alias, targetModel);
            }
        }
        return result;
    }

    /**
     * Precomputes, for every exposed name, the sorted set of models it can refer to. Names shared
     * by several models therefore return several entries in the set's natural ordering.
     */
    @Override
    public Function<String, SortedSet<SupportedModel>> supportedModelsLookupFunction(String providerName, String separator) {
        Map<String, TreeSet<SupportedModel>> supportedModels = configuration
            .getModels()
            .stream()
            .flatMap(model -> models(model, providerName, separator).entrySet().stream())
            .collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(Map.Entry::getValue, Collectors.toCollection(TreeSet::new))));
        return model -> {
            // Blank or null names resolve to nothing.
            if (!StringUtils.hasText(model)) {
                return new TreeSet<>();
            }
            // Registered names always win; the unregistered-model acceptor is consulted only when
            // no configured entry exists.
            final TreeSet<SupportedModel> registered = supportedModels.getOrDefault(model, new TreeSet<>());
            if (!registered.isEmpty()) {
                return registered;
            }
            // An accepted unregistered name becomes a single entry with the acceptor's own
            // priority; a rejected one gives an empty set.
            return resolveUnregisteredModel(model, providerName, separator)
                .map(bare -> new TreeSet<>(Set.of(new SupportedModel(bare, UnregisteredModelAcceptor.UNREGISTERED_MODEL_PRIORITY))))
                .orElseGet(TreeSet::new);
        };
    }

    /**
     * When bare names are allowed, the whole string goes to the acceptor as given. Otherwise it
     * must start with provider plus separator and only the remainder is checked; for example,
     * "openai/gpt-x" with prefix "openai/" checks "gpt-x", and "gpt-x" alone is refused.
     */
    private Optional<String> resolveUnregisteredModel(String model, String providerName, String separator) {
        if (MODEL_NOT_PREFIXED.contains(configuration.getModelGovernance().getPrefixPolicy().getPolicy())) {
            return unregisteredModelAcceptor.resolve(model);
        }
        final String prefix = providerName + separator;
        if (!model.startsWith(prefix)) {
            return Optional.empty();
        }
        final String bareModel = model.substring(prefix.length());
        return unregisteredModelAcceptor.resolve(bareModel);
    }

    /**
     * Picks the Model used for merging, then registers a body transformation. The transformation
     * resolves the mappers, starts the span, asks the request mapper for a result and turns that
     * result into the outgoing body, headers and path.
     */
    private Completable transformRequest(final HttpExecutionContext ctx, final ProviderMapperResolver resolver) {
        var targetModel = ParameterHelper.targetModel(ctx);
        // For chat, responses and embeddings, the Model is the configured one with the exact
        // target name. Failing that, it is a model built from an accepted unregistered name;
        // failing both, an empty Model. Other endpoints always use an empty Model.
        Model model = switch (ParameterHelper.endpoint(ctx)) {
            case CHAT_COMPLETIONS_PATH, RESPONSES_PATH, EMBEDDINGS_PATH -> this.configuration.getModels()
                .stream()
                .filter(candidate -> candidate.getName().equals(targetModel))
                .findFirst()
                .or(() -> unregisteredModelAcceptor.resolve(targetModel).map(Model::name))
                .orElse(new Model());
            default -> new Model();
        };

        // defaultIfEmpty makes resolution and mapping run even when the client sent no body.
        return ctx
            .request()
            .onBody(onBody ->
                onBody
                    .defaultIfEmpty(Buffer.buffer())
                    .flatMapMaybe(buffer ->
                        resolve(ctx, resolver, buffer)
                            .flatMapMaybe(resolvedMapper -> {
                                // The span starts only once the mappers are resolved, so
                                // resolution failures leave no span behind.
                                setGenAiTracingAttributes(ctx, resolvedMapper.second());
                                var mappedQuery = resolvedMapper.first().mapQuery(ctx, resolvedMapper.second());
                                // Merges settings from the selected Model into the outgoing JSON;
                                // an empty result from mutate means nothing was merged.
                                DeepMergeJson deepMergeJson = new DeepMergeJson(ctx, model);
                                return switch (mappedQuery) {
                                    // Passthrough keeps the client JSON. It is re-serialised only
                                    // when the merge changed it; otherwise the original bytes go
                                    // out unchanged.
                                    case RequestMapper.Result.Passthrough ignored -> deepMergeJson
                                        .mutate(resolvedMapper.second())
                                        .map(json -> Buffer.buffer(JsonTool.OBJECT_MAPPER.writeValueAsBytes(json)))
                                        .defaultIfEmpty(buffer)
                                        .toMaybe();
                                    // The mapper supplies a new payload, new headers and
                                    // optionally a new path; the payload is merged, or used as is
                                    // when the merge yields nothing.
                                    case RequestMapper.Result.Update(String path, JsonNode payload, HttpHeaders headers) -> deepMergeJson
                                        .mutate(payload)
                                        .defaultIfEmpty(payload)
                                        .flatMapMaybe(mergedPayload -> {
                                            var updatedPayload = Buffer.buffer(JsonTool.OBJECT_MAPPER.writeValueAsBytes(mergedPayload));
                                            var request = ctx.request();
                                            // Drops every client header except content-type,
                                            // accept and x-gravitee-* so that only the mapper's
                                            // headers reach the provider.
                                            request.headers().names().stream().filter(Predicate.not(LLMProxyEndpointConnector::isKeptRequestHeader)).forEach(name -> request.headers().remove(name));
                                            headers.forEach(entry -> request.headers().set(entry.getKey(), entry.getValue()));
                                            // The body changed size, so the content length must be
                                            // reset to the serialised length.
                                            request.contentLength(updatedPayload.length());
                                            // The path can only be overridden on the internal
                                            // request type; otherwise the original path is kept.
                                            if (path != null && request instanceof HttpRequestInternal httpRequestInternal) {
                                                httpRequestInternal.pathInfo(path);
                                            }
                                            return Maybe.just(updatedPayload);
                                        });
                                    // Both unsupported cases fail the body with a
                                    // MappingException, which handleException turns into the
                                    // exception's own failure.
                                    case RequestMapper.Result.NotImplemented _ ->
                                        Maybe.error(new MappingException.NotImplementedMappingException(configuration.getProvider(), ParameterHelper.endpoint(ctx)));
                                    case RequestMapper.Result.NotImplementedParameter result ->
                                        Maybe.error(new MappingException.NotImplementedParameterException(configuration.getProvider(), ParameterHelper.endpoint(ctx), result));
                                };
                            })
                    )
                    .onErrorResumeNext(
                        throwable ->
                            Maybe.error(
                                throwable instanceof MappingException me
                                    ? me
                                    : new MappingException.RequestMappingException("Unable to map query to LLM request", "unknown", throwable)
                            )
                    )
            );
    }

    /**
     * Maps a non-streamed body with the direct-mode mapper stored by resolve and hands the
     * resulting JSON to the given handler. Parse or mapping failures only add a warning and
     * forward the provider's bytes.
     */
    @SuppressWarnings("unchecked")
    private static Completable transformDirectResponse(
        final HttpExecutionContext ctx,
        final BiConsumer<HttpExecutionContext, JsonNode> responseJsonHandler
    ) {
        return ctx
            .response()
            .onBody(buffer -> {
                // An empty body becomes an empty buffer, which then fails JSON parsing and falls
                // into the warning path.
                final Single<Buffer> responsePayload = buffer.defaultIfEmpty(Buffer.buffer());
                // If the stored mapper is missing or is a stream mapper, the body passes through
                // unmapped with a warning, and no token handling runs.
                if (
                    ctx.getInternalAttribute(ATTR_RESPONSE_MAPPER) instanceof final ResponseMapper.DirectMode directMapper
                ) {
                    return responsePayload.flatMapMaybe(payload -> {
                        try {
                            JsonNode jsonNode = JsonTool.OBJECT_MAPPER.readTree(payload.getBytes());
                            final ResponseMapper.Result mappedQuery = directMapper.mapResponse(ctx, jsonNode);
                            return switch (mappedQuery) {
                                // The mapper's headers are applied and its payload replaces the
                                // body, so tokens are read from the mapped JSON. The content
                                // length is reset to the new size.
                                case ResponseMapper.Result.Update(JsonNode mappedPayload, HttpHeaders headers) -> {
                                    Buffer updatedPayload = Buffer.buffer(JsonTool.OBJECT_MAPPER.writeValueAsBytes(mappedPayload));
                                    HttpResponse response = ctx.response();
                                    headers.forEach(entry -> response.headers().set(entry.getKey(), entry.getValue()));
                                    responseJsonHandler.accept(ctx, mappedPayload);
                                    response.contentLength(updatedPayload.length());
                                    yield Maybe.just(updatedPayload);
                                }
                                // Any other result keeps the provider payload; tokens are read
                                // from the parsed original.
                                default -> {
                                    responseJsonHandler.accept(ctx, jsonNode);
                                    yield Maybe.just(payload);
                                }
                            };
                        } catch (Exception e) {
                            // Any parsing, mapping or handler exception only warns and forwards
                            // the original payload; the span is not ended on this path.
                            ctx.warnWith(
                                new ExecutionWarn(FAIL_MAPPING_RESPONSE).message("Fail to parse/map response from LLM").cause(e)
                            );
                            ctx.withLogger(log).debug("Unable to map response to LLM request", e);
                            return Maybe.just(payload);
                        }
                    });
                }
                // Without a direct mapper, the original body stream is returned untouched.
                ctx.warnWith(new ExecutionWarn(FAIL_MAPPING_RESPONSE).message("Fail to parse/map response from LLM"));
                return buffer;
            });
    }

    /**
     * Applies the headers from an Update result of the stream mapper before the body is mapped,
     * then delegates event mapping. Without a stream mapper, a warning is raised and an empty
     * flowable is returned, so the client receives no events.
     */
    @SuppressWarnings("unchecked")
    private static Flowable<ServerEvent> transformStreamResponse(
        final HttpExecutionContext ctx,
        final Flowable<Buffer> buffers
    ) {
        if (
            ctx.getInternalAttribute(ATTR_RESPONSE_MAPPER) instanceof final ResponseMapper.StreamMode streamMapper
        ) {
            ResponseMapper.Result mapperResult = streamMapper.mapResponse(ctx);
            // Only the headers of an Update are used here; its payload is ignored.
            if (mapperResult instanceof ResponseMapper.Result.Update(JsonNode _, HttpHeaders headers)) {
                headers.forEach(entry -> ctx.response().headers().set(entry.getKey(), entry.getValue()));
            }
            return streamMapper.mapResponseStream(buffers, ctx);
        }

        ctx.warnWith(new ExecutionWarn(FAIL_MAPPING_RESPONSE).message("Fail to parse/map response from LLM"));
        return Flowable.empty();
    }

    /**
     * Parses the request body and lets the resolver pick the mapper pair from the authentication,
     * context and JSON. The response mapper is stored for the response phase, and the request
     * mapper is returned with the parsed JSON.
     */
    private Single<Pair<RequestMapper, JsonNode>> resolve(
        final HttpExecutionContext ctx,
        final ProviderMapperResolver resolver,
        final Buffer buffer
    ) {
        try {
            JsonNode jsonNode = JsonTool.OBJECT_MAPPER.readTree(buffer.getBytes());
            final Pair<RequestMapper, ResponseMapper> mapper = resolver.resolve(configuration.getAuthentication(), ctx, jsonNode);
            ctx.setInternalAttribute(ATTR_RESPONSE_MAPPER, mapper.second());
            return Single.just(new Pair<>(mapper.first(), jsonNode));
        } catch (Exception e) {
            // Thrown inside the body transformation, this surfaces as an error signal; the
            // caller's error handler keeps it because it is already a MappingException.
            throw new MappingException.RequestMappingException("Unable to map query to LLM request", "unknown", e);
        }
    }

    /**
     * Runs only after input tokens were recorded. It copies the response model, finish reasons and
     * the recorded token counts onto the span and then ends it successfully.
     */
    private void setGenAiTracingTokensHandlingAttributes(HttpExecutionContext ctx, String model, JsonNode responseObject) {
        Span genAiSpan = ctx.getInternalAttribute(ATTR_GENAI_SPAN);
        if (genAiSpan == null) {
            return;
        }

        if (model != null) {
            genAiSpan.withAttribute(GenAiTracingAttribute.RESPONSE_MODEL.getKey(), model);
        }

        List<String> finishReasons = ResponseUtils.getFinishReasons(responseObject);
        if (!finishReasons.isEmpty()) {
            genAiSpan.withAttribute(GenAiTracingAttribute.FINISH_REASONS.getKey(), finishReasons);
        }

        // Reads back the values tokensHandling has just stored, so the span and the context
        // attributes agree.
        Long inputTokens = ctx.getAttribute(ATTR_TOKENS_SENT);
        if (inputTokens != null) {
            genAiSpan.withAttribute(GenAiTracingAttribute.INPUT_TOKENS.getKey(), inputTokens);
        }

        Long outputTokens = ctx.getAttribute(ATTR_TOKENS_RECEIVED);
        if (outputTokens != null) {
            genAiSpan.withAttribute(GenAiTracingAttribute.OUTPUT_TOKENS.getKey(), outputTokens);
        }

        endGenAiSpan(ctx, null);
    }

    /**
     * Ends the span at most once: the attribute is cleared before ending, so later calls find
     * nothing and return. A non-null error marks the span as failed.
     */
    private void endGenAiSpan(HttpExecutionContext ctx, Throwable error) {
        final Tracer tracer = ctx.getTracer();
        Span genAiSpan = ctx.getInternalAttribute(ATTR_GENAI_SPAN);
        if (genAiSpan == null) {
            return;
        }

        ctx.setInternalAttribute(ATTR_GENAI_SPAN, null);

        if (error != null) {
            tracer.endOnError(genAiSpan, error);
        } else {
            tracer.end(genAiSpan);
        }
    }

    private void setGenAiTracingAttributes(HttpExecutionContext ctx, JsonNode payload) {
        // Spans are created only when the tracing flag is exactly Boolean TRUE; any other value
        // skips the whole method.
        if (!Boolean.TRUE.equals(ctx.getInternalAttribute("analytics.tracing.enabled"))) {
            return;
        }

        final Tracer tracer = ctx.getTracer();
        var endpoint = ParameterHelper.endpoint(ctx);

        String operation = switch (endpoint) {
            case CHAT_COMPLETIONS_PATH, RESPONSES_PATH -> "chat";
            case EMBEDDINGS_PATH -> "embeddings";
            default -> null;
        };

        var targetModel = ParameterHelper.targetModel(ctx);
        // Example: a chat-completions call for "gpt-4o" gives "chat gpt-4o"; an unknown endpoint
        // without a target model gives "genai".
        var spanName = (operation != null ? operation : "genai") + (targetModel != null ? " " + targetModel : "");

        Span genAiSpan = tracer.startSpanFrom(InternalRequest.builder().name(spanName).spanKind(SpanKind.CLIENT).build());
        // Stored so that endGenAiSpan and the token handler can find and close it later.
        ctx.setInternalAttribute(ATTR_GENAI_SPAN, genAiSpan);

        genAiSpan.withAttribute(GenAiTracingAttribute.PROVIDER_NAME.getKey(), configuration.getProvider().getTracingProviderName());

        if (operation != null) {
            genAiSpan.withAttribute(GenAiTracingAttribute.OPERATION_NAME.getKey(), operation);
        }

        if (targetModel != null) {
            genAiSpan.withAttribute(GenAiTracingAttribute.REQUEST_MODEL.getKey(), targetModel);
        }

        Double temperature = ParameterHelper.temperature(payload);
        if (temperature != null) {
            genAiSpan.withAttribute(GenAiTracingAttribute.TEMPERATURE.getKey(), temperature);
        }

        Double topP = ParameterHelper.topP(payload);
        if (topP != null) {
            genAiSpan.withAttribute(GenAiTracingAttribute.TOP_P.getKey(), topP);
        }

        // The max-token limit is read in an endpoint-specific way; embeddings and other endpoints
        // record none.
        Long maxTokens = switch (endpoint) {
            case CHAT_COMPLETIONS_PATH -> ParameterHelper.maxTokensChatCompletion(payload);
            case RESPONSES_PATH -> ParameterHelper.maxTokensResponses(payload);
            default -> null;
        };

        if (maxTokens != null) {
            genAiSpan.withAttribute(GenAiTracingAttribute.MAX_TOKENS.getKey(), maxTokens);
        }
    }

    /**
     * True for blank data or the stream terminator; such events bypass token parsing.
     */
    private static boolean isNotJson(final ServerEvent event) {
        return org.apache.commons.lang3.StringUtils.isBlank(event.data()) || NON_JSON_EVENTS.contains(event.data());
    }

    /**
     * Request headers to keep even if not defined by default by provider mapper.
     */
    private static final Set<String> REQUEST_HEADERS_KEPT = Set.of("content-type", "accept");

    /**
     * Matching ignores case, so "Content-Type" is kept, as is any header that starts with
     * x-gravitee-.
     */
    private static boolean isKeptRequestHeader(final String name) {
        final var nameLowerCase = name.toLowerCase(Locale.ROOT);
        return REQUEST_HEADERS_KEPT.contains(nameLowerCase) || nameLowerCase.startsWith("x-gravitee-");
    }

}
