// Stand-in for the gateway host's API: one message of a message API, its content and metadata.
package io.gravitee.gateway.reactive.api.message;

import io.gravitee.gateway.api.buffer.Buffer;

import java.util.Map;

public record Message(String id, Buffer content, Map<String, Object> metadata) {}
