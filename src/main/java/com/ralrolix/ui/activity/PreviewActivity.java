/*
 * Previews a document with the TBS file reader inside a FrameLayout: initData packs the "filePath"
 * and "fileExt" extras plus a temp directory into a Bundle and posts PreviewOpenTask so the reader
 * opens after layout. Configuration changes register a one-shot PreviewLayoutListener that reports
 * the new container size. The closed flag makes teardown run once, in onPause when finishing or
 * else in onDestroy.
 */
package com.ralrolix.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.ralrolix.R;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

public class PreviewActivity extends BaseActivity {

    public static final int defaultValue = 0;
    public FrameLayout container;
    public boolean closed = false;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_preview;
    }

    @Override
    public final void initView() {
        super.initView();
        container = findViewById(R.id.container);
    }

    @Override
    public final void initData() {
        super.initData();

        String filePath = getIntent().getStringExtra("filePath");
        String fileExt = getIntent().getStringExtra("fileExt");

        // Calling initView here assigns container before container.post below uses it.
        initView();

        PreviewReaderCallback callback = new PreviewReaderCallback(this);

        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        bundle.putString("fileExt", fileExt);
        // getExternalFilesDir returns an app-specific directory, so no storage permission is
        // needed for tempPath.
        bundle.putString("tempPath", getExternalFilesDir("temp").getAbsolutePath());
        // 布局完成后再打开文件，以便取得容器高度
        container.post(new PreviewOpenTask(this, bundle, callback));
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Registered after the change so the listener reads sizes from the next layout pass, not
        // the old ones.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new PreviewLayoutListener(this));
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (isFinishing() && !closed) {
            // activity finish时主动销毁
            container.removeAllViews();
            TbsFileInterfaceImpl.getInstance().closeFileReader();
            closed = true;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (!closed) {
            // 若onPause方法内已经主动关闭时，不必二次销毁
            container.removeAllViews();
            TbsFileInterfaceImpl.getInstance().closeFileReader();
            closed = true;
        }
    }
}
