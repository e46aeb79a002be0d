// Stand-in for the gateway host's API: the node's configuration. Nothing in this project reads it;
// it is only handed on to the HTTP client factory.
package io.gravitee.node.api.configuration;

public interface Configuration {}
