/*
 * Bottom-sheet dialog for editing the tags of one or more knowledge items, which arrive as the
 * "knowledge_items" parcelable list. onViewCreated first collects the item ids and seeds
 * initialTags, but only when a single item is given. It then wires the cancel and save buttons and
 * a tag-editor listener that mirrors the selection into the recommended-tag container and toggles
 * the save button. Finally it shows the loading dialog and asks the view model for tags; query and
 * update results come back through two TagResultObserver instances. hasTagChanges compares the
 * editor's tags against initialTags.
 */
package com.ralrolix.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;

import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.ui.widget.LoadingDialog;
import com.ralrolix.ui.widget.ScrollableTagEditorView;
import com.ralrolix.ui.widget.TagEditorView;
import com.ralrolix.ui.widget.TagItemView;
import com.ralrolix.viewModel.BaseViewModel;
import com.ralrolix.viewModel.KnowledgeTagEditorViewModel;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

public class TagEditorDialogFragment extends DialogFragment {
    public TextView saveButton;
    public NestedScrollView scrollView;
    public FlexboxLayout tagContainer;
    public ScrollableTagEditorView tagEditorView;
    /**
     * One id per passed item, in argument order; stays null when there are no arguments or no item
     * list.
     */
    public String[] itemIds;
    public KnowledgeTagEditorViewModel viewModel;
    public LoadingDialog loadingDialog;
    /**
     * Baseline for change detection. It is filled only when exactly one item is edited, so with
     * several items it stays empty and any selected tag counts as a change.
     */
    public final ArrayList<String> initialTags = new ArrayList<>();
    public final ArrayList<String> selectedTags = new ArrayList<>();

