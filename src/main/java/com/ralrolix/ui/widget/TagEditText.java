/*
 * Keeps chosen tags as styled spans packed at the start of the text, with free text allowed only
 * after the last tag. Each span is recorded as a TagLocation in insertion order. A TextWatcher
 * reads the text after the last tag: a leading tag symbol fills the TagPopupMenu with allTags or a
 * prefix-filtered list, and picking an item calls insertTag, which replaces that trailing text
 * with a new span. Selection and touch offsets are snapped to tag edges, and the delete key next
 * to a tag removes the whole span. The flags isTagOperate and isInsertTagRemoveTagSymbol let the
 * widget's own edits pass through the watcher without being handled.
 */
package com.ralrolix.ui.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.ui.utils.TagUtils;

import java.util.ArrayList;
import java.util.List;

public class TagEditText extends AppCompatEditText {

    public interface OnTagPanelListener {
        void onVisibleChanged(final boolean visible);
    }

    private static final String TAG = "TagEditText";
    /**
     * Reused by every filterTags call: it is cleared, refilled and then handed to the popup.
     */
    private final List<String> filteredTags = new ArrayList<>();
    /**
     * Set through setAllTags and kept as the caller's list; null is treated as an empty list.
     */
    private List<String> allTags;
    private Drawable tagIcon;
    private TagPopupMenu tagPopupMenu;
    private int hashTagStartPos = -1;

    /**
     * 存储标签在文本中的位置和长度。
     */
    public static class TagLocation {
        /**
         * 标签在文本中的位置。
         */
        private int location;
        /**
         * 标签所占长度
         */
        private int length;

        public TagLocation(int loc, int len) {
            this.location = loc;
            this.length = len;
        }

        public static int getLengthOf(TagLocation tl) {
            return tl.length;
        }

        public static int getLocationOf(TagLocation tl) {
            return tl.location;
        }

        public static TagLocation create(int loc, int len) {
            return new TagLocation(loc, len);
        }

        /**
         * 两个Tag交集的长度，无交集时为0。
         */
        public static int intersectionRange(TagLocation fl1, TagLocation fl2) {
            // Example: (2,5) spans 2..7 and (4,6) spans 4..10; 7 > 4 and 10 > 2, so the overlap is
            // 4..7 and the result is 3. Touching ranges such as (0,3) and (3,2) give 0 because
            // both tests are strict.
            int s1 = fl1.location;
            int e1 = s1 + fl1.length;
            int s2 = fl2.location;
            int e2 = s2 + fl2.length;
            if (e1 > s2 && e2 > s1) {
                s1 = Math.max(s1, s2);
                e1 = Math.min(e1, e2);
                return e1 - s1;
            }
            return 0;
        }

        public int getLength() {
            return length;
        }

        public int getLocation() {
            return location;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public void setLocation(int location) {
            this.location = location;
        }
    }

    /**
     * Kept in ascending location order with no gaps from 0, because tags are only added at the end
     * of the last tag and removals shift the later tags left. The binary search in adjustPosition
     * and every last-tag check rely on this order.
     */
    private final List<TagLocation> tagLocations = new ArrayList<>();

    /**
     * True while onSelectionChanged calls setSelection, so the nested selection callback returns
     * at once instead of adjusting again.
     */
    private boolean isAdjustingSelection = false;

    /**
     * Binary search for the tag that strictly contains position; such a position is moved to the
     * nearer edge, and a tie goes to the start. Example with tag (0,5): position 2 gives 2 <= 3,
     * so 0; position 3 gives 3 > 2, so 5. Positions on an edge or outside every tag come back
     * unchanged.
     */
    private int adjustPosition(int position) {
        if (tagLocations == null || tagLocations.isEmpty()) {
            return position;
        }
        int start = 0;
        int end = tagLocations.size() - 1;
        while (start <= end) {
            int midIndex = (start + end) >>> 1;
            TagLocation tag = tagLocations.get(midIndex);
            // The tag starts after position, so search the left half; the next check moves right
            // when the tag ends at or before position.
            if (TagLocation.getLocationOf(tag) > position) {
                end = midIndex - 1;
                continue;
            }
            if (TagLocation.getLocationOf(tag) + TagLocation.getLengthOf(tag) <= position) {
                start = midIndex + 1;
                continue;
            }
            if (position > TagLocation.getLocationOf(tag) &&
                    position < TagLocation.getLocationOf(tag) + TagLocation.getLengthOf(tag)) {
                if (position - TagLocation.getLocationOf(tag) <= TagLocation.getLocationOf(tag) + TagLocation.getLengthOf(tag) - position) {
                    return TagLocation.getLocationOf(tag);
                } else {
                    return TagLocation.getLocationOf(tag) + TagLocation.getLengthOf(tag);
                }
            }
            // Reached only when position equals the tag's start, which needs no snapping.
            break;
        }
        return position;
    }

