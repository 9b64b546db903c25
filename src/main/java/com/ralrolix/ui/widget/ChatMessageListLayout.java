/*
 * Frame container whose content comes entirely from the message_list_layout resource, inflated
 * into itself on construction; the two shorter constructors chain into the three-argument one, so
 * each creation path inflates once.
 */
package com.ralrolix.ui.widget;

import com.ralrolix.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ChatMessageListLayout extends FrameLayout {
    public ChatMessageListLayout(@NonNull Context context) {
        this(context, null);
    }

    public ChatMessageListLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatMessageListLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With a non-null root, this inflate overload attaches the inflated views to this layout
        // as children.
        LayoutInflater.from(context).inflate(R.layout.message_list_layout, this);
    }
}
