/*
 * An AppCompatEditText with nothing added; its three constructors only pass their arguments up, so
 * it can be built in code or inflated from XML with or without a default style attribute.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text field of ChatInputMixView (id chatInputEditText).
 */
public class ChatInputEditText extends AppCompatEditText {
    public ChatInputEditText(Context context) {
        super(context);
    }

    public ChatInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
