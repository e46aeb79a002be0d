package com.mineza.endpoint.llm_proxy;

import static org.assertj.core.api.Assertions.assertThat;

import io.gravitee.gateway.reactive.api.connector.endpoint.sync.LLMProxyEndpointSyncConnector.SupportedModel;
import io.gravitee.gateway.reactive.api.context.DeploymentContext;
import io.vertx.core.Vertx;

import java.util.function.Function;
import java.util.SortedSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The names under which the LLM proxy serves its models, by governance rule.
 */
class ModelRoutingTest {

    private static final Vertx VERTX = Vertx.vertx();

    @AfterAll
    static void close() {
        VERTX.close();
    }

    private static LLMProxyEndpointConnector connector(String governance) {
        String configuration = """
            {"target": "http://127.0.0.1:1", "provider": "OPENAI",
             "models": [{"name": "gpt-4o", "aliases": ["smart"]}, {"name": "gpt-4o-mini", "aliases": ["fast", "smart"]}],
             "modelGovernance": %s}
            """.formatted(governance);
        return new LLMProxyEndpointConnectorFactory().createConnector(new DeploymentContext().component(Vertx.class, VERTX), configuration, null);
    }

    private static String route(Function<String, SortedSet<SupportedModel>> lookup, String requested) {
        SortedSet<SupportedModel> found = lookup.apply(requested);
        return found.isEmpty() ? null : found.first().name();
    }

    @Test
    void withoutPrefixPolicyNamesAndAliasesWorkWithAndWithoutPrefixAndDirectNamesWin() {
        var lookup = connector("{}").supportedModelsLookupFunction("openai", "/");

        assertThat(route(lookup, "gpt-4o")).isEqualTo("gpt-4o");
        assertThat(route(lookup, "openai/fast")).isEqualTo("gpt-4o-mini");
        assertThat(route(lookup, "fast")).isEqualTo("gpt-4o-mini");
        assertThat(lookup.apply("smart")).extracting(SupportedModel::name).containsExactly("gpt-4o", "gpt-4o-mini");
        assertThat(route(lookup, "gpt-5")).isNull();
    }

    @Test
    void prefixPoliciesRequireThePrefixOnAliasesOrOnModelNames() {
        var prefixedAlias = connector("{\"prefixPolicy\": {\"policy\": \"PREFIXED_ALIAS\"}}").supportedModelsLookupFunction("openai", "/");
        assertThat(route(prefixedAlias, "gpt-4o")).isEqualTo("gpt-4o");
        assertThat(route(prefixedAlias, "fast")).isNull();
        assertThat(route(prefixedAlias, "openai/fast")).isEqualTo("gpt-4o-mini");

        var prefixedModel = connector("{\"prefixPolicy\": {\"policy\": \"PREFIXED_MODEL\"}}").supportedModelsLookupFunction("openai", "/");
        assertThat(route(prefixedModel, "gpt-4o")).isNull();
        assertThat(route(prefixedModel, "openai/gpt-4o")).isEqualTo("gpt-4o");
        assertThat(route(prefixedModel, "fast")).isEqualTo("gpt-4o-mini");
    }

    @Test
    void aliasOnlyHidesModelNamesFromListingAndRouting() {
        var connector = connector("{\"aliasOnly\": true}");

        assertThat(connector.models("openai", "/")).doesNotContain("gpt-4o", "openai/gpt-4o").contains("fast", "openai/smart");
        assertThat(route(connector.supportedModelsLookupFunction("openai", "/"), "gpt-4o")).isNull();
    }

    @Test
    void unregisteredModelsMatchingThePatternAreAcceptedAsThemselves() {
        var anyPrefix = connector("{\"modelPattern\": \"o?-*|gpt-5*\"}").supportedModelsLookupFunction("openai", "/");
        assertThat(route(anyPrefix, "o3-mini")).isEqualTo("o3-mini");
        assertThat(route(anyPrefix, "gpt-5.1")).isEqualTo("gpt-5.1");
        assertThat(route(anyPrefix, "claude-3")).isNull();

        var prefixed = connector("{\"modelPattern\": \"gpt-5*\", \"prefixPolicy\": {\"policy\": \"PREFIXED_MODEL\"}}")
            .supportedModelsLookupFunction("openai", "/");
        assertThat(route(prefixed, "gpt-5")).isNull();
        assertThat(route(prefixed, "openai/gpt-5")).isEqualTo("gpt-5");
    }
}
