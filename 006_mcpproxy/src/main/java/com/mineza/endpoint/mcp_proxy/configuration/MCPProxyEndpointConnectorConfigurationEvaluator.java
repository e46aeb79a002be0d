/*
 * Produces a per-call copy of an endpoint connector configuration in which string fields, and the
 * fields of an optional upstream authentication block, may be overridden by context attributes and
 * are then run through the context's template engine. The public eval and evalNow methods all
 * funnel into one private eval. It clones the stored configuration through Jackson and queues one
 * deferred Maybe per field that writes its result into the clone. It then runs those Maybes
 * strictly one after another, validates the clone with Bean Validation and, for execution
 * contexts, caches it as an internal attribute. The secret-aware helpers share one
 * template-context variable that they set on subscribe and clear on termination.
 */
package com.mineza.endpoint.mcp_proxy.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.common.http.HttpHeader;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.secrets.api.el.FieldKind;
import io.gravitee.secrets.api.el.SecretFieldAccessControl;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.slf4j.Logger;

/**
 * Holds one source configuration per instance that this class never modifies, because every
 * evaluated value is written to a fresh Jackson clone; one evaluator can therefore serve many
 * contexts.
 */
public class MCPProxyEndpointConnectorConfigurationEvaluator {

    /**
     * Key attached to the status 500 execution failure raised when evaluation or validation fails
     * on an HTTP plain execution context.
     */
    private static final String FAILURE_CONFIGURATION_INVALID = "FAILURE_CONFIGURATION_INVALID";
    private final Logger log = NodeLoggerFactory.getLogger(MCPProxyEndpointConnectorConfigurationEvaluator.class);

    /**
     * Used both to clone the configuration and to convert list elements in evalListProperty; eval
     * reconfigures it on every call to ignore unknown properties.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private final MCPProxyEndpointConnectorConfiguration configuration;

    /**
     * Built once in the static block and shared by all instances; Bean Validation validators are
     * thread-safe, so concurrent evaluations can use the same one.
     */
    private static final Validator validator;

    /**
     * Root of every attribute name looked up in a context, for example root.target; eval refuses
     * to run against an execution context when this is empty.
     */
    private final String attributePrefix = MCPProxyEndpointConnectorConfiguration.ATTRIBUTE_PREFIX;
    /**
     * Random per-instance id appended to the cache key, so two evaluators working on the same
     * context each keep their own cached result, even over equal configurations.
     */
    private final String internalId;

    static {
        // ParameterMessageInterpolator resolves message parameters without an expression-language
        // implementation, so constraint messages can be built with Hibernate Validator alone.
        var configuration = Validation.byProvider(HibernateValidator.class).configure();
        var factory = configuration.messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory();
        validator = factory.getValidator();
    }

    /**
     * The id is fixed at construction, so repeated eval calls on the same instance and the same
     * execution context find the same cache entry.
     */
    public MCPProxyEndpointConnectorConfigurationEvaluator(MCPProxyEndpointConnectorConfiguration configuration) {
        this.configuration = configuration;
        this.internalId = UUID.randomUUID().toString();
    }

    /**
     * Joins with a dot: prefix X and name clientSecret give X.clientSecret, and the nested prefix
     * X.upstreamAuth gives X.upstreamAuth.clientSecret.
     */
    private String buildAttributeName(String attributePrefix, String name) {
        return attributePrefix.concat(".").concat(name);
    }

    /**
     * Strips the root prefix and its dot whatever prefix was used to build the name, so
     * X.upstreamAuth.clientSecret with root X becomes upstreamAuth.clientSecret, keeping the
     * nesting in the secret field name.
     */
    private String buildFieldName(String attributeName) {
        return attributeName.substring(this.attributePrefix.length() + 1);
    }

