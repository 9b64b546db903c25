package com.ralrolix.ui.fragment;

import android.view.View;

import java.util.List;

/**
 * Buttons of TagEditorDialogFragment: 0 cancel closes the sheet; 1 save first turns the text still
 * being typed into a tag, then sends the selected tags for the edited items.
 */
class TagEditorClickListener implements View.OnClickListener {
    public final TagEditorDialogFragment fragment;
    public final int kind;

    public TagEditorClickListener(TagEditorDialogFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        TagEditorDialogFragment fragment = this.fragment;
        if (kind == 0) {
            fragment.dismiss();
            return;
        }
        String inputText = fragment.tagEditorView.getTagInputText();
        if (inputText != null && !inputText.isEmpty()) {
            fragment.tagEditorView.addTag(inputText);
        }
        List<String> tags = fragment.tagEditorView.getSelectedTags();
        if (fragment.loadingDialog != null) {
            fragment.loadingDialog.show();
        }
        fragment.viewModel.updateTags(fragment.itemIds, tags.toArray(new String[0]));
    }
}