    /**
     * Order-sensitive: a size difference or any mismatch at the same position counts as a change.
     * For example, initial [a, b] against current [b, a] returns true, while [a, b] against [a, b]
     * returns false. Null lists or null elements in currentTags would throw.
     */
    public static boolean hasTagChanges(TagEditorDialogFragment fragment, final List<String> currentTags) {
        if (currentTags.size() != fragment.initialTags.size()) return true;

        for (int i = 0, k = currentTags.size(); i < k; i++) {
            if (!currentTags.get(i).equals(fragment.initialTags.get(i))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final int getTheme() {
        return R.style.BottomSheetDialogStyle;
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested on the fresh dialog, before any content is set, as
        // Android requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置背景透明
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            // Height is 95% of the display height, truncated to an int, so a 2000 px display gives
            // 1900 px; the window is also full width and anchored to the bottom.
            int screenHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.95);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = screenHeight;
            window.setAttributes(params);
        }
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_tag_editor_fragment, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Event.sendEvent("clickEditTagButton");
        loadingDialog = new LoadingDialog(getContext());
        // Touching outside does not close the loading dialog, so it stays until code dismisses it
        // or onDestroyView runs.
        loadingDialog.setCanceledOnTouchOutside(false);

        // 获取传入的参数，设置标签
        Bundle bundle = getArguments();
        if (bundle != null) {
            ArrayList<KnowledgeItem> items = bundle.getParcelableArrayList("knowledge_items");
            if (items != null) {
                final int length = items.size();
                // Existing tags are pre-filled only for a single item; a multi-item edit starts
                // from an empty tag set.
                if (length == 1) {
                    List<String> tags = items.get(0).getTags();
                    if (tags != null) {
                        this.initialTags.addAll(tags);
                    }
                }
                KnowledgeItem item;
                this.itemIds = new String[length];
                for (int i = 0; i < length; i++) {
                    item = items.get(i);
                    // A processing item shows a toast, one per such item, but its id is still
                    // recorded in itemIds.
                    if (item.getFileStatus() == KnowledgeItem.FileStatus.PROCESSING) {
                        Toast.makeText(getContext(), "解析中文件不可编辑标签", Toast.LENGTH_SHORT).show();
                    }
                    this.itemIds[i] = item.getId();
                }
            }
        }

        scrollView = view.findViewById(R.id.tag_list_scroller);
        tagContainer = view.findViewById(R.id.tag_recommend_container);
        tagEditorView = view.findViewById(R.id.tag_editor_view);
        TextView cancelButton = view.findViewById(R.id.tv_cancel);
        this.saveButton = view.findViewById(R.id.tv_save);
        cancelButton.setOnClickListener(new TagEditorClickListener(this, 0));
        saveButton.setOnClickListener(new TagEditorClickListener(this, 1));
        // On each tag change, every TagItemView in the recommendation container is marked selected
        // exactly when its text is in the editor's selection, and then the save button state is
        // recomputed.
        tagEditorView.setTagChangeListener(new TagEditorView.OnTagChangedListener() {
            @Override
            public void onTagsChanged(boolean createdNew, List<String> selected) {
                if (createdNew) {
                    Event.sendEvent("createNewTag");
                }
                int count = tagContainer.getFlexItemCount();
                TagItemView itemView;
                for (int i = 0; i < count; i++) {
                    View childView = tagContainer.getChildAt(i);
                    if (childView instanceof TagItemView) {
                        itemView = (TagItemView) childView;
                        itemView.setSelected(selected.contains(itemView.getTagText()));
                        itemView.updateBackgroundAndTextState();
                    }
                }
                Context context = tagEditorView.getContext();
                // Save is enabled with colour on_surface_low when the selection differs from
                // initialTags or the input field holds text. Otherwise it is disabled with
                // on_surface_lowest.
                if (hasTagChanges(TagEditorDialogFragment.this, selected)) {
                    saveButton.setEnabled(true);
                    saveButton.setTextColor(ContextCompat.getColor(context, R.color.on_surface_low));
                } else {
                    if (TextUtils.isEmpty(tagEditorView.getTagInputText())) {
                        saveButton.setEnabled(false);
                        saveButton.setTextColor(ContextCompat.getColor(context, R.color.on_surface_lowest));
                    } else {
                        saveButton.setEnabled(true);
                        saveButton.setTextColor(ContextCompat.getColor(context, R.color.on_surface_low));
                    }
                }
            }

            @Override
            public void onAfterTextChanged(String currentText) {
                Context context = tagEditorView.getContext();
                if (hasTagChanges(TagEditorDialogFragment.this, tagEditorView.getSelectedTags())) {
                    saveButton.setEnabled(true);
                    saveButton.setTextColor(ContextCompat.getColor(context, R.color.on_surface_low));
                } else {
                    if (TextUtils.isEmpty(currentText)) {
                        saveButton.setEnabled(false);
                        saveButton.setTextColor(ContextCompat.getColor(context, R.color.on_surface_lowest));
                    } else {
                        saveButton.setEnabled(true);
                        saveButton.setTextColor(ContextCompat.getColor(context, R.color.on_surface_low));
                    }
                }
            }
        });
        // Initial tags are loaded only after the listener is attached, and the editor is limited
        // to three lines.
        tagEditorView.setTags(initialTags);
        tagEditorView.setTagMaxLine(3);
        ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
        // The scroll area is fixed at five tag lines, so a 40 px line height gives 200 px.
        lp.height = tagEditorView.getLineHeight() * 5;
        scrollView.setLayoutParams(lp);

        this.viewModel = BaseViewModel.create(this, KnowledgeTagEditorViewModel.class);
        viewModel.getQueryTagsResult().observe(this, new TagResultObserver(this, 0));
        viewModel.getUpdateTagsResult().observe(this, new TagResultObserver(this, 1));

        // The loading dialog is shown before queryTags so that it covers the request, whose
        // response reaches the query observer registered above.
        if (this.loadingDialog != null) {
            loadingDialog.show();
        }
        this.viewModel.queryTags();
    }

    @Override
    public void onDestroyView() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroyView();
    }

    public static final int DEFAULT_FLAG = 0;
}
