package io.noties.prism4j;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom implementation of {@link Prism4j} with some fixes.
 *
 * {@link Prism4j}
 */
public class Prism4jFixScript extends Prism4j {


    protected Prism4jFixScript() {
        super(null);
    }

    /**
     * Tokenizes the provided code with the provided grammar. Empty code
     * yields a single text node instead of being tokenized.
     *
     * @param grammar the grammar to tokenize the code with
     * @param code    the code to tokenize
     * @return the list of nodes that can be traversed to build the highlighted code.
     */
    @Override
    public final List j(Prism4j.Grammar grammar, String code) {
        // A null code throws NullPointerException here; only non-empty code is passed to the
        // grammar.
        if (code.length() > 0) {
            return super.j(grammar, code);
        } else {
            final List list = new ArrayList<>(3);
            // Empty code still yields exactly one text node, so this branch never returns an empty
            // list.
            list.add(new TextImpl(code));
            return list;
        }
    }
}
