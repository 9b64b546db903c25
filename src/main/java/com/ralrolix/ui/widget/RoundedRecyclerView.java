/*
 * RecyclerView that clips the drawing of its child views to a rounded rectangle covering the whole
 * view. The radius defaults to 10dp and the same value is used for all four corners; the path is
 * rebuilt on each size change and on each radius change.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class RoundedRecyclerView extends RecyclerView {

    /**
     * In pixels; the 10dp default becomes 30 on a screen with density 3.
     */
    private float cornerRadius;
    private Path clipPath;
    private RectF rect;

    public RoundedRecyclerView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RoundedRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundedRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private float dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    private void init(Context context) {
        // 默认圆角半径
        cornerRadius = dpToPx(context, 10);

        clipPath = new Path();
        rect = new RectF();

        setWillNotDraw(false); // 启用 onDraw 绘制
    }

    private void updateClipPath() {
        clipPath.reset();
        float[] radii = new float[]{
                cornerRadius, cornerRadius,         // 四角
                cornerRadius, cornerRadius,         // 四角
                cornerRadius, cornerRadius,         // 四角
                cornerRadius, cornerRadius          // 四角
        };
        clipPath.addRoundRect(rect, radii, Path.Direction.CW);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        int save = canvas.save();  // 保存当前画布状态
        canvas.clipPath(clipPath);  // 应用剪切路径
        super.dispatchDraw(canvas);      // 绘制子视图内容
        canvas.restoreToCount(save);  // 恢复画布状态
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rect covers the full view and ignores padding.
        rect.set(0, 0, w, h);
        updateClipPath(); // 确保在尺寸变化时更新裁剪区域
    }

    /**
     * Despite the name, the value sets the radius of all four corners, since updateClipPath uses
     * this one radius everywhere.
     */
    public void setBottomCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        updateClipPath();
        invalidate(); // 触发重绘
    }

}