    /**
     * Resolves one string field for an execution context. A String attribute under prefix.name
     * replaces the configured value. A null result yields an empty Maybe, so the caller's setter
     * never runs. Any other value is evaluated as a template. The returned Maybe is cold: nothing
     * is evaluated until eval subscribes to it.
     */
    private Maybe<String> evalStringProperty(
        String name,
        String value,
        String attributePrefix,
        BaseExecutionContext ctx,
        String secretKind
    ) {
        final String attributeName = buildAttributeName(attributePrefix, name);
        // The cast requires a present attribute to be a String; any other type throws
        // ClassCastException right away, while eval is still assembling its pipeline, not as an
        // error signal.
        var attribute = (String) ctx.getAttribute(attributeName);
        if (attribute != null) {
            value = attribute;
        }

        if (value == null) {
            return Maybe.empty();
        }

        SecretFieldAccessControl accessControl;
        // An empty secretKind gives a disabled control. Any other value must be a FieldKind
        // constant name, because valueOf throws IllegalArgumentException otherwise. The call sites
        // in eval pass only an empty string or GENERIC.
        if (secretKind.isEmpty()) {
            accessControl = new SecretFieldAccessControl(false, null, null);
        } else {
            // The field name is the attribute name minus the root prefix, for example
            // upstreamAuth.password for a field in the nested block.
            accessControl = new SecretFieldAccessControl(true, FieldKind.valueOf(secretKind), buildFieldName(attributeName));
        }
        // Copies the possibly reassigned parameter into an effectively final local so the
        // error-logging lambda can capture it.
        var finalValue = value;
        // The access control sits in the shared template context only from subscription until
        // success, empty completion or error, so it applies to this one expression. eval runs
        // these Maybes one at a time so that the controls of two fields never overlap.
        return ctx
            .getTemplateEngine()
            .eval(value, String.class)
            .doOnSubscribe(disposable ->
                ctx.getTemplateEngine().getTemplateContext().setVariable("secret_field_access_control_var", accessControl)
            )
            .doOnTerminate(() -> ctx.getTemplateEngine().getTemplateContext().setVariable("secret_field_access_control_var", null))
            .doOnError(throwable -> ctx.withLogger(log).error("Unable to evaluate property [{}] with expression [{}].", name, finalValue, throwable));
    }

    /**
     * Deployment-time counterpart: no attributes are consulted, so only the configured value is
     * evaluated. Errors are logged through the class logger under the stripped field name instead
     * of the plain name.
     */
    private Maybe<String> evalStringProperty(
        String name,
        String value,
        String attributePrefix,
        DeploymentContext ctx,
        String secretKind
    ) {
        if (value == null) {
            return Maybe.empty();
        }
        // This is the same field name the execution-context variant derives, for example
        // upstreamAuth.token, and it is used both for the access control and in the error log.
        final String property = buildFieldName(buildAttributeName(attributePrefix, name));
        SecretFieldAccessControl accessControl;
        if (secretKind.isEmpty()) {
            accessControl = new SecretFieldAccessControl(false, null, null);
        } else {
            accessControl = new SecretFieldAccessControl(true, FieldKind.valueOf(secretKind), property);
        }
        return ctx
            .getTemplateEngine()
            .eval(value, String.class)
            .doOnSubscribe(disposable ->
                ctx.getTemplateEngine().getTemplateContext().setVariable("secret_field_access_control_var", accessControl)
            )
            .doOnTerminate(() -> ctx.getTemplateEngine().getTemplateContext().setVariable("secret_field_access_control_var", null))
            .doOnError(throwable -> log.error("Unable to evaluate property [{}] with expression [{}].", property, value, throwable));
    }

    /**
     * Overrides an enum field from a String attribute holding the constant's exact name.
     * Enum.valueOf throws IllegalArgumentException for an unknown or differently cased name, and
     * no template evaluation takes place.
     */
    private <T extends Enum<T>> T evalEnumProperty(String name, T value, Class<T> enumClass, String attributePrefix, BaseExecutionContext ctx) {
        var attribute = (String) ctx.getAttribute(buildAttributeName(attributePrefix, name));
        if (attribute != null) {
            return Enum.valueOf(enumClass, attribute);
        }

        return value;
    }

    /**
     * This override and the Long, Double and Boolean ones below cast the attribute directly, so it
     * must already be that boxed type. An Integer stored where a Long is read throws
     * ClassCastException rather than being converted.
     */
    private Integer evalIntegerProperty(String name, Integer value, String attributePrefix, BaseExecutionContext ctx) {
        var attribute = (Integer) ctx.getAttribute(buildAttributeName(attributePrefix, name));
        if (attribute != null) {
            return attribute;
        }

        return value;
    }

    private Long evalLongProperty(String name, Long value, String attributePrefix, BaseExecutionContext ctx) {
        var attribute = (Long) ctx.getAttribute(buildAttributeName(attributePrefix, name));
        if (attribute != null) {
            return attribute;
        }

        return value;
    }

    private Double evalDoubleProperty(String name, Double value, String attributePrefix, BaseExecutionContext ctx) {
        var attribute = (Double) ctx.getAttribute(buildAttributeName(attributePrefix, name));
        if (attribute != null) {
            return attribute;
        }

        return value;
    }

    private Boolean evalBooleanProperty(String name, Boolean value, String attributePrefix, BaseExecutionContext ctx) {
        var attribute = (Boolean) ctx.getAttribute(buildAttributeName(attributePrefix, name));
        if (attribute != null) {
            return attribute;
        }

        return value;
    }

