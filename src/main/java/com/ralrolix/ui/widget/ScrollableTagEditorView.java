/*
 * Wraps a TagEditorView in a NestedScrollView. When a positive line limit is set, it caps its own
 * height at that many tag rows so further rows scroll. Tag changes from the editor and addTag both
 * run adjustHeight, which turns the editor's measured height into a row count using getLineHeight.
 * Callbacks are forwarded to the caller's listener after that adjustment.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import java.util.List;

public class ScrollableTagEditorView extends NestedScrollView {
    private static final String TAG = "ScrollableTagEditorView";
    private TagEditorView tagEditorView;
    /**
     * 最大行数，小于等于0 没有限制.
     */
    private int maxLines = -1;
    private TagEditorView.OnTagChangedListener tagChangeListener;
    /**
     * Height of one tag row, including the item's vertical margins, computed once by
     * getLineHeight; -1 means not yet measured.
     */
    private int lineHeight = -1;
    /**
     * Last editor height that adjustHeight acted on; resetting it to -1 forces the next call to
     * recompute.
     */
    private int lastLineHeight = -1;

    public ScrollableTagEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ScrollableTagEditorView(Context context) {
        super(context, null);
        initView(context);
    }

    public ScrollableTagEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void adjustHeight(int maxLines) {
        int currentHeight = tagEditorView.getMeasuredHeight();
        Log.d(TAG, "currentHeight: " + currentHeight);
        // A zero height means the editor has not been measured yet, so nothing changes.
        if (lastLineHeight == currentHeight || currentHeight == 0) {
            // 高度没有变化
            return;
        }
        lastLineHeight = currentHeight;

        int lineHeight = getLineHeight();
        Log.d(TAG, "lineHeight: " + lineHeight);
        // Example: lineHeight 40 and editor height 130 round to 3 lines. With maxLines 3 the
        // height becomes 120 plus vertical padding, while 2 lines would fall back to WRAP_CONTENT.
        int linesCount = Math.round((float) currentHeight/ lineHeight);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            // With no parameters yet, FrameLayout params are created so there is a height to set.
            layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        if (linesCount >= maxLines) {
            layoutParams.height = maxLines * lineHeight + getPaddingTop() + getPaddingBottom();
        } else {
            layoutParams.height = LayoutParams.WRAP_CONTENT;
        }
        setLayoutParams(layoutParams);
    }

    private void initView(Context context) {
        tagEditorView = new TagEditorView(context);
        tagEditorView.setLayoutParams(new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tagEditorView.setEditTextHint("新增标签");
        tagEditorView.setOnTagChangeListener(new TagEditorView.OnTagChangedListener() {
            @Override
            public void onAfterTextChanged(@NonNull String tagInputText) {
                if (tagChangeListener != null) {
                    tagChangeListener.onAfterTextChanged(tagInputText);
                }
            }

            @Override
            public void onTagsChanged(boolean isUserChanged, @NonNull List<String> tags) {
                // The height is adjusted before the caller is notified of the change.
                if (maxLines > 0) {
                    adjustHeight(maxLines);
                }
                if (tagChangeListener != null) {
                    tagChangeListener.onTagsChanged(isUserChanged, tags);
                }
            }
        });
        addView(tagEditorView);
    }

    public void addTag(String tag) {
        tagEditorView.addTag(tag);
        if (maxLines > 0) {
            adjustHeight(maxLines);
        }
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return super.getLayoutParams();
    }

    public int getLineHeight() {
        if (lineHeight != -1) {
            return lineHeight;
        }
        // Measures a throwaway TagItemView unconstrained, so the cached value reflects the item's
        // default size rather than any real tag's text.
        TagItemView itemView = new TagItemView(getContext());
        itemView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        ViewGroup.MarginLayoutParams itemViewLp = TagItemView.getTagLayoutParams(getContext());
        this.lineHeight = itemView.getMeasuredHeight() + itemViewLp.topMargin + itemViewLp.bottomMargin;
        return lineHeight;
    }

    public List<String> getSelectedTags() {
        return tagEditorView.getSelectedTags();
    }

    public String getTagInputText() {
        return tagEditorView.getTagInputText();
    }

    public void setTagChangeListener(TagEditorView.OnTagChangedListener tagChangeListener) {
        this.tagChangeListener = tagChangeListener;
    }

    public void setTagMaxLine(int maxLine) {
        this.maxLines = maxLine;
        // Posted so it applies after pending layout. Clearing lastLineHeight there makes
        // adjustHeight recompute even when the editor height is unchanged.
        post(new Runnable() {
            @Override
            public void run() {
                lastLineHeight = -1;
                // Zero or a negative value removes the cap by returning to WRAP_CONTENT.
                if (maxLine <= 0) {
                    ViewGroup.LayoutParams layoutParams = getLayoutParams();
                    if (layoutParams == null) {
                        layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    }
                    layoutParams.height = LayoutParams.WRAP_CONTENT;
                    setLayoutParams(layoutParams);
                } else {
                    adjustHeight(maxLine);
                }
            }
        });
    }

    public void setTags(List<String> tags) {
        tagEditorView.setTags(tags);
    }
}
