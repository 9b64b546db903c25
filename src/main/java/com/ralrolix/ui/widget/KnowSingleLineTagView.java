/*
 * Shows tag strings on one horizontal row: a thin divider, as many clickable tag labels as fit,
 * and a badge counting the tags that did not fit, which opens a popup of all tags. setTags and
 * onSizeChanged both run updateTags, which either hides every child for an empty list or posts
 * layoutTags so the view's width is known. layoutTags measures each tag unconstrained and fits the
 * tags into the width left after the divider and badge. Clicks on a label or a popup entry both
 * reach the listener through performTagClick.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralrolix.R;
import com.ralrolix.log.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class KnowSingleLineTagView extends LinearLayout {

  private static final String TAG = "KnowSingleLineTagView";

  /**
   * Owned copy of the list last given to setTags; later edits to the caller's list have no effect
   * on what is shown.
   */
  private final List<String> tags = new ArrayList<>();
  private Consumer<String> onTagClickListener;
  private int lineWidth; // 线条及其右边距的宽度
  /**
   * Space reserved for the badge: its natural width when showing 99, plus its 4dp left margin.
   */
  private int countWidth;
  private View lineView; // 分割的竖线
  private LinearLayout tagLayout; // 标签
  private TextView countView; // 更多标签数量
  private int dp4;

  /**
   * Blocks re-entry only while realUpdateTags runs synchronously; it is released before the posted
   * layoutTags runs, so several posted layouts can still queue.
   */
  private AtomicBoolean tagUpdating = new AtomicBoolean(false);
  private int dp2; // 标签icon与后面文字之间的空隙，以及标签的左右内边距
  private int twoWordsTagViewWidth; // 宽度仅能放下两个字的标签宽度
  private int dp12; // icon宽度

  public KnowSingleLineTagView(Context context) {
    super(context);
    initView(context);
  }

  public KnowSingleLineTagView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public KnowSingleLineTagView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  private float dpToPx(float dp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  private TextView generatorCountView(Context context, int tagCount) {
    TextView countView = new TextView(context);
    countView.setText(String.valueOf(tagCount));
    countView.setTextColor(ContextCompat.getColor(context, R.color.color_main_text));
    countView.setBackgroundResource(R.drawable.number_flag_bg);
    countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    countView.setPadding(dp4, 0, dp4, 0);
    MarginLayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.setMargins(dp4, 0, 0, 0);
    countView.setLayoutParams(params);
    countView.setSingleLine();
    return countView;
  }

  private View generatorLineView(Context context, int lineWidth, int lineHeight) {
    View lineView = new View(getContext());
    lineView.setBackgroundColor(ContextCompat.getColor(context, R.color.line_grey));
    MarginLayoutParams params = new LinearLayout.LayoutParams(lineWidth, lineHeight);
    params.setMargins(0, 0, dp4, 0);
    lineView.setLayoutParams(params);
    return lineView;
  }

  private TextView generatorTagView(Context context, String tag) {
    TextView tagView = new TextView(context);
    tagView.setText(tag);
    tagView.setTextColor(ContextCompat.getColor(context, R.color.color_main_text));
    tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icon_tag);
    if (drawable != null) {
      drawable.setBounds(0, 0, dp12, dp12);
    }
    tagView.setCompoundDrawables(drawable, null, null, null);
    tagView.setPadding(dp2, 0, dp2, 0);
    tagView.setCompoundDrawablePadding(dp2);
    tagView.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    tagView.setSingleLine();
    tagView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        performTagClick(tag);
      }
    });
    return tagView;
  }

  /**
   * UNSPECIFIED specs give the view's natural width, unaffected by the parent's current size.
   */
  private int getViewWidth(View view) {
    view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    return view.getMeasuredWidth();
  }

  private void initView(Context context){
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    dp2 = (int) dpToPx(2);
    dp4 = (int) dpToPx(4);
    dp12 = (int) dpToPx(12);
    int dp1 = (int) dpToPx(1);
    // The divider is 1dp wide with a 4dp right margin, which is why lineWidth is dp1 + dp4.
    lineView = generatorLineView(context, dp1, dp12);
    lineWidth = dp1 + dp4;
    addView(lineView);
    tagLayout = new LinearLayout(context);
    LayoutParams params = new LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    addView(tagLayout, params);
    countView = generatorCountView(context, 99);
    countWidth = getViewWidth(countView) + dp4;
    addView(countView);
    lineView.setVisibility(GONE);
    countView.setVisibility(GONE);
    // The width of this sample label is the least room a long tag needs before it is placed
    // clipped; a tag narrower than it needs its full width.
    TextView testView = generatorTagView(context, "个推...");
    twoWordsTagViewWidth = getViewWidth(testView);
  }

  private void tagClickAt(List<String> tags, int index) {
    String tag = tags.get(index);
    performTagClick(tag);
  }

  /**
   * Runs from the posted runnable after tagLayout is emptied. If getWidth() is still 0, limitWidth
   * is negative, so with several tags none is placed and only the badge shows.
   */
  private void layoutTags() {
    countView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showAllTagsDialog(v, tags);
      }
    });
    List<String> _tags = tags;
    Context _context = getContext();
    int limitWidth = getWidth() - getPaddingLeft() - getPaddingRight() - lineWidth - countWidth;
    int widthSpace = 0;
    int tagCount = 0;
    int size = _tags.size();
    ViewGroup.LayoutParams tagLayoutParams = tagLayout.getLayoutParams();
    // A single tag never needs the badge, so it also takes the badge's width and is ellipsized if
    // still too long.
    if (size == 1) {
      TextView tagView = generatorTagView(_context, _tags.get(0));
      tagView.setEllipsize(TextUtils.TruncateAt.END);
      int newWidthSpace = limitWidth + countWidth;
      LayoutParams _singleLayoutParams = new LinearLayout.LayoutParams(newWidthSpace, ViewGroup.LayoutParams.MATCH_PARENT);
      tagLayout.addView(tagView, _singleLayoutParams);
      tagLayoutParams.width = newWidthSpace;
      tagLayout.setLayoutParams(tagLayoutParams);
      tagLayout.setVisibility(VISIBLE);
      lineView.setVisibility(VISIBLE);
      countView.setVisibility(GONE);
      return;
    }
    TextView lastTagView = null;
    for (int i = 0; i < size; i++) {
      String tag = _tags.get(i);
      TextView tagView = generatorTagView(_context, tag);
      int tagWidth = getViewWidth(tagView);
      // Example: limitWidth 300, sample width 60, tag widths 120, 150 and 80. The first two fit
      // (widthSpace 270); then 30 is not more than min(80, 60), so the loop stops with tagCount 2
      // and the badge shows 1.
      if (limitWidth - widthSpace > Math.min(tagWidth, twoWordsTagViewWidth)) {
        // A tag wider than the remaining space is narrowed to fill it exactly. For example, 70
        // left and a tag 80 wide gives 70, widthSpace reaches limitWidth, and the loop ends.
        if (widthSpace + tagWidth > limitWidth) tagWidth = limitWidth - widthSpace;
        LayoutParams _layoutParams = new LinearLayout.LayoutParams(tagWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        tagLayout.addView(tagView, _layoutParams);
        lastTagView = tagView;
        widthSpace += tagWidth;
        tagCount += 1;
        if (widthSpace >= limitWidth) {
          break;
        }
      } else {
        break;
      }
    }
    // Only the last placed tag can have been narrowed, so only it gets an ellipsis.
    if (lastTagView != null) {
      lastTagView.setEllipsize(TextUtils.TruncateAt.END);
    }
    tagLayoutParams.width = Math.min(widthSpace, limitWidth);
    tagLayout.setLayoutParams(tagLayoutParams);
    if (tagCount == 0) {
      lineView.setVisibility(VISIBLE);
      tagLayout.setVisibility(GONE);
      countView.setVisibility(VISIBLE);
    } else if (tagCount == size) {
      lineView.setVisibility(VISIBLE);
      tagLayout.setVisibility(VISIBLE);
      countView.setVisibility(GONE);
    } else {
      lineView.setVisibility(VISIBLE);
      tagLayout.setVisibility(VISIBLE);
      countView.setVisibility(VISIBLE);
    }
    // The badge shows the number of hidden tags, which equals size when none fit.
    countView.setText(String.valueOf(size - tagCount));
  }

  /**
   * Each click, whether from a label or the popup, logs the event before notifying the optional
   * listener.
   */
  private void performTagClick(String tag) {
    Event.sendEvent("clickTagToSearch");
    if (onTagClickListener != null) onTagClickListener.accept(tag);
  }

  private void realUpdateTags() {
    tagLayout.removeAllViews();
    if (tags.isEmpty()) {
      ViewGroup.LayoutParams tagLayoutParams = tagLayout.getLayoutParams();
      tagLayoutParams.width = 0;
      tagLayout.setLayoutParams(tagLayoutParams);
      tagLayout.setVisibility(GONE);
      lineView.setVisibility(GONE);
      countView.setVisibility(GONE);
      countView.setOnClickListener(null); // 移除所有点击效果
      return;
    }

    // Deferred to the message queue so the width is final. The runnable clears tagLayout again
    // because an earlier queued run may have added views since the clear above.
    post(() -> {
      tagLayout.removeAllViews();
      layoutTags();
    });
  }

  /**
   * The popup lists every tag, including the visible ones, and a picked index maps back into this
   * same list through tagClickAt.
   */
  private void showAllTagsDialog(View anchorView, List<String> tags) {
  final ArrayList<CustomPopupMenu.MenuItem> items = new ArrayList<>();
  final  int size = tags.size();
  for (int i = 0; i < size; i++) {
    items.add(new CustomPopupMenu.MenuItem(i, tags.get(i),
            R.drawable.icon_tag));
  }
  CustomPopupMenu menu = new CustomPopupMenu(getContext(), anchorView, items,
          index -> tagClickAt(tags, index));
  menu.setTextColor(R.color.gray);
  menu.setFixedWidth((int) dpToPx(160));
  menu.setFixedRows(5);
  menu.show();
}

  private void updateTags() {
    if (!tagUpdating.getAndSet(true)) {
      try {
        realUpdateTags();
      } finally {
        tagUpdating.set(false);
      }
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (!tags.isEmpty()) {
      // Restores the badge listener that onDetachedFromWindow clears, since reattaching does not
      // necessarily trigger a new layoutTags.
      countView.setOnClickListener(v -> showAllTagsDialog(v, tags));
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    countView.setOnClickListener(null);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateTags();
  }

  public void setOnTagClickListener(Consumer<String> onTagClickListener) {
    this.onTagClickListener = onTagClickListener;
  }

  /**
   * A null list is treated as empty and clears the row.
   */
  public void setTags(List<String> inputTags) {
    tags.clear();
    if (inputTags != null) tags.addAll(inputTags);
    updateTags();
  }
}
