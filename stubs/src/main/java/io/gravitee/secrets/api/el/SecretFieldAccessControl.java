// Stand-in for the gateway host's API: grants a template access to secrets for one field.
package io.gravitee.secrets.api.el;

public record SecretFieldAccessControl(boolean allowed, FieldKind allowedFieldKind, String allowedFieldName) {}
