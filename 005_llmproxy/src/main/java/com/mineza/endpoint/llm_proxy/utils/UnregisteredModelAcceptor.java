package com.mineza.endpoint.llm_proxy.utils;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Turns a glob like {@code "gpt-4.*|claude-3-*"} into a {@link Predicate} that
 * accepts exactly the model names matching the glob, to decide whether a
 * request's model should be allowed through unchanged.
 *
 * <p>Glob grammar:
 * <ul>
 *   <li>{@code *} matches any run of characters</li>
 *   <li>{@code ?} matches a single character</li>
 *   <li>{@code |} separates alternatives</li>
 *   <li>parentheses group alternatives</li>
 *   <li>every other character is matched literally</li>
 * </ul>
 *
 * <p>Examples:
 * <pre>{@code
 *  UnregisteredModelAcceptor acceptor = new UnregisteredModelAcceptor("gpt-*|claude-*");
 * }</pre>
 */
public class UnregisteredModelAcceptor {

    private static final Logger log = NodeLoggerFactory.getLogger(UnregisteredModelAcceptor.class);

    public static final int UNREGISTERED_MODEL_PRIORITY = 10;

    /**
     * Compiled predicate built from the configured glob, or an always-false
     * predicate when the pattern is empty/invalid, meaning nothing is accepted.
     */
    private final Predicate<String> compiledModelPattern;

    /**
     * Compiles {@code glob} into a matcher. An invalid pattern is logged
     * and replaced with an always-false predicate, as is an empty one.
     *
     * @param glob the configured match patterns; may be null/empty
     */
    public UnregisteredModelAcceptor(final String glob) {
        // Rejecting every model is the default, used for a null or blank glob and for one that
        // fails to compile.
        Predicate<String> compiledModelPattern = guess -> false;
        if (StringUtils.hasText(glob)) {
            try {
                // The match predicate requires the whole model name to match, not just a substring
                // of it.
                compiledModelPattern = globToRegex(glob).asMatchPredicate();
            } catch (IllegalArgumentException e) {
                // PatternSyntaxException is an IllegalArgumentException, so unbalanced parentheses
                // such as "gpt-(4" end up here.
                log.error("Invalid model pattern ({}): the pattern is ignored", glob, e);
            }
        }
        this.compiledModelPattern = compiledModelPattern;
    }

    /**
     * Returns the request's model name iff it matches the compiled pattern, or empty otherwise.
     *
     * @param model extracted from the request, possibly null
     * @return the model name, or Optional.empty() if the pattern doesn't accept it
     */
    public Optional<String> resolve(String model) {
        // A null model is never accepted.
        return Optional.ofNullable(model).filter(compiledModelPattern);
    }

    private static Pattern globToRegex(String glob) {
        // state
        var literal = new StringBuilder();
        // Example: "gpt-*|claude-?" becomes ^\Qgpt-\E.*|\Qclaude-\E.$. The anchors bind only the
        // outer alternatives, but the whole-string match covers the rest.
        var sb = new StringBuilder("^");

        // turn every character into an appending to the sb
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            switch (c) {
                case '*' -> sb.append(flushLiteral(literal)).append(".*");
                case '?' -> sb.append(flushLiteral(literal)).append('.');
                case '|' -> sb.append(flushLiteral(literal)).append('|');
                case '(' -> sb.append(flushLiteral(literal)).append('(');
                case ')' -> sb.append(flushLiteral(literal)).append(')');
                // Ordinary characters are buffered so that each run is quoted once, and regex
                // metacharacters such as '.' stay literal.
                default -> literal.append(c);
            }
        }

        // flush remaining literal and return the regex
        sb.append(flushLiteral(literal)).append('$');
        return Pattern.compile(sb.toString());
    }

    private static @NonNull String flushLiteral(StringBuilder literal) {
        if (!literal.isEmpty()) {
            // Quoting stops characters like '.', '+' or '[' in model names from acting as regex
            // syntax.
            var flushed = literal.toString().transform(Pattern::quote);
            // The buffer is cleared so the next literal run starts empty.
            literal.setLength(0);
            return flushed;
        }
        return "";
    }
}
