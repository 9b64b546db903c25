package com.ralrolix.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The arrow's tag must hold a Boolean before the first click, or unboxing null throws.
 * DetailThinkingAnswerListener.bindItem sets it on every bind.
 */
class ThinkingToggleListener implements View.OnClickListener {
    
    public final ImageView arrowView;
    public final TextView contentView;
    
    public ThinkingToggleListener(ImageView iv, TextView tv) {
        this.arrowView = iv;
        this.contentView = tv;
    }

    @Override
    public final void onClick(View view) {
        // Only the view tag changes, not the item's arrow flag, so a rebind restores
        // isArrowExpand(). Expanded means rotation 0, matching bindItem.
        boolean isExpanded = (Boolean) this.arrowView.getTag();
        int visibility = isExpanded ? View.GONE : View.VISIBLE;
        
        this.contentView.setVisibility(visibility);
        if (isExpanded) {
            this.arrowView.setTag(false);
            this.arrowView.animate().rotation(180.0f).setDuration(200L).start();
        } else {
            this.arrowView.setTag(true);
            this.arrowView.animate().rotation(0.0f).setDuration(200L).start();
        }
    }
}
