/*
 * Image view that clips its drawing to a rounded rectangle with its own radius for each corner.
 * The radii come from styled attributes or from setCornerRadii, the clip path is rebuilt on size
 * changes and on each setter call, and onDraw clips the canvas to that path before drawing the
 * image.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.ralrolix.R;

public class RoundedImageView extends AppCompatImageView {

    private float topLeftRadius = 0;
    private float topRightRadius = 0;
    private float bottomLeftRadius = 0;
    private float bottomRightRadius = 0;

    /**
     * Reused for every draw and rebuilt only by updateClipPath, so it reflects the last size and
     * radii.
     */
    private final Path clipPath = new Path();
    /**
     * The padded content area set in onSizeChanged; the rounding applies inside the padding.
     */
    private final RectF rect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray typedArray = null;
        try {
            if (attrs == null) {
                // 默认圆角为 0
                bottomRightRadius = bottomLeftRadius = topRightRadius = topLeftRadius = 0;
            } else {
                typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
                // Index 2 gives a shared radius, and each per-corner index falls back to it when
                // unset; e.g. shared 8 with only index 3 set to 16 rounds the top-left corner by
                // 16 and the others by 8.
                float radius = typedArray.getDimension(2, 0);
                topLeftRadius = typedArray.getDimension(3, radius);
                topRightRadius = typedArray.getDimension(4, radius);
                bottomLeftRadius = typedArray.getDimension(0, radius);
                bottomRightRadius = typedArray.getDimension(1, radius);
            }
        } finally {
            if (typedArray != null) {
                // Recycling sits in finally so the TypedArray is released even if reading a
                // dimension throws.
                typedArray.recycle();
            }
        }
    }

    private void updateClipPath() {
        clipPath.reset();
        // Path.addRoundRect reads eight values as x/y pairs in the order top-left, top-right,
        // bottom-right, bottom-left, so each corner is given equal x and y radii.
        float[] radii = new float[8];
        radii[0] = radii[1] = topLeftRadius;     // 左上角
        radii[2] = radii[3] = topRightRadius;    // 右上角
        radii[4] = radii[5] = bottomRightRadius; // 右下角
        radii[6] = radii[7] = bottomLeftRadius;  // 左下角
        clipPath.addRoundRect(rect, radii, Path.Direction.CW);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int save = canvas.save();  // 保存当前画布状态
        canvas.clipPath(clipPath);  // 应用剪切路径
        super.onDraw(canvas);      // 绘制图片内容
        canvas.restoreToCount(save);  // 恢复画布状态
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: 200 by 100 with padding 10 on each side gives a clip rect from (10,10) to
        // (190,90).
        rect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        updateClipPath();  // 尺寸变化时更新剪切路径
    }

    /**
     * The parameter order (bottom-left before bottom-right) differs from the path's array order;
     * updateClipPath maps each value to its place.
     */
    public void setCornerRadii(float topLeft, float topRight, float bottomLeft, float bottomRight) {
        this.topLeftRadius = topLeft;
        this.topRightRadius = topRight;
        this.bottomLeftRadius = bottomLeft;
        this.bottomRightRadius = bottomRight;
        updateClipPath();
        invalidate();
    }

}
