package com.mineza.endpoint.llm_proxy.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A model the endpoint serves: its name, the aliases clients may use for it, its prices per
 * million tokens, and a parameters override (JSON, possibly an expression) merged into requests.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Model {

    private static final double TOKENS_PER_PRICE_UNIT = 1_000_000d;

    private String name;

    @Builder.Default
    private List<String> aliases = new ArrayList<>();

    private Double inputPrice;
    private Double outputPrice;
    private String parametersOverride;

    public static Model name(String name) {
        return Model.builder().name(name).build();
    }

    /**
     * The cost of the tokens under the model's prices; empty when the model has no price. A
     * missing price of one side counts as zero.
     */
    public static Stream<Cost> cost(Model model, long inputTokens, long outputTokens) {
        if (model.getInputPrice() == null && model.getOutputPrice() == null) {
            return Stream.empty();
        }
        return Stream.of(new Cost(price(model.getInputPrice(), inputTokens), price(model.getOutputPrice(), outputTokens)));
    }

    private static double price(Double pricePerMillion, long tokens) {
        return pricePerMillion == null ? 0d : pricePerMillion * tokens / TOKENS_PER_PRICE_UNIT;
    }

    public record Cost(double input, double output) {}
}
