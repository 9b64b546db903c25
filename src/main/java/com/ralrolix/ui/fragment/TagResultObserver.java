/*
 * Handles the tag editor's server results. Any response first closes the loading dialog; a failure
 * then shows the server message, a successful save closes the sheet, and a tag list rebuilds the
 * recommended tags.
 */
package com.ralrolix.ui.fragment;

import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.ralrolix.model.TagData;
import com.ralrolix.model.TagsData;
import com.ralrolix.net.ApiResponse;
import com.ralrolix.ui.widget.TagItemView;

import java.util.List;

/**
 * Results for TagEditorDialogFragment: 0 the user's tags, shown as recommended tags that add
 * themselves to the editor when tapped; 1 the save result, which closes the sheet on success.
 */
class TagResultObserver implements Observer<Object> {
    public final TagEditorDialogFragment fragment;
    public final int kind;

    public TagResultObserver(TagEditorDialogFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object value) {
        TagEditorDialogFragment fragment = this.fragment;
        if (fragment.loadingDialog != null) {
            fragment.loadingDialog.dismiss();
        }
        ApiResponse<?> response = (ApiResponse<?>) value;
        Context context = fragment.getContext();
        // A null response or a fragment without a context stops here, after loading has already
        // been closed.
        if (response == null || context == null) {
            return;
        }
        if (!response.isSuccess()) {
            Toast.makeText(context, response.getMsg(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Kind 1 needs no data; any other kind is read as a tag list.
        if (kind == 1) {
            fragment.dismiss();
            return;
        }
        TagsData tagsData = (TagsData) response.getData();
        List<String> tags = TagData.convert(tagsData == null ? null : tagsData.getTags());
        // Tags already in the editor start selected, so tapping them adds nothing again.
        List<String> selected = fragment.tagEditorView.getSelectedTags();
        // The container is cleared first, so a repeated result replaces the tags rather than
        // adding duplicates.
        fragment.tagContainer.removeAllViews();
        for (String tag : tags) {
            TagItemView itemView = new TagItemView(context);
            itemView.setTagText(tag);
            itemView.setSelected(selected.contains(tag));
            itemView.updateBackgroundAndTextState();
            itemView.setOnTagClickListener(new RecommendedTagClickListener(fragment, itemView, tag));
            fragment.tagContainer.addView(itemView, TagItemView.getTagLayoutParams(context));
        }
    }
}
