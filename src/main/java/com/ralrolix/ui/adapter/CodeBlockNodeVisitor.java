package com.ralrolix.ui.adapter;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonVisitor;

import org.commonmark.node.FencedCodeBlock;

/**
 * Renders a fenced code block as its highlighted code alone, without the last newline: the code
 * block row (FenceCodeEntry) draws the frame, language and copy button around it.
 */
class CodeBlockNodeVisitor implements MarkwonVisitor.NodeVisitor<FencedCodeBlock> {
    @Override
    public void visit(@NonNull MarkwonVisitor visitor, @NonNull FencedCodeBlock block) {
        String code = block.getLiteral();
        if (code != null && code.endsWith("\n")) {
            code = code.substring(0, code.length() - 1);
        }
        visitor.builder().append(visitor.configuration().syntaxHighlight().highlight(block.getInfo(), code));
    }
}
