/*
 * Full-screen image viewer: it reads an "imagePath" extra, loads it with Glide into a zoomable
 * PhotoView, and uses transparent bars that do not fit system windows so the image can extend
 * under them.
 */
package com.ralrolix.ui.activity;

import com.bumptech.glide.Glide;
import com.ralrolix.R;
import com.github.chrisbanes.photoview.PhotoView;
import com.gyf.immersionbar.ImmersionBar;

public class ImageViewActivity extends BaseActivity {

    public PhotoView photoView;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_image_view;
    }

    @Override
    public final ImmersionBar initImmersionBar() {
        ImmersionBar statusBar = super.initImmersionBar();
        statusBar.transparentBar();
        statusBar.fitsSystemWindows(false);
        return statusBar;
    }

    @Override
    public final void initView() {
        super.initView();
    }

    @Override
    public final void initData() {
        super.initData();
        // initData runs before initView, so the view is looked up here, before the load.
        photoView = findViewById(R.id.image_view);
        String imagePath = getIntent().getStringExtra("imagePath");
        Glide.with(this).load(imagePath).into(photoView);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            // Glide.with can throw for an activity already being destroyed, so any Throwable is
            // swallowed and clearing the request is best effort.
            Glide.with(this).clear(photoView);
        } catch (Throwable ignored) {
            // do nothing
        }
    }

}
