/*
 * Runnable posted to the preview container that opens the TBS file reader inside it once the
 * container has been laid out.
 */
package com.ralrolix.ui.activity;

import android.os.Bundle;

import com.tencent.tbs.reader.ITbsReaderCallback;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

class PreviewOpenTask implements Runnable {

    public final PreviewActivity activity;
    public final Bundle bundle;
    public final ITbsReaderCallback callback;

    public PreviewOpenTask(
            PreviewActivity activity,
            Bundle bundle,
            ITbsReaderCallback callback) {
        this.activity = activity;
        this.bundle = bundle;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Run via post after layout, so getHeight returns the measured height rather than 0 before
        // the first layout.
        bundle.putInt("set_content_view_height", activity.container.getHeight());
        TbsFileInterfaceImpl.getInstance().openFileReader(activity, bundle, callback, activity.container);
    }
}
