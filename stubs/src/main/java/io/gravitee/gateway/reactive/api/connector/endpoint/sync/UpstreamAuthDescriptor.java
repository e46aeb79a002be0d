// Stand-in for the gateway host's API: how an MCP endpoint authenticates upstream, as the host reads it.
package io.gravitee.gateway.reactive.api.connector.endpoint.sync;

import java.util.List;

public record UpstreamAuthDescriptor(
    String type,
    String token,
    String apiKey,
    String apiKeyHeader,
    String username,
    String password,
    String authorizeUrl,
    String tokenUrl,
    String clientId,
    String clientSecret,
    List<String> scopes,
    String audience
) {}
