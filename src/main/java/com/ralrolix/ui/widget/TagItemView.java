/*
 * Shows one tag as a horizontal chip built from an inflated layout that holds a text label and a
 * close icon. Each constructor inflates the layout into the view itself and looks up both
 * children, so the other methods can use them straight away. The look comes from two inputs read
 * in updateBackgroundAndTextState: the editMode flag and the view's selected state. setEditMode
 * reapplies the look, but changing selection does not, so callers call
 * updateBackgroundAndTextState after setSelected.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralrolix.R;
import com.ralrolix.utils.UIUtils;

public class TagItemView extends LinearLayout {

    private boolean editMode = false;

    private TextView tagTv;
    private ImageView closeIv;

    public TagItemView(Context context) {
        super(context);
        initView(context);
    }

    public TagItemView(Context context,@Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TagItemView(Context context,@Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Gives a wrap-content size with the same 4dp margin on every side, so two neighbouring tags
     * end up 8dp apart.
     */
    public static MarginLayoutParams getTagLayoutParams(Context context){
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int dp4 = UIUtils.dp2px(context, 4.0F);
        params.leftMargin = dp4;
        params.rightMargin = dp4;
        params.topMargin = dp4;
        params.bottomMargin = dp4;
        return params;
    }

    private void initView(Context context) {
        // attachToRoot is true, so the layout's children become children of this LinearLayout and
        // the lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.view_tag_item_layout, this, true);
        tagTv = findViewById(R.id.tv_tag);
        closeIv = findViewById(R.id.iv_close);
    }

    public String getTagText() {
        return tagTv.getText().toString();
    }

    public void setEditMode(boolean inEditMode) {
        this.editMode = inEditMode;
        updateBackgroundAndTextState();
    }

    public void setOnCloseClickListener(View.OnClickListener listener) {
        closeIv.setOnClickListener(listener);
    }

    public void setOnTagClickListener(View.OnClickListener listener) {
        tagTv.setOnClickListener(listener);
    }

    public void setTagText(String text) {
        tagTv.setText(text);
    }

    /**
     * Edit mode takes priority over selection: in edit mode the close icon shows with the normal
     * background and white text, whatever isSelected returns. Otherwise the icon is gone, and
     * selection chooses between no background with grey text and the selected background with
     * white text.
     */
    public void updateBackgroundAndTextState() {
        if (editMode) {
            setBackgroundResource(R.drawable.bg_label_normal);
            closeIv.setVisibility(View.VISIBLE);
            // 设置文字颜色：需要从colors.xml获取
            tagTv.setTextColor(ContextCompat.getColor(getContext(), R.color.text_white));
        } else {
            closeIv.setVisibility(View.GONE);
            if (!isSelected()) {
                // 设置背景为normal
                setBackgroundResource(0);
                tagTv.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black_666666));
            } else {
                setBackgroundResource(R.drawable.bg_label_selected);
                tagTv.setTextColor(ContextCompat.getColor(getContext(), R.color.text_white));
            }
        }

    }

}
