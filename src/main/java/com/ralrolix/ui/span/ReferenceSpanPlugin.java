/*
 * Markwon plugin that registers, for commonmark Text nodes, a TextVisitor built with this plugin
 * and the value 1. Through the plugin's public fields that visitor can reach the click listener,
 * the counter and both lists. spanGroups and spanTypes both start empty.
 */
package com.ralrolix.ui.span;

import android.view.View;

import androidx.annotation.NonNull;

import visitor.TextVisitor;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonVisitor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.commonmark.node.Text;

/**
 * @des 引用Span插件实现
 */
public class ReferenceSpanPlugin extends AbstractMarkwonPlugin {
    public final OnSpanClickListener listener;
    /**
     * Starts at 0; its increments stay atomic even if several threads share the plugin.
     */
    public final AtomicInteger counter = new AtomicInteger(0); // 原子标识
    public final ArrayList<ReferenceSpanGroup> spanGroups;
    public final ArrayList<ReferenceSpanType> spanTypes = new ArrayList<>();

    /**
     * Gets the tapped view and the ReferenceSpanGroup held by the clicked ReferenceClickableSpan.
     */
    public interface OnSpanClickListener {
        void onSpanClick(View view, ReferenceSpanGroup group);
    }

    public ReferenceSpanPlugin(ReferenceSpanPlugin.OnSpanClickListener listener) {
        this.listener = listener;
        this.spanGroups = new ArrayList<>();
    }


    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        builder.on(
                Text.class,
                new TextVisitor(this, 1)
        );
    }

}
