/*
 * One-shot layout listener that passes the preview container's new width and height to the TBS
 * reader after a configuration change.
 */
package com.ralrolix.ui.activity;

import android.view.ViewTreeObserver;

import com.tencent.tbs.reader.TbsFileInterfaceImpl;

class PreviewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final PreviewActivity activity;

    public PreviewLayoutListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        // Removing itself first makes each registration fire once, so later layouts do not resend
        // sizes.
        activity.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int width = activity.container.getWidth();
        int height = activity.container.getHeight();
        TbsFileInterfaceImpl.getInstance().onSizeChanged(width, height);
    }
}
