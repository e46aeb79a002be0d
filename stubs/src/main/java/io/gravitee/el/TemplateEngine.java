// Stand-in for the gateway host's API: evaluates "{#...}" templates with Spring Expression Language.
// Inside a template, variables are reached by name ("{#request.headers['x']}") or as #name.
package io.gravitee.el;

import io.reactivex.rxjava3.core.Maybe;

import java.util.Map;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.TypedValue;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class TemplateEngine {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();
    private static final TemplateParserContext TEMPLATE = new TemplateParserContext("{#", "}");

    /**
     * Reads a map's entries as properties, so "request.headers" reaches nested maps.
     */
    private static final PropertyAccessor MAP_ENTRIES = new PropertyAccessor() {
        @Override
        public Class<?>[] getSpecificTargetClasses() {
            return new Class<?>[] {Map.class};
        }

        @Override
        public boolean canRead(EvaluationContext context, Object target, String name) {
            return target instanceof Map<?, ?> map && map.containsKey(name);
        }

        @Override
        public TypedValue read(EvaluationContext context, Object target, String name) {
            return new TypedValue(((Map<?, ?>) target).get(name));
        }

        @Override
        public boolean canWrite(EvaluationContext context, Object target, String name) {
            return false;
        }

        @Override
        public void write(EvaluationContext context, Object target, String name, Object newValue) {
            throw new UnsupportedOperationException();
        }
    };

    private final TemplateContext templateContext = new TemplateContext();

    public TemplateContext getTemplateContext() {
        return templateContext;
    }

    public <T> T evalNow(String template, Class<T> type) {
        if (template == null) {
            return null;
        }
        StandardEvaluationContext context = new StandardEvaluationContext(templateContext.variables());
        context.addPropertyAccessor(MAP_ENTRIES);
        templateContext.variables().forEach(context::setVariable);
        return PARSER.parseExpression(template, TEMPLATE).getValue(context, type);
    }

    public <T> T getValue(String template, Class<T> type) {
        return evalNow(template, type);
    }

    /**
     * Lazy: the template is evaluated on subscription; a null result completes empty.
     */
    public <T> Maybe<T> eval(String template, Class<T> type) {
        return Maybe.fromCallable(() -> evalNow(template, type));
    }
}
