/*
 * Draws a horizontal row of equal dots whose opacities rise and fall in a repeating wave. Dot
 * count, colour, size, spacing and cycle length come from XML attributes or defaults in init.
 * onMeasure asks for room for all dots, onSizeChanged fixes the radius and each centre, and onDraw
 * only paints from those cached values. One repeating animator, started on attach and cancelled on
 * detach, feeds its progress to updateAlpha, which gives every dot the same fade curve shifted by
 * its share of the cycle.
 */
package com.ralrolix.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ralrolix.R;

public class WaveLoadingView extends View {
    // 默认配置常量
    private static final int DEFAULT_DOT_COUNT = 3;
    private static final int DEFAULT_DOT_COLOR = 0xFF0000FF; // 蓝色
    private static final int DEFAULT_DURATION = 900; // ms
    private static final float DEFAULT_DOT_SIZE_DP = 8f;
    private static final float DEFAULT_SPACING_DP = 4f;

    // 绘制相关
    private Paint paint;
    /**
     * Opacity per dot, between 0.3 and 1.0 once animating; all start at 0, so dots stay invisible
     * until the first tick.
     */
    private float[] alpha;
    /**
     * Centre x of each dot, set in onSizeChanged; both arrays are sized to dotCount once, in init.
     */
    private float[] centerX;
    private float centerY;
    private float radius;
    private float dotSpacing;
    private float defaultTotalWidth;
    private float defaultDotSize;
    private boolean useDefaultSize;
    private int dotCount = DEFAULT_DOT_COUNT;
    private int dotColor = DEFAULT_DOT_COLOR;
    private int animationDuration = DEFAULT_DURATION;

    private ValueAnimator animator;

    public WaveLoadingView(Context context) {
        super(context);
        init(null);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * 将dp单位转换为像素
     */
    private float dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // For example, 8 dp at density 2.75 is 22 px.
        return dp * density;
    }

    private void init(AttributeSet attrs) {
        // 转换默认尺寸到像素
        defaultDotSize = dpToPx(DEFAULT_DOT_SIZE_DP);
        dotSpacing = dpToPx(DEFAULT_SPACING_DP);
        defaultTotalWidth = defaultDotSize * DEFAULT_DOT_COUNT + dotSpacing * 2;

        // 使用可选的XML属性进行初始化
        if (attrs != null) {
            TypedArray a = null;
            try {
                a = getContext().obtainStyledAttributes(attrs, R.styleable.WaveLoadingView);
                dotCount = a.getInt(R.styleable.WaveLoadingView_dotCount, DEFAULT_DOT_COUNT);
                dotColor = a.getColor(R.styleable.WaveLoadingView_dotColor, DEFAULT_DOT_COLOR);
                animationDuration = a.getInt(R.styleable.WaveLoadingView_animationDuration, DEFAULT_DURATION);
                // Dimension attributes arrive in pixels and replace the dp-converted defaults
                // directly.
                defaultDotSize = a.getDimension(R.styleable.WaveLoadingView_dotSize, defaultDotSize);
                dotSpacing = a.getDimension(R.styleable.WaveLoadingView_dotSpacing, dotSpacing);

                // 限制属性值的下限
                dotCount = Math.max(dotCount, 1);
                // Together with the dotCount floor of 1, durations below 100 ms become 100,
                // keeping the arrays non-empty and the divisor in updateAlpha non-zero.
                animationDuration = Math.max(animationDuration, 100);
            } finally {
                if (a != null) {
                    // Recycled in finally so the TypedArray is released even if reading an
                    // attribute throws.
                    a.recycle();
                }
            }
        }

        // 初始化数组
        centerX = new float[dotCount];
        alpha = new float[dotCount];

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(dotColor);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < dotCount; i++) {
            // 不同的alpha值
            paint.setAlpha((int)(alpha[i] * 255));
            canvas.drawCircle(centerX[i], centerY, radius, paint);
        }
    }

    private void onAnimationTick(ValueAnimator animation) {
        // Each value is a millisecond offset from 0 to animationDuration within the current
        // repeat.
        int value = (int) animation.getAnimatedValue();
        updateAlpha(value);
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With defaults at density 2 this gives 3 × 16 + 2 × 8 = 64 px wide and 16 px high, plus
        // padding.
        int desiredWidth = (int)(defaultDotSize * dotCount + dotSpacing * (dotCount - 1)
                + getPaddingLeft() + getPaddingRight());
        int desiredHeight = (int)(defaultDotSize + getPaddingTop() + getPaddingBottom());

        int width = resolveMeasuredDimension(widthMeasureSpec, desiredWidth);
        int height = resolveMeasuredDimension(heightMeasureSpec, desiredHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 计算可用的空间
        float availableWidth = w - getPaddingLeft() - getPaddingRight();
        float availableHeight = h - getPaddingTop() - getPaddingBottom();

        // 确定适当的半径，同时保持点尺寸不变
        float dotSize = defaultDotSize;
        // The radius is half the dot size but no more than half the smaller padded side, so dots
        // shrink rather than overflow.
        radius = Math.min(dotSize / 2f, Math.min(availableWidth, availableHeight) / 2f);

        // 计算总宽度的点和间距
        float totalDotsWidth = (radius * 2 * dotCount) + (dotSpacing * (dotCount - 1));

        // 将点居中在可用空间内
        float startX = getPaddingLeft() + (availableWidth - totalDotsWidth) / 2f + radius;
        // The vertical centre uses the full height, not the padded area.
        centerY = h / 2f;

        // Example: width 100, no padding, size 24, spacing 12 and three dots give radius 12, total
        // 96, startX 14 and centres at 14, 50 and 86.
        for (int i = 0; i < dotCount; i++) {
            centerX[i] = startX + i * (radius * 2 + dotSpacing);
        }
    }

    private int resolveMeasuredDimension(int spec, int desiredSize) {
        int result;
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);

        switch (mode) {
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(desiredSize, size);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                result = desiredSize;
                break;
        }

        return result;
    }

    private void startAnimation() {
        // A running animator is cancelled so repeated attaches do not leave two animators driving
        // updateAlpha.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        animator = ValueAnimator.ofInt(0, animationDuration);
        animator.setDuration(animationDuration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this::onAnimationTick);
        animator.start();
    }

    private void updateAlpha(int progress) {
        // 当前动画周期(0-1)
        float cycle = (float)progress / animationDuration % 1f;

        // 更新每个点的alpha值
        for (int i = 0; i < dotCount; i++) {
            // 计算每个节点的相位差
            float phaseShift = (float)i / dotCount;

            // 相应地移动周期
            float shiftedCycle = (cycle - phaseShift) % 1f;
            // Java's % keeps the dividend's sign, so negative shifts are wrapped into 0 to 1. With
            // three dots at cycle 0.25, dot 0 stays at 0.25 with alpha 0.85. Dot 1 wraps from
            // -0.083 to 0.917, giving alpha about 0.37. Dot 2 wraps to 0.583, giving alpha about
            // 0.63.
            if (shiftedCycle < 0) shiftedCycle += 1f;

            // 应用渐变公式:
            // 0.0-0.5: 从1.0 降到0.7
            // 0.5-1.0: 从0.7 降到0.3
            if (shiftedCycle <= 0.5f) {
                // 第一阶段 (0-0.5)
                alpha[i] = 1.0f - (shiftedCycle * 0.6f); // 从1.0 到 0.7
            } else {
                // 第二阶段 (0.5-1.0)
                alpha[i] = 0.7f - ((shiftedCycle - 0.5f) * 0.8f); // From 0.7 down to 0.3
            }
        }
    }
}
