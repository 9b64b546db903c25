// Stand-in for the viewfinder overlay of com.github.jenly1314:viewfinderview (not served): draws a plain scan frame.
package com.king.view.viewfinderview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int viewfinderStyle;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4f);
    }

    /** 0: a centred square frame; any other style: no frame. */
    public void setViewfinderStyle(int style) {
        viewfinderStyle = style;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewfinderStyle != 0) {
            return;
        }
        // Only a static frame is drawn here; the library's view also animates a scanning laser
        // line.
        float size = Math.min(getWidth(), getHeight()) * 0.625f;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        canvas.drawRect(left, top, left + size, top + size, paint);
    }
}
