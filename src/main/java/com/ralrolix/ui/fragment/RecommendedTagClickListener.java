package com.ralrolix.ui.fragment;

import android.view.View;

import com.ralrolix.log.Event;
import com.ralrolix.ui.widget.TagItemView;

/**
 * Click handler for a recommended tag view.
 */
class RecommendedTagClickListener implements View.OnClickListener {
    public final TagEditorDialogFragment fragment;
    public final TagItemView itemView;
    public final String tagText;

    public RecommendedTagClickListener(TagEditorDialogFragment fragment, TagItemView view, String str) {
        this.fragment = fragment;
        this.itemView = view;
        this.tagText = str;
    }

    @Override
    public final void onClick(View v) {
        TagItemView itemView = this.itemView;
        // An already selected view adds nothing, so the same tag is never added twice from the
        // same view.
        if (itemView.isSelected()) return;
        Event.sendEvent("selectTagToAdd");
        // Added to the editor before the view is marked selected.
        fragment.tagEditorView.addTag(tagText);
        itemView.setSelected(true);
        itemView.updateBackgroundAndTextState();
    }
}