    /**
     * The unchecked cast checks only the raw Set type, so a stored List fails here and falls
     * through to the list branch.
     */
    @SuppressWarnings("unchecked")
    private <T> Set<T> evalSetProperty(String name, Set<T> value, String attributePrefix, BaseExecutionContext ctx) {
        try {
            var attribute = (Set<T>) ctx.getAttribute(buildAttributeName(attributePrefix, name));
            if (attribute == null) {
                return value;
            }
            return attribute;
        } catch (ClassCastException cce) {
            // The attribute may have been stored as a list instead of a set
            var attribute = ctx.<T>getAttributeAsList(buildAttributeName(attributePrefix, name));
            if (attribute != null) {
                // Set.copyOf drops duplicates, returns an unmodifiable set and throws
                // NullPointerException if the list holds a null element.
                return Set.copyOf(attribute);
            }
        }

        // Reached only when the attribute was not a Set and no list could be read under that name,
        // so the configured value is kept.
        return value;
    }

    private <T> List<T> evalListProperty(String name, List<T> value, String attributePrefix, BaseExecutionContext ctx) {
        final var attribute = ctx.<T>getAttributeAsList(buildAttributeName(attributePrefix, name));
        if (attribute != null) {
            // Converts each element through the mapper into that element's own runtime class,
            // keeping nulls and order. Adding or removing items in the returned ArrayList leaves
            // the attribute list unchanged.
            final List<T> copy = new ArrayList<>(attribute.size());
            for (T element : attribute) {
                copy.add(element == null ? null : objectMapper.convertValue(element, (Class<T>) element.getClass()));
            }
            return copy;
        }

        return value;
    }

    /**
     * Resolves a string list: a list attribute replaces the configured list, null yields an empty
     * Maybe, and each non-null element is evaluated as a template. Elements whose evaluation is
     * empty are dropped, so ["a", null, "b"] yields at most two values. An empty input still emits
     * an empty list, which the caller stores.
     */
    private Maybe<List<String>> evalListStringProperty(String name, List<String> value, String attributePrefix, BaseExecutionContext ctx) {
        final List<String> attribute = ctx.getAttributeAsList(buildAttributeName(attributePrefix, name));
        if (attribute != null) {
            value = attribute;
        }

        if (value == null) {
            return Maybe.empty();
        }

        // flatMapMaybe subscribes to all element evaluations together, so the result follows
        // completion order; it matches input order only when evaluations complete synchronously. A
        // single failing element fails the whole list.
        return Flowable
            .fromIterable(value)
            .filter(Objects::nonNull)
            .flatMapMaybe(element ->
                ctx
                    .getTemplateEngine()
                    .eval(element, String.class)
                    .doOnError(throwable ->
                        ctx.withLogger(log).error("Unable to evaluate property [{}] with expression [{}].", name, element, throwable)
                    )
            )
            .toList()
            .toMaybe();
    }

    /**
     * Deployment variant of the list resolution: there is no attribute override, and errors are
     * logged through the class logger.
     */
    private Maybe<List<String>> evalListStringProperty(String name, List<String> value, String attributePrefix, DeploymentContext ctx) {
        if (value == null) {
            return Maybe.empty();
        }

        return Flowable
            .fromIterable(value)
            .filter(Objects::nonNull)
            .flatMapMaybe(element ->
                ctx
                    .getTemplateEngine()
                    .eval(element, String.class)
                    .doOnError(throwable ->
                        log.error("Unable to evaluate property [{}] with expression [{}].", name, element, throwable)
                    )
            )
            .toList()
            .toMaybe();
    }

    /**
     * A list attribute replaces the configured set, wrapped in a LinkedHashSet that keeps the
     * list's order and drops duplicates before evaluation.
     */
    private Maybe<Set<String>> evalSetStringProperty(String name, Set<String> value, String attributePrefix, BaseExecutionContext ctx) {
        final List<String> attribute = ctx.getAttributeAsList(buildAttributeName(attributePrefix, name));
        if (attribute != null) {
            value = new LinkedHashSet<>(attribute);
        }

        if (value == null) {
            return Maybe.empty();
        }

        // Results are collected into a LinkedHashSet, so two different expressions that evaluate
        // to the same string leave only one element.
        return Flowable
            .fromIterable(value)
            .filter(Objects::nonNull)
            .flatMapMaybe(element ->
                ctx
                    .getTemplateEngine()
                    .eval(element, String.class)
                    .doOnError(throwable ->
                        ctx.withLogger(log).error("Unable to evaluate property [{}] with expression [{}].", name, element, throwable)
                    )
            )
            .toList()
            .<Set<String>>map(LinkedHashSet::new)
            .toMaybe();
    }

