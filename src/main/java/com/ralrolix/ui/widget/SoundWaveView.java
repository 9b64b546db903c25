/*
 * Draws a row of bars centred in the view, each mirrored above and below the midline. Each bar's
 * height is a 0–100 sound intensity times a per-bar pulse scale. Every bar has its own endlessly
 * repeating animator that writes its entry in mBarScales. A separate 300 ms animator eases
 * mSoundIntensity towards each target from setSoundIntensity. Both kinds of listener only store a
 * value and request a redraw, and onDraw combines them; pulses run while the view is attached and
 * visible, and setBarCount rebuilds the arrays and animators together.
 */
package com.ralrolix.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SoundWaveView extends View {

    private static final String TAG = "SoundWaveView";
    private static final int DEFAULT_HEIGHT_DP = 50;
    private static final int DEFAULT_BAR_COUNT = 9;
    private static final int DEFAULT_BAR_SPACING = 10;
    private static final int DEFAULT_BAR_WIDTH = 20;
    private static final int DEFAULT_COLOR = Color.WHITE;
    private static final int SMOOTH_DURATION = 300; // ms

    private Paint mPaint;
    /**
     * Percentage of the padded view height used for a full-scale bar; starting at 1 keeps bars
     * barely visible until setSoundIntensity raises it.
     */
    private float mSoundIntensity; // 0-100
    /**
     * Per-bar scale between 0.4 and 1.0, written by that bar's animator; this array, mAnimators
     * and mBarCount must stay the same length, since onDraw and setupAnimations index by
     * mBarCount.
     */
    private float[] mBarScales;
    private ValueAnimator[] mAnimators;
    private ValueAnimator mIntensityAnimator;
    private int mBarCount;
    /**
     * Bar width and spacing are raw pixels; unlike the default height, they are not converted from
     * dp.
     */
    private float mBarWidth;
    private float mBarSpacing;
    private int mColor;
    /**
     * Lets attach and visibility callbacks call startAnimation and stopAnimation repeatedly
     * without restarting or re-cancelling animators.
     */
    private boolean isAnimating = false;

    public SoundWaveView(Context context) {
        this(context, null);
    }

    public SoundWaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        Log.d(TAG, "Initializing SoundWaveView");

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        // 默认值
        mBarCount = DEFAULT_BAR_COUNT;
        mBarWidth = DEFAULT_BAR_WIDTH;
        mBarSpacing = DEFAULT_BAR_SPACING;
        mColor = DEFAULT_COLOR;
        mPaint.setColor(mColor);

        mBarScales = new float[mBarCount];
        mAnimators = new ValueAnimator[mBarCount];
        mSoundIntensity = 1.0f;

        setupAnimations();
    }

    private void setupAnimations() {
        Log.d(TAG, "Setting up animations for " + mBarCount + " bars");
        // 定义不同的延迟模式，使中间条发生更长的延迟
        float[] delayFactors = {0.1f, 0.2f, 0.3f, 0.2f, 0.1f};

        // The start delay cycles through delayFactors by index, so nine bars wait 100, 200, 300,
        // 200, 100, 100, 200, 300 and 200 ms, staggering the pulses into a wave.
        for (int i = 0; i < mBarCount; i++) {
            mBarScales[i] = 1.0f; // 初始规模

            // 为每个栏形创建更简单的动画
            // 每个柱形按缩放(1.0 - 0.4 - 1.0)循环平滑变化。
            if (mAnimators[i] != null) {
                mAnimators[i].cancel();
            }
            // One 800 ms linear cycle goes from scale 1.0 down to 0.4 and back, so each repeat
            // begins where the last one ended.
            mAnimators[i] = ValueAnimator.ofFloat(1.0f, 0.4f, 1.0f);
            mAnimators[i].setDuration(800);
            mAnimators[i].setRepeatCount(ValueAnimator.INFINITE);
            mAnimators[i].setInterpolator(new LinearInterpolator());
            
            // 使用延迟因子创建视觉上的有趣模式
            mAnimators[i].setStartDelay((long) (delayFactors[i % delayFactors.length] * 1000));

            final int index = i;
            mAnimators[i].addUpdateListener(animation -> {
                mBarScales[index] = (float) animation.getAnimatedValue();
                postInvalidate(); // 使用postInvalidate在UI线程上安全失效
            });
        }
    }

    private void startAnimation() {
        if (!isAnimating) {
            Log.d(TAG, "Starting animation");
            isAnimating = true;

            // 启动所有动画
            for (ValueAnimator animator : mAnimators) {
                if (animator != null && !animator.isRunning()) {
                    animator.start();
                }
            }
        }
    }

    private void stopAnimation() {
        // Cancelled animators leave each bar at its last scale, so a stopped view keeps drawing
        // that frozen frame.
        if (isAnimating) {
            Log.d(TAG, "Stopping animation");
            isAnimating = false;

            // 停止所有动画
            for (ValueAnimator animator : mAnimators) {
                if (animator != null) {
                    animator.cancel();
                }
            }
        }
    }

    private void onIntensityUpdated(ValueAnimator animation) {
        mSoundIntensity = (float) animation.getAnimatedValue();
        postInvalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 连接时自动启动动画
        startAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 停止动画
        stopAnimation();
        // stopAnimation does not touch the intensity animator, so it is cancelled separately here.
        if (mIntensityAnimator != null) {
            mIntensityAnimator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 计算所有柱形的总宽度
        float totalBarsWidth = mBarCount * mBarWidth + (mBarCount - 1) * mBarSpacing;
        // 计算开始绘制位置以居中条形图
        float startX = (getWidth() - totalBarsWidth) / 2;
        float centerY = getHeight() / 2f;

        // 计算基于声音强度的最大高度
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float maxHeight = height * (mSoundIntensity / 100f);

        // 绘制每个吧
        for (int i = 0; i < mBarCount; i++) {
            float left = startX + i * (mBarWidth + mBarSpacing);
            // Each half is maxHeight × scale / 2. A 150 px view without padding at intensity 50
            // has maxHeight 75, so scale 0.4 draws 15 px up plus 15 px down, and scale 1.0 draws a
            // 75 px bar.
            float barHeight = maxHeight * mBarScales[i] / 2;

            // 绘制从中心向上和向下
            canvas.drawRect(
                    left, centerY - barHeight,
                    left + mBarWidth, centerY,
                    mPaint);
            canvas.drawRect(
                    left, centerY,
                    left + mBarWidth, centerY + barHeight,
                    mPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // 计算基于条形图数量和间距的宽度
        int desiredWidth = (int) (mBarCount * mBarWidth + (mBarCount - 1) * mBarSpacing)
                + getPaddingLeft() + getPaddingRight();

        // 默认高度转换dp到像素
        int desiredHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_HEIGHT_DP,
                Resources.getSystem().getDisplayMetrics());
        // Desired height is a fixed 50 dp, converted with the system display metrics, plus
        // vertical padding; at density 2 that is 100 px.
        desiredHeight += getPaddingTop() + getPaddingBottom();

        // 测定宽度
        int width;
        // EXACTLY uses the parent's size, AT_MOST caps the desired size by it, and UNSPECIFIED
        // uses the desired size. With defaults the desired width is 9 × 20 + 8 × 10 = 260 px plus
        // padding, so an AT_MOST limit of 200 gives 200.
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                width = Math.min(desiredWidth, widthSize);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                width = desiredWidth;
                break;
        }

        // 测量高度
        int height;
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                height = Math.min(desiredHeight, heightSize);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                height = desiredHeight;
                break;
        }

        setMeasuredDimension(width, height);
        Log.d(TAG, "Measured dimensions: " + width + "x" + height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "Size changed to: " + w + "x" + h);
        // 大小改变时使视图失效
        postInvalidate();
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changedView may be an ancestor, and only the reported visibility is checked, so hiding
        // any ancestor stops the bars and showing it again restarts them.
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    /**
     * 设置条形数
     */
    public void setBarCount(int count) {
        if (count <= 0) return;

        // stopAnimation clears isAnimating, so the earlier state is saved first to decide whether
        // to start the rebuilt animators.
        boolean wasAnimating = isAnimating;
        stopAnimation();
        mBarCount = count;
        mBarScales = new float[mBarCount];
        mAnimators = new ValueAnimator[mBarCount];
        setupAnimations();
        if (wasAnimating) {
            startAnimation();
        }
        requestLayout();
    }

    /**
     * 设置波形的颜色
     */
    public void setColor(int color) {
        mColor = color;
        mPaint.setColor(color);
        postInvalidate();
    }

    /**
     * 根据声音强度(0-100)平滑更新波形
     */
    public void setSoundIntensity(float intensity) {
        // 确保强度值在有效范围内
        if (intensity < 0) intensity = 0;
        // Clamped, e.g. 130 becomes 100 and -5 becomes 0.
        if (intensity > 100) intensity = 100;

        // 停止任何以前的动画
        if (mIntensityAnimator != null && mIntensityAnimator.isRunning()) {
            mIntensityAnimator.cancel();
        }

        // 平稳地从当前强度设置动画到目标值
        mIntensityAnimator = ValueAnimator.ofFloat(mSoundIntensity, intensity);
        mIntensityAnimator.setDuration(SMOOTH_DURATION);
        mIntensityAnimator.setInterpolator(new LinearInterpolator());
        mIntensityAnimator.addUpdateListener(this::onIntensityUpdated);
        mIntensityAnimator.start();
    }
}