    public static boolean isInsertTagRemoveTagSymbol(TagEditText editText) {
        return editText.isInsertTagRemoveTagSymbol;
    }

    public static boolean isTagOperate(TagEditText editText) {
        return editText.isTagOperate;
    }

    final public Character tagSymbolC = TagUtils.hashChar;

    final public String tagSymbol = TagUtils.tagPrefix;
    /**
     * Set by innerInsertTag only when it deletes trailing text; the first onTextChanged after that
     * clears it and returns.
     */
    private boolean isInsertTagRemoveTagSymbol = false;
    /**
     * Set before the widget inserts or deletes a tag span; the next onTextChanged that gets past
     * the other flag clears it and skips its handling.
     */
    private boolean isTagOperate = false;

    /**
     * True only at the end of the last tag, or at 0 when there are no tags.
     */
    private boolean canInsertTag(int i) {
        if (tagLocations.isEmpty()) {
            return i == 0;
        }
        TagLocation last = tagLocations.get(tagLocations.size() - 1);
        return i == TagLocation.getLocationOf(last) + TagLocation.getLengthOf(last);
    }

    /**
     * False by default, so the input filter and the watcher pass everything through until
     * setShowTagPanelEnable(true) is called.
     */
    private boolean showTagPanelEnable = false;

    public TagEditText(@NonNull Context context) {
        super(context, null);
        init(context);
    }

    public TagEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TagEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void dismissTagList() {
        if (tagPopupMenu != null) {
            tagPopupMenu.dismiss();
        }
    }

    private static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void clearInsertTagRemoveTagSymbol(TagEditText editText) {
        editText.isInsertTagRemoveTagSymbol = false;
    }

    public static void clearTagOperate(TagEditText editText) {
        editText.isTagOperate = false;
    }

    /**
     * Case-sensitive prefix match using startsWith. The popup is updated even with an empty
     * result, and is then dismissed.
     */
    private void filterTags(String prefix) {
        filteredTags.clear();
        if (allTags != null) {
            for (String tag : allTags) {
                if (tag.startsWith(prefix)) {
                    filteredTags.add(tag);
                }
            }
        }
        tagPopupMenu.updateList(filteredTags);
        if (filteredTags.isEmpty()) {
            dismissTagList();
        }
    }

    private TagLocation findLastTag() {
        if (!tagLocations.isEmpty()) {
            return tagLocations.get(tagLocations.size() - 1);
        }
        return null;
    }

