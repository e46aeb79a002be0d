package com.mineza.endpoint.llm_proxy;

import com.mineza.commons.llm_proxy.model.Model;
import com.mineza.commons.llm_proxy.model.ModelGovernance;
import com.mineza.endpoint.llm_proxy.utils.UnregisteredModelAcceptor;

import io.gravitee.gateway.reactive.api.connector.endpoint.sync.LLMProxyEndpointSyncConnector.SupportedModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.util.StringUtils;

/**
 * Indexes the models declared on the endpoint into the two views the connector needs: the catalog advertised on /models, and the resolution table
 * the connector consults to route an inbound model name.
 *
 * <p>
 * Registered model names carry priority 0, aliases {@link #ALIAS_PRIORITY}, and unregistered models accepted for pass-through
 * {@link #UNREGISTERED_MODEL_PRIORITY}.
 */
class ModelCatalog {

    /**
     * Aliases rank between registered names (priority 0) and unregistered pass-through models
     * (priority 10).
     */
    static final int ALIAS_PRIORITY = 7;
    private static final int UNREGISTERED_MODEL_PRIORITY = 10;

    private final List<Model> models;
    private final ModelGovernance governance;
    private final UnregisteredModelAcceptor unregisteredModelAcceptor;

    ModelCatalog(List<Model> models, ModelGovernance governance, UnregisteredModelAcceptor unregisteredModelAcceptor) {
        this.models = models;
        this.governance = governance;
        this.unregisteredModelAcceptor = unregisteredModelAcceptor;
    }

    /**
     * The names the endpoint advertises on /models: registered models under the routing policy's qualifier rule, then every alias under it.
     */
    Collection<String> models(String providerName, String qualifierSeparator) {
        // Blank names are dropped. Duplicates, such as an alias equal to another model's name, are
        // advertised once, keeping first-seen order.
        return models
            .stream()
            .flatMap(model -> catalogNames(model, providerName, qualifierSeparator))
            .filter(StringUtils::hasText)
            .distinct()
            .toList();
    }

    private Stream<String> catalogNames(Model model, String providerName, String qualifierSeparator) {
        var names = Stream.<String>builder();
        if (!governance.isAliasOnly()) {
            // E.g. provider "p", separator "/" and model "m" advertise "p/m", or "m" under
            // bare-model policy.
            names.add(governance.policy().isBareModel() ? model.getName() : providerName + qualifierSeparator + model.getName());
        }
        for (var alias : model.getAliases()) {
            names.add(governance.policy().isBareAlias() ? alias : providerName + qualifierSeparator + alias);
        }
        return names.build();
    }

    /**
     * The models a name can route to, sorted.
     * <p>
     * <ul>
     * <li>a blank name routes to nothing;</li>
     * <li>a registered model contributes its canonical name: <ul>
     * <li>unless the governance is alias-only;</li>
     * <li>qualified by the provider prefix always;</li>
     * <li>bare when the policy declares models addressable by their bare name.</li>
     * </ul>
     * </li>
     * <li>an alias does the same, at {@link #ALIAS_PRIORITY};</li>
     * <li>a model not declared on the endpoint is routed by its resolved name, at {@link #UNREGISTERED_MODEL_PRIORITY}, when the acceptor claims it.</li>
     * </ul>
     */
    Function<String, SortedSet<SupportedModel>> lookup(String providerName, String qualifierSeparator) {
        // A name claimed by several declared models maps to all of them in one sorted set, so
        // callers can pick by priority.
        final Map<String, TreeSet<SupportedModel>> supportedModels =
            models
                .stream()
                .flatMap(m -> identifiers(m, providerName, qualifierSeparator).entrySet().stream())
                .collect(
                    Collectors.groupingBy(
                        Map.Entry::getKey,
                        Collectors.mapping(Map.Entry::getValue, Collectors.toCollection(TreeSet::new))
                    )
                );

        return modelName -> {
            if (!StringUtils.hasText(modelName)) {
                return new TreeSet<>();
            }
            // Declared names always take precedence. The acceptor is consulted only when no
            // declared model claims the name.
            var registeredModel = supportedModels.getOrDefault(modelName, new TreeSet<>());
            if (!registeredModel.isEmpty()) {
                return registeredModel;
            }
            return resolveUnregisteredModel(modelName, providerName, qualifierSeparator)
                .map(resolved -> new TreeSet<>(Set.of(new SupportedModel(resolved, UNREGISTERED_MODEL_PRIORITY))))
                .orElseGet(TreeSet::new);
        };
    }

    /**
     * The resolution table of one declared model: every name it may be called by, with the priority used for ordering.
     * When the governance is alias-only, models are not routable by their upstream name.
     */
    private Map<String, SupportedModel> identifiers(Model model, String providerName, String qualifierSeparator) {
        final var result = new HashMap<String, SupportedModel>();
        final var bareModelName = model.getName();
        if (!governance.isAliasOnly()) {
            final var targetModel = new SupportedModel(bareModelName, 0);
            // The qualified form is always routable unless the governance is alias-only. The bare
            // form is added only under bare-model policy.
            result.put(providerName + qualifierSeparator + bareModelName, targetModel);
            if (governance.policy().isBareModel()) {
                result.put(bareModelName, targetModel);
            }
        }
        for (var alias : model.getAliases()) {
            final var targetModel = new SupportedModel(bareModelName, ALIAS_PRIORITY);
            // putIfAbsent keeps this model's own priority-0 entry when an alias equals its name,
            // so the alias cannot downgrade it.
            result.putIfAbsent(providerName + qualifierSeparator + alias, targetModel);
            if (governance.policy().isBareAlias()) {
                result.putIfAbsent(alias, targetModel);
            }
        }
        return result;
    }

    /**
     * The name an unregistered model routes as, when the acceptor claims it. Without bare-model routing the name must carry the provider prefix,
     * which is stripped; with bare-model routing the name is handed to the acceptor as sent.
     */
    private Optional<String> resolveUnregisteredModel(String model, String providerName, String qualifierSeparator) {
        if (governance.policy().isBareModel()) {
            return unregisteredModelAcceptor.resolve(model);
        }
        final var qualified = providerName + qualifierSeparator;
        // Without bare-model routing, an unqualified unknown name is rejected. E.g. "p/x" resolves
        // "x" and "x" alone resolves nothing.
        if (!model.startsWith(qualified)) {
            return Optional.empty();
        }
        final var bareModel = model.substring(qualified.length());
        return unregisteredModelAcceptor.resolve(bareModel);
    }
}
