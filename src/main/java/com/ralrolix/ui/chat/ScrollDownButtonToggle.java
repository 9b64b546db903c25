/*
 * Shows the scroll-down button only while the list is neither near its bottom nor following new
 * content.
 */
package com.ralrolix.ui.chat;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.ralrolix.ui.layoutManager.SmartStackLayoutManager;

class ScrollDownButtonToggle implements SmartStackLayoutManager.OnBottomRangeListener {
    public final ChatListHelper helper;
    public final AppCompatImageView view;

    public ScrollDownButtonToggle(ChatListHelper helper, AppCompatImageView appCompatImageView) {
        this.helper = helper;
        this.view = appCompatImageView;
    }

    @Override
    public final void onRangeChanged(boolean inBottomRange, boolean followingBottom) {
        int i = (followingBottom || inBottomRange) ? View.GONE : View.VISIBLE;
        AppCompatImageView down = this.view;
        // Visibility is set only when it differs, so repeated calls with the same state do no
        // work.
        if (down.getVisibility() != i) {
            down.setVisibility(i);
        }
    }
}