    private void init(@NonNull Context context) {
        tagIcon = TagUtils.loadTagIcon(context, R.drawable.icon_tag_small);
        tagPopupMenu = new TagPopupMenu(context, this)
                .setFocusable(false)
                .setOutsideTouchable(true)
                .setFixedRows(5);
        tagPopupMenu.setOnMenuItemClickListener(new TagPopupMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position, String tag) {
                        insertTag(tag);
                    }
                });
        // Returning null keeps the input and "" drops it. An empty source is a deletion, so it
        // always passes. Any insertion while the caret is before the end of the last tag is
        // dropped. Example: tags cover 0..6, caret at 3, typing "a" is discarded.
        setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            if (!showTagPanelEnable) {
                return null;
            }
            if (source == null || source.length() == 0) {
                return null;
            }
            if (isCursorAfterLastTag(getSelectionStart())) {
                return null;
            }
            return "";
        }});

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (!showTagPanelEnable) {
                    return;
                }
                // The order of checks matters. innerInsertTag's delete fires first and uses up
                // isInsertTagRemoveTagSymbol; its insert then uses up isTagOperate.
                if (isInsertTagRemoveTagSymbol(TagEditText.this)) {
                    clearInsertTagRemoveTagSymbol(TagEditText.this);
                    return;
                }
                if (isTagOperate(TagEditText.this)) {
                    clearTagOperate(TagEditText.this);
                    return;
                }
                if (TextUtils.isEmpty(text)) {
                    dismissTagList();
                    return;
                }
                try {
                    // Only the free text after the last tag is examined. Example: last tag ends at
                    // 6 and the text length is 9, so textStr is characters 6..9.
                    if (isCursorAfterLastTag(getSelectionStart())) {
                        TagLocation last = findLastTag();
                        String textStr;
                        if (last == null) {
                            textStr = text.toString();
                        } else {
                            int offset = TagLocation.getLocationOf(last) + TagLocation.getLengthOf(last);
                            int length = text.length();
                            // Nothing has been typed after the tags yet.
                            if (offset >= length) return;
                            textStr = text.subSequence(offset, length).toString();
                        }
                        // The symbol alone shows the full list. Longer text filters by everything
                        // after its first character.
                        if (textStr.startsWith(tagSymbol)) {
                            if (textStr.equals(tagSymbol)) {
                                showTagList();
                            } else {
                                filterTags(textStr.substring(1));
                            }
                        } else {
                            dismissTagList();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {

            }
        });
    }

    /**
     * Replaces everything after the last tag, usually the symbol and a partial query, with the new
     * span, records it and puts the caret after it. Example: tag (0,4) and text length 7: 4..7 is
     * deleted, the span is inserted at 4, (4, spanLength) is added, and the caret goes to 4 +
     * spanLength.
     */
    private void innerInsertTag(String tagStr) {
        // Set before any edit so the insert's watcher callback is skipped.
        isTagOperate = true;
        Editable text = getText();
        if (text == null) {
            return;
        }
        TagLocation last = findLastTag();
        int offset;
        if (last != null) {
            offset = TagLocation.getLocationOf(last) + TagLocation.getLengthOf(last);
        } else {
            offset = 0;
        }
        int length = text.length();
        if (offset < length) {
            // Set only when there is trailing text; with no delete there would be no callback to
            // clear it.
            isInsertTagRemoveTagSymbol = true;
            text.delete(offset, length);
        }

        SpannableString tagSpannable = TagUtils.buildTagSpan(getContext(), tagStr, tagSymbol, tagIcon, R.color.colorPrimary);
        text.insert(offset, tagSpannable);
        // The location is recorded before setSelection, so the caret placed at the span's end is
        // on an edge and adjustPosition leaves it there.
        tagLocations.add(TagLocation.create(offset, tagSpannable.length()));
        offset += tagSpannable.length();
        // Keeps the caret within the text length.
        if (offset <= text.length()) {
            setSelection(offset);
        } else {
            setSelection(text.length());
        }
        hashTagStartPos = -1;
    }

    /**
     * With no tags, every position counts as after the last tag.
     */
    private boolean isCursorAfterLastTag(int curPos) {
        if (tagLocations.isEmpty()) {
            return true;
        }
        TagLocation last = tagLocations.get(tagLocations.size() - 1);
        return curPos >= TagLocation.getLocationOf(last) + TagLocation.getLengthOf(last);
    }

    public static boolean isCursorAfterLastTagOf(TagEditText editText, int curPos) {
        return editText.isCursorAfterLastTag(curPos);
    }

    public static void showTagListOf(TagEditText editText) {
        editText.showTagList();
    }

    private void moveCursorToEndOfLastTag() {
        if (tagLocations.isEmpty()) {
            setSelection(0);
            return;
        }
        TagLocation tagLocation = tagLocations.get(tagLocations.size() - 1);
        setSelection(TagLocation.getLocationOf(tagLocation) + TagLocation.getLengthOf(tagLocation));
    }

    /**
     * Removes the entry, then shifts each later tag left by the removed length so the layout stays
     * gap-free. Example: (0,4),(4,3),(7,5) with index 1 removed leaves (0,4),(4,5). The removed
     * object keeps its old location, which onKeyDown then uses to delete its text.
     */
    private void resetTagLocationsByRemove(TagLocation removeTag, int removeIndex) {
        tagLocations.remove(removeIndex);
        int len = TagLocation.getLengthOf(removeTag);
        int end = tagLocations.size();
        for (int i = removeIndex; i < end; ++i) {
            TagLocation tagLocation = tagLocations.get(i);
            tagLocation.setLocation(TagLocation.getLocationOf(tagLocation) - len);
        }
    }

    /**
     * Sends the full tag list to the popup as a new list built from allTags, not allTags itself;
     * the list is empty when allTags is null.
     */
    private void showTagList() {
        Event.sendEvent("chatQueryTag");
        List<String> tags = new ArrayList<>();
        int size = allTags == null ? 0 : allTags.size();
        for (int i = 0; i < size; ++i) {
            tags.add(allTags.get(i));
        }
        tagPopupMenu.updateList(tags);
    }

    @Override
    public int getOffsetForPosition(float x, float y) {
        // Touch offsets go through adjustPosition, so a tap inside a tag lands on its nearer edge.
        int offset = super.getOffsetForPosition(x, y);
        return adjustPosition(offset);
    }

    /**
     * Returns the free text after the last tag, or the whole text when there are no tags.
     */
    public String getPlainText() {
        CharSequence text = getText();
        if (text == null) return null;
        TagLocation last = findLastTag();
        if (last == null) {
            return text.toString();
        } else {
            return text.subSequence(TagLocation.getLocationOf(last) + TagLocation.getLengthOf(last), text.length()).toString();
        }
    }

    /**
     * Returns null rather than an empty list when there are no tags. Each entry leaves out the
     * first character of its span; example: span (4,5) yields characters 5..9.
     */
    public List<String> getTags() {
        CharSequence text = getText();
        if (text == null || tagLocations == null || tagLocations.isEmpty()) {
            return null;
        }
        List<String> tags = new ArrayList<>();
        for (TagLocation loc : tagLocations) {
            int start = TagLocation.getLocationOf(loc);
            int end = start + TagLocation.getLengthOf(loc);
            String tagStr = text.subSequence(start + 1, end).toString();
            tags.add(tagStr);
        }
        return tags;
    }

    public void insertTag(final String text) {
        // Ignored unless the caret is at or after the end of the last tag.
        if (isCursorAfterLastTag(getSelectionStart())) {
            Event.sendEvent("selectTagToChat");
            innerInsertTag(text);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            Editable editable = getText();
            if (editable == null) {
                return super.onKeyDown(keyCode, event);
            }
            // 处理删除标签情况
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            int size = tagLocations.size();
            for (int i = 0; i < size; i++) {
                TagLocation tagLocation = tagLocations.get(i);
                int imageLocation = TagLocation.getLocationOf(tagLocation);
                int imageLength = TagLocation.getLengthOf(tagLocation);
                // For a caret the end is inclusive, so a caret right after a tag deletes that whole
                // tag, and a selection deletes the tag it starts at. Where
                // two tags touch, the loop meets the earlier one first, which is the tag before
                // the caret.
                if (selectionStart == selectionEnd
                        ? selectionStart > imageLocation && selectionStart <= (imageLocation + imageLength)
                        : selectionStart >= imageLocation && selectionStart < (imageLocation + imageLength)) {
                    // Locations are updated before the delete, so selection callbacks raised by
                    // the delete already see the new layout. isTagOperate makes the watcher skip
                    // the change. Returning true stops the default one-character delete.
                    resetTagLocationsByRemove(tagLocation, i);
                    isTagOperate = true;
                    editable.delete(TagLocation.getLocationOf(tagLocation), TagLocation.getLocationOf(tagLocation) + TagLocation.getLengthOf(tagLocation));
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        if (isAdjustingSelection) {
            return;
        }
        try {
            // 计算调整后的位置
            int adjustedStart = adjustPosition(selStart);
            // A caret needs only one lookup; a range adjusts both ends separately.
            int adjustedEnd = selStart == selEnd ? adjustedStart : adjustPosition(selEnd);
            if (adjustedStart == selStart && adjustedEnd == selEnd) {
                super.onSelectionChanged(selStart, selEnd);
            } else {
                // The flag is set before setSelection so the re-entrant callback returns early;
                // the finally block resets it on every path.
                isAdjustingSelection = true;
                setSelection(adjustedStart, adjustedEnd);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            isAdjustingSelection = false;
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Paste, cut and paste-as-plain-text do nothing, yet return true, when the caret is before
        // the end of the last tag, so tag spans can't be changed through the clipboard.
        if (id == android.R.id.paste
                || id == android.R.id.cut
                || id == android.R.id.pasteAsPlainText) {
            if (!isCursorAfterLastTag(getSelectionStart())) {
                return true;
            }
        } else if (id == android.R.id.copy) {
            // Copy is handled here and always returns true once text exists, so the default copy
            // never runs. Only plain characters are copied, since toString drops the spans. When
            // the view is unfocused the range is the whole text; a focused empty selection copies
            // nothing.
            int selMin = 0;
            final CharSequence text = getText();
            if (text == null) return false;
            int selMax = text.length();
            if (isFocused()) {
                final int selStart = getSelectionStart();
                final int selEnd = getSelectionEnd();

                // Orders a selection made backwards and clamps a negative selection value to 0.
                selMin = Math.max(0, Math.min(selStart, selEnd));
                selMax = Math.max(0, Math.max(selStart, selEnd));
            }
            if (selMin != selMax) {
                String selectedText = text.subSequence(selMin, selMax).toString();
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(TAG, selectedText);
                    clipboard.setPrimaryClip(clip);
                }
            }
            return true;
        }
        return super.onTextContextMenuItem(id);
    }

    public void setAllTags(List<String> tags) {
        this.allTags = tags;
    }

    @Override
    public void setSelection(int start, int stop) {
        super.setSelection(start, stop);
    }

    public void setShowTagPanelEnable(boolean showTagPanelEnable) {
        this.showTagPanelEnable = showTagPanelEnable;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Locations are cleared before the new text is set, because text set this way has no
        // recorded tags.
        setupTagsLocation();
        super.setText(text, type);
    }

    public void setupTagsLocation() {
        // tagLocations can still be null here, because the superclass constructor calls setText
        // before this class's field initializers run.
        if (tagLocations != null) {
            tagLocations.clear();
        }
    }
}
