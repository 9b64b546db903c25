/*
 * Markwon plugin that registers, for commonmark Text nodes, a TextVisitor built with this plugin
 * and the value 0.
 */
package com.ralrolix.ui.span;

import androidx.annotation.NonNull;

import visitor.TextVisitor;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonVisitor;

import org.commonmark.node.Text;

/**
 * @des 自定义的Span插件实现
 */
public class CustomSpanPlugin extends AbstractMarkwonPlugin {

    public interface OnSpanClickListener {
    }


    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        builder.on(
                Text.class,
                new TextVisitor(this, 0)
        );
    }
}
