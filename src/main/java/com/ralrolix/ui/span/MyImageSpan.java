/*
 * Draws its drawable vertically centred between the line's top and bottom, and keeps it in a weak
 * reference so repeated draws reuse one instance until it is collected.
 */
package com.ralrolix.ui.span;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class MyImageSpan extends ImageSpan {
    public WeakReference drawableRef;

    public MyImageSpan( Drawable drawable) {
        super(drawable);
    }

    protected MyImageSpan() {
        super((Bitmap) null);
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text,
            int start, int end, float x,
            int top, int y, int bottom, Paint paint) {
        Drawable b = null;
        if (drawableRef != null) {
            b = (Drawable) drawableRef.get();
        }
        // An unset or cleared reference falls back to getDrawable() and is re-cached. The bounds
        // height drives the offset: for example, top 0, bottom 40 and height 16 give 20 + 0 - 8 =
        // 12.
        if (b == null) {
            b = getDrawable();
            drawableRef = new WeakReference(b);
        }

        canvas.save();

        // 计算y方向的偏移, 使图片在行内垂直居中
        int transY = (bottom - top) / 2 + top - b.getBounds().height() / 2;
        // 进行平移
        canvas.translate(x, transY);
        // 绘制
        b.draw(canvas);
        canvas.restore();
    }
}
