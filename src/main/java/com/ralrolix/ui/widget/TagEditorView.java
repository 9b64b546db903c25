/*
 * Edits a list of unique tag strings, shown as removable chips laid out ahead of a single-line
 * input inside a flex container. Text committed by IME Done or Enter goes through realAddTag: it
 * trims the text, ignores empty or duplicate values, and inserts a TagItemView at the same index
 * in tagContainer, tagViews and selectedTags. removeTag takes that index out of all three. On an
 * empty input, the first Backspace selects the last chip and a second Backspace removes it; typing
 * or other keys clear that selection.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

public class TagEditorView extends FlexboxLayout {
    private static final String TAG = "TagEditorView";

    // 核心数据
    private final List<String> selectedTags = new ArrayList<>();
    private final List<View> tagViews = new ArrayList<>();

    // 控件
    private FlexboxLayout tagContainer;
    private EditText tagInput;

    // 回调
    private OnTagChangedListener tagChangeListener;

    public TagEditorView(Context context) {
        super(context);
        initView(context);
    }

    public TagEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TagEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public interface OnTagChangedListener {
        void onTagsChanged(boolean isAdded, @NonNull List<String> tags);

        void onAfterTextChanged(@NonNull String text);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_tag_editor, this, true);
        tagContainer = findViewById(R.id.tag_container);
        tagInput = findViewById(R.id.tag_input);
        setupTagInput();
        // Waits 150 ms before focusing the input and forcing the soft keyboard open.
        postDelayed(() -> showInputMethod(context), 150);
        updateHint();
    }

    private void showInputMethod(Context context) {
        tagInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(tagInput, InputMethodManager.SHOW_FORCED);
        }
    }

    private void onTagCloseClick(String tag, View v) {
        // The index is looked up by text at click time because earlier removals shift indexes;
        // tags are unique, so indexOf finds the right one, and -1 is ignored by removeTag.
        int index = selectedTags.indexOf(tag);
        removeTag(index);
    }

    // 1. 点击容器（标签区域）→ 聚焦输入框
    private void focusTagInputFromContainer(View v) {
        tagInput.requestFocus();
    }

    // 2. 点击空白（根布局）→ 聚焦输入框
    private void focusTagInputFromRoot(View v) {
        tagInput.requestFocus();
    }

    private void onTagsChanged(boolean isAdded) {
        if (tagChangeListener != null) {
            tagChangeListener.onTagsChanged(isAdded, selectedTags);
        }
        updateHint();
    }

    private void realAddTag(String tag) {
        // Trimming happens before the duplicate check, so " a " and "a" count as the same tag.
        String trimmedTag = tag.trim();
        if (trimmedTag.isEmpty()) return;
        // A duplicate clears the input without adding a chip; addTag still notifies the listener
        // afterwards.
        if (selectedTags.contains(trimmedTag)) {
            tagInput.setText("");
            return;
        }

        selectedTags.add(trimmedTag);
        int newIndex = selectedTags.size() - 1;
        TagItemView tagView = new TagItemView(getContext());
        tagView.setEditMode(true);
        tagView.setTagText(trimmedTag);
        tagView.setOnCloseClickListener(v -> onTagCloseClick(trimmedTag, v));

        // newIndex equals the number of chips before this one, so the chip goes after the existing
        // chips.
        tagContainer.addView(tagView, newIndex, TagItemView.getTagLayoutParams(getContext()));
        tagViews.add(newIndex, tagView);

        // 清空并聚焦输入
        tagInput.setText("");
        tagInput.requestFocus();
        // 每次增加标签后，修改标签可展开状态
        updateLastViewSelectState();
    }

    /**
     * Two-step delete: the first call selects the last chip, the next removes it. Returns true to
     * consume the key when a chip exists, and false when there are none.
     */
    private boolean removeLastTagIfNeeded() {
        View lastTagView = getLastTagView();
        if (lastTagView == null) return false;
        if (lastTagView.isSelected()) {
            removeTag(tagViews.size() - 1);
        } else {
            lastTagView.setSelected(true);
        }
        return true;
    }

    private void removeTag(int pos) {
        // Out-of-range positions, including -1 from indexOf, are ignored.
        if (pos < 0 || pos >= selectedTags.size()) return;
        Event.sendEvent("deleteTag");
        selectedTags.remove(pos);
        tagViews.remove(pos);
        tagContainer.removeViewAt(pos);
        tagInput.requestFocus();
        // 每次移除后，修改标签可展开状态，并聚焦到输入
        updateLastViewSelectState();
        onTagsChanged(false);
    }

    private void setupTagInput() {
        tagInput.addTextChangedListener(new TextWatcher() {
            // Any change to the input text cancels a pending chip delete by clearing the selection
            // on the last chip.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 增加标签，输入标签时修改标签可展开状态
                updateLastViewSelectState();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (tagChangeListener != null) {
                    tagChangeListener.onAfterTextChanged(s == null ? "" : s.toString());
                }
            }
        });
        // Single-line with a Done action, so committing comes through the editor action or the
        // Enter key.
        tagInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        tagInput.setSingleLine(true);

        tagInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addTag(tagInput.getText().toString());
                return true;
            }
            return false;
        });
        tagInput.setOnKeyListener((v, keyCode, event) -> {
            Log.d(TAG, "OnKeyListener : " + keyCode);
            // Enter adds the input text. Delete on an empty input goes to the two-step removal.
            // Other key-downs clear the chip selection and return false so the key is still
            // handled normally.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    addTag(tagInput.getText().toString());
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DEL && tagInput.getText().length() == 0) {
                    return removeLastTagIfNeeded();
                } else {
                    // 其他情况更新标签可展开状态
                    updateLastViewSelectState();
                }
            }
            return false;
        });

        // ========== 两个点击事件绑定 ==========
        tagContainer.setOnClickListener(this::focusTagInputFromContainer);
        setOnClickListener(this::focusTagInputFromRoot);  // 绑定根布局
    }

    private void updateHint() {
        if (selectedTags == null || selectedTags.isEmpty()) {
            tagInput.setHint("新增标签");
        } else {
            tagInput.setHint("选择或输入标签");
        }
    }

    private void updateLastViewSelectState() {
        View lastView = getLastTagView();
        if (lastView == null) return;
        if (lastView.isSelected()) {
            lastView.setSelected(false);
        }
    }

    private View getLastTagView() {
        if (tagViews.isEmpty()) return null;
        int size = tagViews.size();
        return tagViews.get(size - 1);
    }

    /**
     * Notifies with isAdded true even when realAddTag added nothing.
     */
    public void addTag(String tag) {
        realAddTag(tag);
        onTagsChanged(true);
    }

    // 批量添加标签
    public void addTags(List<String> tags) {
        // Adds each tag, then sends a single notification for the whole batch.
        if (tags == null || tags.isEmpty()) return;
        for (String tag : tags) {
            realAddTag(tag);
        }
        onTagsChanged(true);
    }

    public void setEditTextHint(String hint) {
        tagInput.setHint(hint);
    }

    // 获取已选标签
    public List<String> getSelectedTags() {
        // Returns the internal list, not a copy.
        return selectedTags;
    }

    public String getTagInputText() {
        if (tagInput == null) return null;
        Editable editable = tagInput.getText();
        if (editable == null) return "";
        return editable.toString();
    }

    public void setOnTagChangeListener(OnTagChangedListener listener) {
        this.tagChangeListener = listener;
    }

    private void clearTags() {
        // Removes every child of tagContainer except the last one, and notifies nobody.
        tagContainer.removeViews(0, tagContainer.getChildCount() - 1);
        selectedTags.clear();
        tagViews.clear();
    }

    /**
     * Replaces all tags without calling the listener; only the hint is refreshed.
     */
    public void setTags(List<String> tags) {
        clearTags();
        if (tags == null || tags.isEmpty()) return;
        for (String tag : tags) {
            realAddTag(tag);
        }
        updateHint();
    }
}
