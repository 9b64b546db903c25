package io.noties.prism4j;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom implementation of {@link Prism4j} with some fixes.
 *
 * {@link Prism4j}
 */
public class Prism4jFixScript extends Prism4j {


    public Prism4jFixScript(GrammarLocator grammarLocator) {
        super(grammarLocator);
    }

    /**
     * Tokenizes the provided code with the provided grammar. Empty code
     * yields a single text node instead of being tokenized.
     *
     * @param code    the code to tokenize
     * @param grammar the grammar to tokenize the code with
     * @return the list of nodes that can be traversed to build the highlighted code.
     */
    @Override
    public final List<Node> tokenize(String code, Prism4j.Grammar grammar) {
        // A null code throws NullPointerException here; only non-empty code is passed to the
        // grammar.
        if (code.length() > 0) {
            return super.tokenize(code, grammar);
        } else {
            final List<Node> list = new ArrayList<>(3);
            // Empty code still yields exactly one text node, so this branch never returns an empty
            // list.
            list.add(new TextImpl(code));
            return list;
        }
    }
}
