/*
 * Evaluates an EL expression for a connector field, such as a header value or credential, with a
 * secret field access control variable set on the shared template context while the evaluation
 * runs. LLMConnectorFactory calls it for extra headers and for API key or bearer credentials, and
 * it drops empty results.
 */
package com.mineza.endpoint.llm_proxy.connector;

import io.gravitee.el.TemplateContext;
import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;
import io.gravitee.secrets.api.el.FieldKind;
import io.gravitee.secrets.api.el.SecretFieldAccessControl;
import io.reactivex.rxjava3.core.Maybe;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.util.StringUtils;

/**
 * Evaluates EL in a connector field while declaring, through a secret field access control
 * variable, which field and kind of field is being evaluated.
 */
@NullMarked
public final class SecretFieldExpressions {

    private SecretFieldExpressions() {}

    /**
     * Evaluates {@code expression} declaring it a {@code kind} field named {@code fieldName}.
     * A blank expression or a blank result yields nothing.
     */
    public static Maybe<String> eval(HttpExecutionContext ctx, @Nullable String expression, FieldKind kind, String fieldName) {
        // A null, empty or whitespace-only expression returns empty before the template engine is
        // touched.
        if (!StringUtils.hasText(expression)) {
            return Maybe.empty();
        }

        TemplateEngine templateEngine = ctx.getTemplateEngine();
        TemplateContext templateContext = templateEngine.getTemplateContext();

        // Deferred, so the variable is set only on subscription, right before evaluating. It is
        // cleared in doFinally whether evaluation succeeds, fails or is disposed.
        return Maybe
            .defer(() -> {
                templateContext.setVariable(
                    "secret_field_access_control_var",
                    new SecretFieldAccessControl(true, kind, fieldName)
                );
                return templateEngine.eval(expression, String.class);
            })
            .doFinally(() -> templateContext.setVariable("secret_field_access_control_var", null))
            .filter(StringUtils::hasText);
    }
}
