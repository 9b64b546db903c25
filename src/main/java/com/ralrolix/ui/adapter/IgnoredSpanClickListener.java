/*
 * Listens for reference span clicks with an empty onSpanClick, so clicks on those spans have no
 * effect wherever this listener is installed.
 */
package com.ralrolix.ui.adapter;

import android.view.View;

import androidx.annotation.NonNull;

import com.ralrolix.ui.span.ReferenceSpanGroup;
import com.ralrolix.ui.span.ReferenceSpanPlugin;

class IgnoredSpanClickListener implements ReferenceSpanPlugin.OnSpanClickListener {
	@Override
	public final void onSpanClick(@NonNull View textView, @NonNull ReferenceSpanGroup referenceSpanGroup) {
		// 不处理点击
	}
}