    /**
     * Deployment variant of the set resolution, without any attribute override.
     */
    private Maybe<Set<String>> evalSetStringProperty(String name, Set<String> value, String attributePrefix, DeploymentContext ctx) {
        if (value == null) {
            return Maybe.empty();
        }

        return Flowable
            .fromIterable(value)
            .filter(Objects::nonNull)
            .flatMapMaybe(element ->
                ctx
                    .getTemplateEngine()
                    .eval(element, String.class)
                    .doOnError(throwable ->
                        log.error("Unable to evaluate property [{}] with expression [{}].", name, element, throwable)
                    )
            )
            .toList()
            .<Set<String>>map(LinkedHashSet::new)
            .toMaybe();
    }

    /**
     * Evaluates each header value as a template under a HEADER access control named after that
     * header, then rebuilds the header with its unchanged name and the evaluated value. An
     * attribute list replaces the configured headers, and headers whose evaluation is empty are
     * left out.
     */
    private Maybe<List<HttpHeader>> evalListHeaderProperty(
        String name,
        List<HttpHeader> headers,
        String attributePrefix,
        BaseExecutionContext ctx
    ) {
        final String attributeName = buildAttributeName(attributePrefix, name);
        final List<HttpHeader> attribute = ctx.getAttribute(attributeName);
        if (attribute != null) {
            headers = attribute;
        }

        if (headers == null) {
            return Maybe.empty();
        }

        return Flowable
            .fromIterable(headers)
            .filter(Objects::nonNull)
            .flatMapMaybe(header -> {
                var accessControl = new SecretFieldAccessControl(true, FieldKind.HEADER, header.getName());
                return ctx
                    .getTemplateEngine()
                    .eval(header.getValue(), String.class)
                    .doOnSubscribe(disposable ->
                        ctx.getTemplateEngine().getTemplateContext().setVariable("secret_field_access_control_var", accessControl)
                    )
                    .doOnTerminate(() ->
                        ctx.getTemplateEngine().getTemplateContext().setVariable("secret_field_access_control_var", null)
                    )
                    .map(evaluatedValue -> new HttpHeader(header.getName(), evaluatedValue))
                    .doOnError(throwable ->
                        ctx
                            .withLogger(log)
                            .error("Unable to evaluate property [{}] with expression [{}].", name, header.getValue(), throwable)
                    );
            })
            .toList()
            .toMaybe();
    }

    /**
     * Deployment variant of header evaluation, without any attribute override.
     */
    private Maybe<List<HttpHeader>> evalListHeaderProperty(
        String name,
        List<HttpHeader> headers,
        String attributePrefix,
        DeploymentContext ctx
    ) {
        if (headers == null) {
            return Maybe.empty();
        }

        return Flowable
            .fromIterable(headers)
            .filter(Objects::nonNull)
            .flatMapMaybe(header -> {
                var accessControl = new SecretFieldAccessControl(true, FieldKind.HEADER, header.getName());
                return ctx
                    .getTemplateEngine()
                    .eval(header.getValue(), String.class)
                    .doOnSubscribe(disposable ->
                        ctx.getTemplateEngine().getTemplateContext().setVariable("secret_field_access_control_var", accessControl)
                    )
                    .doOnTerminate(() ->
                        ctx.getTemplateEngine().getTemplateContext().setVariable("secret_field_access_control_var", null)
                    )
                    .map(evaluatedValue -> new HttpHeader(header.getName(), evaluatedValue))
                    .doOnError(throwable ->
                        log.error("Unable to evaluate property [{}] with expression [{}].", name, header.getValue(), throwable)
                    );
            })
            .toList()
            .toMaybe();
    }

