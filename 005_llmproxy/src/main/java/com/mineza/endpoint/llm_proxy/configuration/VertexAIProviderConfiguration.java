/*
 * Provider settings for Vertex AI that add a project id, a location and a publisher to the
 * inherited ProviderConfiguration fields. The builder, the no-argument constructor and the
 * all-arguments constructor are all generated, and the builder covers the parent fields too.
 */
package com.mineza.endpoint.llm_proxy.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class VertexAIProviderConfiguration extends ProviderConfiguration {

    public static final String PUBLISHER_GOOGLE = "google";

    public static final String PUBLISHER_ANTHROPIC = "anthropic";

    private String projectId;

    @Builder.Default
    private String location = "global";

    /**
     * Defaults to the Google publisher; PUBLISHER_ANTHROPIC is the other value defined here.
     */
    @Builder.Default
    private String publisher = PUBLISHER_GOOGLE;
}
