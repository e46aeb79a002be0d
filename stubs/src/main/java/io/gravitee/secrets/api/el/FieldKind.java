// Stand-in for the gateway host's API: the kind of configuration field a secret is read for.
package io.gravitee.secrets.api.el;

public enum FieldKind {
    GENERIC,
    HEADER,
}