    /**
     * Evaluates each map value as a template under a GENERIC access control named after its key;
     * keys are kept verbatim. Entries whose evaluation is empty are omitted. Results land in a
     * fresh HashMap, so the iteration order of the source map is not preserved.
     */
    private Maybe<Map<String, String>> evalMapStringProperty(
        String name,
        Map<String, String> value,
        String attributePrefix,
        BaseExecutionContext ctx
    ) {
        final Map<String, String> attribute = ctx.getAttribute(buildAttributeName(attributePrefix, name));
        if (attribute != null) {
            value = attribute;
        }

        if (value == null) {
            return Maybe.empty();
        }

        return Flowable
            .fromIterable(value.entrySet())
            .filter(Objects::nonNull)
            .flatMapMaybe(entry -> {
                var accessControl = new SecretFieldAccessControl(true, FieldKind.GENERIC, entry.getKey());
                return ctx
                    .getTemplateEngine()
                    .eval(entry.getValue(), String.class)
                    .doOnSubscribe(disposable ->
                        ctx.getTemplateEngine().getTemplateContext().setVariable("secret_field_access_control_var", accessControl)
                    )
                    .doOnTerminate(() ->
                        ctx.getTemplateEngine().getTemplateContext().setVariable("secret_field_access_control_var", null)
                    )
                    .map(evaluatedValue -> Map.entry(entry.getKey(), evaluatedValue))
                    .doOnError(throwable ->
                        ctx
                            .withLogger(log)
                            .error("Unable to evaluate property [{}] with expression [{}].", name, entry.getValue(), throwable)
                    );
            })
            .<Map<String, String>>collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()))
            .toMaybe();
    }

    /**
     * Deployment variant of map evaluation, without any attribute override.
     */
    private Maybe<Map<String, String>> evalMapStringProperty(
        String name,
        Map<String, String> value,
        String attributePrefix,
        DeploymentContext ctx
    ) {
        if (value == null) {
            return Maybe.empty();
        }

        return Flowable
            .fromIterable(value.entrySet())
            .filter(Objects::nonNull)
            .flatMapMaybe(entry -> {
                var accessControl = new SecretFieldAccessControl(true, FieldKind.GENERIC, entry.getKey());
                return ctx
                    .getTemplateEngine()
                    .eval(entry.getValue(), String.class)
                    .doOnSubscribe(disposable ->
                        ctx.getTemplateEngine().getTemplateContext().setVariable("secret_field_access_control_var", accessControl)
                    )
                    .doOnTerminate(() ->
                        ctx.getTemplateEngine().getTemplateContext().setVariable("secret_field_access_control_var", null)
                    )
                    .map(evaluatedValue -> Map.entry(entry.getKey(), evaluatedValue))
                    .doOnError(throwable ->
                        log.error("Unable to evaluate property [{}] with expression [{}].", name, entry.getValue(), throwable)
                    );
            })
            .<Map<String, String>>collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()))
            .toMaybe();
    }

    /**
     * Validates the whole object and, on any failure, logs and throws one IllegalStateException
     * listing every violation. One violation on path target with message m gives "1 constraint
     * violations found : [attribute[target] reason[m]]". It runs inside Completable.fromRunnable,
     * so the exception becomes an error signal of eval's pipeline.
     */
    private <T> void validateConfiguration(T configuration) {
        var constraintViolations = validator.validate(configuration);
        if (!constraintViolations.isEmpty()) {
            var exceptionMessage = new StringBuilder(constraintViolations.size() + " constraint violations found : ");
            constraintViolations.forEach(violation ->
                exceptionMessage
                    .append("[attribute[")
                    .append(violation.getPropertyPath())
                    .append("] reason[")
                    .append(violation.getMessage())
                    .append("]]")
            );
            log.error(exceptionMessage.toString());
            throw new IllegalStateException(exceptionMessage.toString());
        }
    }

    /**
     * Blocks the calling thread until evaluation finishes. blockingGet rethrows runtime errors
     * unchanged and wraps checked ones, such as a Jackson clone failure, in a RuntimeException.
     */
    public MCPProxyEndpointConnectorConfiguration evalNow(BaseExecutionContext ctx) {
        return eval(ctx).blockingGet();
    }
    /**
     * Same blocking behaviour for a deployment context; nothing is cached on this path, so every
     * call clones and evaluates again.
     */
    public MCPProxyEndpointConnectorConfiguration evalNow(DeploymentContext ctx) {
        return eval(ctx).blockingGet();
    }

    /**
     * Exactly one of the two contexts passed to the private eval is non-null, and that one decides
     * which helper overload handles each field.
     */
    public Single<MCPProxyEndpointConnectorConfiguration> eval(BaseExecutionContext ctx) {
        return eval(ctx, null);
    }
    public Single<MCPProxyEndpointConnectorConfiguration> eval(DeploymentContext ctx) {
        return eval(null, ctx);
    }

    /**
     * Returns a cached result for execution contexts, or else clones the source and queues a
     * deferred evaluation per field. It runs those evaluations in order, then validates and caches
     * the clone. The cache check and clone happen at call time; template work starts only when the
     * returned Single is subscribed.
     */
    private Single<MCPProxyEndpointConnectorConfiguration> eval(BaseExecutionContext baseExecutionContext, DeploymentContext deploymentContext) {
        // Return cache if exists
        if (baseExecutionContext != null) {
            // Checked before the cache lookup, so an empty prefix makes every execution-context
            // evaluation return an error Single instead of looking up attributes named like
            // .target.
            if (attributePrefix.isEmpty()) {
                return Single.error(new IllegalArgumentException("@ConfigurationEvaluator(attributePrefix=\"...\") is required when using BaseExecutionContext."));
            }
            // A cache hit skips cloning, evaluation and validation entirely, so attributes changed
            // after the first evaluation in the same context are not picked up.
            var evaluatedConf = (MCPProxyEndpointConnectorConfiguration) baseExecutionContext.getInternalAttribute(
                "mCPProxyEndpointConnectorConfiguration-" + this.internalId
            );
            if (evaluatedConf != null) {
                return Single.just(evaluatedConf);
            }
        }
        // Or clone default values
        MCPProxyEndpointConnectorConfiguration evaluatedConfiguration;
        try {
            // Ignoring unknown properties lets the JSON round trip succeed when serialization
            // writes properties that the configuration class cannot read back.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Serializing and deserializing gives an independent copy, so the setters queued below
            // change only this call's result and never the shared source configuration.
            evaluatedConfiguration = objectMapper.readValue(objectMapper.writeValueAsString(configuration), MCPProxyEndpointConnectorConfiguration.class);
        } catch (JsonProcessingException e) {
            (baseExecutionContext != null ? baseExecutionContext.withLogger(log) : log).error("Unable to clone configuration", e);
            // This error bypasses the status 500 interruption further down, because that handling
            // is attached only to the evaluation pipeline built afterwards.
            return Single.error(e);
        }


        // Starts at the root prefix. The nested block below switches it to root.upstreamAuth, so
        // those fields are looked up as root.upstreamAuth.name.
        var currentAttributePrefix = attributePrefix;
        // One queue per result type; each entry is a cold Maybe whose doOnSuccess writes into the
        // clone, so filling these lists evaluates nothing yet.
        List<Maybe<String>> toEval = new ArrayList<>();
        List<Maybe<List<String>>> toEvalList = new ArrayList<>();
        List<Maybe<Set<String>>> toEvalSet = new ArrayList<>();
        List<Maybe<List<HttpHeader>>> toEvalHeaderList = new ArrayList<>();
        List<Maybe<Map<String, String>>> toEvalMap = new ArrayList<>();

        // Inputs are read from the source configuration, not the clone, and only a non-empty
        // result is written back; an empty result leaves the value the clone copied. GENERIC turns
        // on access control with field name target.
        if (baseExecutionContext != null) {
            toEval.add(
                evalStringProperty(
                        "target",
                        this.configuration.getTarget(),
                        currentAttributePrefix,
                        baseExecutionContext,
                        "GENERIC"
                    )
                    .doOnSuccess(value -> evaluatedConfiguration.setTarget(value))
            );
        } else if (deploymentContext != null) {
            toEval.add(
                evalStringProperty(
                        "target",
                        this.configuration.getTarget(),
                        currentAttributePrefix,
                        deploymentContext,
                        "GENERIC"
                    )
                    .doOnSuccess(value -> evaluatedConfiguration.setTarget(value))
            );
        }
        // groupName and transport pass an empty secret kind, so their templates run with a
        // disabled access control.
        if (baseExecutionContext != null) {
            toEval.add(
                evalStringProperty(
                        "groupName",
                        this.configuration.getGroupName(),
                        currentAttributePrefix,
                        baseExecutionContext,
                        ""
                    )
                    .doOnSuccess(value -> evaluatedConfiguration.setGroupName(value))
            );
        } else if (deploymentContext != null) {
            toEval.add(
                evalStringProperty(
                        "groupName",
                        this.configuration.getGroupName(),
                        currentAttributePrefix,
                        deploymentContext,
                        ""
                    )
                    .doOnSuccess(value -> evaluatedConfiguration.setGroupName(value))
            );
        }
        if (baseExecutionContext != null) {
            toEval.add(
                evalStringProperty(
                        "transport",
                        this.configuration.getTransport(),
                        currentAttributePrefix,
                        baseExecutionContext,
                        ""
                    )
                    .doOnSuccess(value -> evaluatedConfiguration.setTransport(value))
            );
        } else if (deploymentContext != null) {
            toEval.add(
                evalStringProperty(
                        "transport",
                        this.configuration.getTransport(),
                        currentAttributePrefix,
                        deploymentContext,
                        ""
                    )
                    .doOnSuccess(value -> evaluatedConfiguration.setTransport(value))
            );
        }

        // Entered only when the clone has an upstream auth block. Its fields are read from the
        // source's block, written to the clone's block, and looked up under the nested prefix.
        if (evaluatedConfiguration.getUpstreamAuth() != null) {
            currentAttributePrefix = attributePrefix.concat(".upstreamAuth");
            if (baseExecutionContext != null) {
                toEval.add(
                    evalStringProperty(
                            "type",
                            this.configuration.getUpstreamAuth().getType(),
                            currentAttributePrefix,
                            baseExecutionContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setType(value))
                );
            } else if (deploymentContext != null) {
                toEval.add(
                    evalStringProperty(
                            "type",
                            this.configuration.getUpstreamAuth().getType(),
                            currentAttributePrefix,
                            deploymentContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setType(value))
                );
            }
            if (baseExecutionContext != null) {
                toEval.add(
                    evalStringProperty(
                            "authorizeUrl",
                            this.configuration.getUpstreamAuth().getAuthorizeUrl(),
                            currentAttributePrefix,
                            baseExecutionContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setAuthorizeUrl(value))
                );
            } else if (deploymentContext != null) {
                toEval.add(
                    evalStringProperty(
                            "authorizeUrl",
                            this.configuration.getUpstreamAuth().getAuthorizeUrl(),
                            currentAttributePrefix,
                            deploymentContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setAuthorizeUrl(value))
                );
            }
            if (baseExecutionContext != null) {
                toEval.add(
                    evalStringProperty(
                            "tokenUrl",
                            this.configuration.getUpstreamAuth().getTokenUrl(),
                            currentAttributePrefix,
                            baseExecutionContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setTokenUrl(value))
                );
            } else if (deploymentContext != null) {
                toEval.add(
                    evalStringProperty(
                            "tokenUrl",
                            this.configuration.getUpstreamAuth().getTokenUrl(),
                            currentAttributePrefix,
                            deploymentContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setTokenUrl(value))
                );
            }
            if (baseExecutionContext != null) {
                toEval.add(
                    evalStringProperty(
                            "clientId",
                            this.configuration.getUpstreamAuth().getClientId(),
                            currentAttributePrefix,
                            baseExecutionContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setClientId(value))
                );
            } else if (deploymentContext != null) {
                toEval.add(
                    evalStringProperty(
                            "clientId",
                            this.configuration.getUpstreamAuth().getClientId(),
                            currentAttributePrefix,
                            deploymentContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setClientId(value))
                );
            }
            // clientSecret, token, apiKey and password pass GENERIC, which gives access-control
            // names such as upstreamAuth.clientSecret; the other fields in this block pass an
            // empty kind.
            if (baseExecutionContext != null) {
                toEval.add(
                    evalStringProperty(
                            "clientSecret",
                            this.configuration.getUpstreamAuth().getClientSecret(),
                            currentAttributePrefix,
                            baseExecutionContext,
                            "GENERIC"
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setClientSecret(value))
                );
            } else if (deploymentContext != null) {
                toEval.add(
                    evalStringProperty(
                            "clientSecret",
                            this.configuration.getUpstreamAuth().getClientSecret(),
                            currentAttributePrefix,
                            deploymentContext,
                            "GENERIC"
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setClientSecret(value))
                );
            }
            // scopes goes into the list queue, which starts only after every string field in
            // toEval has finished.
            if (baseExecutionContext != null) {
                toEvalList.add(
                    evalListStringProperty(
                            "scopes",
                            this.configuration.getUpstreamAuth().getScopes(),
                            currentAttributePrefix,
                            baseExecutionContext
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setScopes(value))
                );
            } else if (deploymentContext != null) {
                toEvalList.add(
                    evalListStringProperty(
                            "scopes",
                            this.configuration.getUpstreamAuth().getScopes(),
                            currentAttributePrefix,
                            deploymentContext
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setScopes(value))
                );
            }
            if (baseExecutionContext != null) {
                toEval.add(
                    evalStringProperty(
                            "audience",
                            this.configuration.getUpstreamAuth().getAudience(),
                            currentAttributePrefix,
                            baseExecutionContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setAudience(value))
                );
            } else if (deploymentContext != null) {
                toEval.add(
                    evalStringProperty(
                            "audience",
                            this.configuration.getUpstreamAuth().getAudience(),
                            currentAttributePrefix,
                            deploymentContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setAudience(value))
                );
            }
            if (baseExecutionContext != null) {
                toEval.add(
                    evalStringProperty(
                            "token",
                            this.configuration.getUpstreamAuth().getToken(),
                            currentAttributePrefix,
                            baseExecutionContext,
                            "GENERIC"
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setToken(value))
                );
            } else if (deploymentContext != null) {
                toEval.add(
                    evalStringProperty(
                            "token",
                            this.configuration.getUpstreamAuth().getToken(),
                            currentAttributePrefix,
                            deploymentContext,
                            "GENERIC"
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setToken(value))
                );
            }
            if (baseExecutionContext != null) {
                toEval.add(
                    evalStringProperty(
                            "apiKey",
                            this.configuration.getUpstreamAuth().getApiKey(),
                            currentAttributePrefix,
                            baseExecutionContext,
                            "GENERIC"
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setApiKey(value))
                );
            } else if (deploymentContext != null) {
                toEval.add(
                    evalStringProperty(
                            "apiKey",
                            this.configuration.getUpstreamAuth().getApiKey(),
                            currentAttributePrefix,
                            deploymentContext,
                            "GENERIC"
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setApiKey(value))
                );
            }
            // apiKeyHeader is evaluated like any other plain string field, with a disabled access
            // control.
            if (baseExecutionContext != null) {
                toEval.add(
                    evalStringProperty(
                            "apiKeyHeader",
                            this.configuration.getUpstreamAuth().getApiKeyHeader(),
                            currentAttributePrefix,
                            baseExecutionContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setApiKeyHeader(value))
                );
            } else if (deploymentContext != null) {
                toEval.add(
                    evalStringProperty(
                            "apiKeyHeader",
                            this.configuration.getUpstreamAuth().getApiKeyHeader(),
                            currentAttributePrefix,
                            deploymentContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setApiKeyHeader(value))
                );
            }
            if (baseExecutionContext != null) {
                toEval.add(
                    evalStringProperty(
                            "username",
                            this.configuration.getUpstreamAuth().getUsername(),
                            currentAttributePrefix,
                            baseExecutionContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setUsername(value))
                );
            } else if (deploymentContext != null) {
                toEval.add(
                    evalStringProperty(
                            "username",
                            this.configuration.getUpstreamAuth().getUsername(),
                            currentAttributePrefix,
                            deploymentContext,
                            ""
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setUsername(value))
                );
            }
            if (baseExecutionContext != null) {
                toEval.add(
                    evalStringProperty(
                            "password",
                            this.configuration.getUpstreamAuth().getPassword(),
                            currentAttributePrefix,
                            baseExecutionContext,
                            "GENERIC"
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setPassword(value))
                );
            } else if (deploymentContext != null) {
                toEval.add(
                    evalStringProperty(
                            "password",
                            this.configuration.getUpstreamAuth().getPassword(),
                            currentAttributePrefix,
                            deploymentContext,
                            "GENERIC"
                        )
                        .doOnSuccess(value -> evaluatedConfiguration.getUpstreamAuth().setPassword(value))
                );
            }
        }


        if (evaluatedConfiguration.getSpecification() != null) {
            currentAttributePrefix = attributePrefix.concat(".specification");
            
            if (evaluatedConfiguration.getSpecification().getTools() != null) {
                currentAttributePrefix = attributePrefix.concat(".specification.tools");
            }
            if (evaluatedConfiguration.getSpecification().getResources() != null) {
                currentAttributePrefix = attributePrefix.concat(".specification.resources");
            }
            if (evaluatedConfiguration.getSpecification().getPrompts() != null) {
                currentAttributePrefix = attributePrefix.concat(".specification.prompts");
            }
        }

        // concatMapMaybe subscribes to one queued Maybe at a time, so the template-context
        // variable set for one field is cleared before the next field starts; empty Maybes add
        // nothing.
        Completable toEvalCompletable = Flowable.fromIterable(toEval).concatMapMaybe(x -> x).ignoreElements();
        Completable toEvalListCompletable = Flowable.fromIterable(toEvalList).concatMapMaybe(x -> x).ignoreElements();
        Completable toEvalSetCompletable = Flowable.fromIterable(toEvalSet).concatMapMaybe(x -> x).ignoreElements();
        Completable toEvalHeaderListCompletable = Flowable.fromIterable(toEvalHeaderList).concatMapMaybe(x -> x).ignoreElements();
        Completable toEvalMapCompletable = Flowable.fromIterable(toEvalMap).concatMapMaybe(x -> x).ignoreElements();
        // The five queues run in this fixed order, and validation then sees the fully populated
        // clone. An error in any queue stops the remaining queues and skips validation and
        // caching.
        return Completable
            .concatArray(toEvalCompletable, toEvalListCompletable, toEvalSetCompletable, toEvalHeaderListCompletable, toEvalMapCompletable)
            .andThen(Completable.fromRunnable(() -> validateConfiguration(evaluatedConfiguration)))
            .andThen(Completable.fromRunnable(() -> {
                // Save in cache
                if (baseExecutionContext != null) {
                    // The clone is stored only after validation succeeds, so a failing
                    // configuration is evaluated again on the next call instead of being served
                    // from the cache.
                    baseExecutionContext.setInternalAttribute(
                        "mCPProxyEndpointConnectorConfiguration-" + this.internalId,
                        evaluatedConfiguration
                    );
                }
            }))
            .onErrorResumeNext(throwable -> {
                // On an HTTP plain execution context, any failure, including a bad expression or a
                // validation error, becomes an interruption with status 500, message Invalid
                // configuration and the failure key, with the throwable as cause.
                if (
                    baseExecutionContext != null &&
                    baseExecutionContext instanceof HttpPlainExecutionContext httpPlainExecutionContext
                ) {
                    return httpPlainExecutionContext.interruptWith(
                        new ExecutionFailure(500)
                            .message("Invalid configuration")
                            .key(FAILURE_CONFIGURATION_INVALID)
                            .cause(throwable)
                    );
                }
                // Deployment evaluations and other execution-context types receive the original
                // error unchanged.
                return Completable.error(throwable);
            })
            .toSingle(() -> evaluatedConfiguration);
    }
}
