package com.mineza.endpoint.llm_proxy.mapper;

import com.mineza.endpoint.llm_proxy.mapper.ParameterHelper.Prompt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turn grouping for turn-grouped family emitters. System prompts are skipped;
 * every other prompt opens its own turn, except that function calls and
 * function responses are merged into a directly preceding turn of the same
 * kind, and function calls also merge into a turn opened by assistant text.
 */
public final class MessageTurns {

    private MessageTurns() {
        // static helper
    }

    /** One turn: a single role with its prompts (system excluded). */
    public record Turn(Prompt.Role role, List<Prompt> prompts) {
    }

    /** Group {@code prompts} into turns (see the class doc for the grouping rules). */
    public static List<Turn> group(Collection<Prompt> prompts) {
        List<Turn> turns = new ArrayList<>();
        List<Prompt> open = null;
        // This is the prompt class the open turn still accepts. When it is null, nothing merges
        // and the next prompt opens a new turn.
        Class<?> openMergeKind = null;
        for (Prompt p : prompts) {
            if (p.role() == Prompt.Role.SYSTEM) {
                // Skipping a system prompt leaves the open turn and its merge kind in place, so a
                // call after a system prompt can still merge.
                continue;
            }
            boolean mergeable = p instanceof Prompt.FunctionCall || p instanceof Prompt.FunctionResponse;
            // Merge only mergeable prompts, and only into an open turn that
            // accepts exactly their class.
            if (mergeable && p.getClass() == openMergeKind) {
                open.add(p);
                continue;
            }
            open = new ArrayList<>();
            open.add(p);
            // The turn takes its role from its first prompt. Merged prompts are added without
            // checking their role. Example: agent text, call, call, response, response, user text
            // gives three turns.
            turns.add(new Turn(p.role(), open));
            if (mergeable) {
                openMergeKind = p.getClass();
            } else if (p instanceof Prompt.Text
                && p.role() == Prompt.Role.AGENT) {
                // Assistant text may be followed by function calls of the same
                // assistant message; collect them into this turn.
                openMergeKind = Prompt.FunctionCall.class;
            } else {
                openMergeKind = null;
            }
        }
        return turns;
    }
}
