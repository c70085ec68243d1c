/*
 * A custom View that draws a looping loading indicator: two overlapping circles slide past each
 * other sideways, one solid blue and one black with a blue ring. Measuring picks a default 2:1 box
 * from unitSize, and onSizeChanged records the final size. onDraw then derives every position and
 * radius from the height alone. An animator built on attach writes progress and reversed and
 * requests redraws, and it is cancelled on detach; onDraw only reads that shared state.
 */
package com.pelnemex.common.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LoadingView extends View {

    /**
     * Base dimension in pixels; with the default 20, a view that is not given an exact size
     * measures 80 wide and 40 tall.
     */
    private int unitSize = 20;

    private Paint strokePaint;
    private Paint blackPaint;
    private Paint bluePaint;

    private int viewWidth;
    private int viewHeight;
    private float progress;
    private boolean reversed;
    /**
     * midX and endX are recomputed on every draw; they are the centre x of the ringed circle and
     * of the blue circle.
     */
    private float midX;
    private float endX;
    private ValueAnimator animator;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(8);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.BLUE);
        blackPaint = new Paint();
        blackPaint.setStrokeWidth(8);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
        bluePaint = new Paint();
        bluePaint.setStrokeWidth(8);
        bluePaint.setStyle(Paint.Style.FILL);
        bluePaint.setColor(Color.BLUE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int mode;
        int size;

        mode = MeasureSpec.getMode(measureSpec);
        size = MeasureSpec.getSize(measureSpec);

        // For any mode other than EXACTLY, the default size is used, capped by the size carried in
        // the spec.
        if (mode != MeasureSpec.EXACTLY) {
            // Four units hold both circles when the height is two units. Each circle has radius
            // height/2 and its centre moves between height/2 and 1.5*height, so with height 40
            // they span x 0 to 80.
            int wrapWidth = 4 * unitSize;

            size = Math.min(wrapWidth, size);
        }

        return size;
    }

    private int measureHeight(int measureSpec) {
        int mode;
        int size;

        mode = MeasureSpec.getMode(measureSpec);
        size = MeasureSpec.getSize(measureSpec);

        if (mode != MeasureSpec.EXACTLY) {
            int wrapHeight = 2 * unitSize;

            size = Math.min(wrapHeight, size);
        }

        return size;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
    }

    /**
     * While attached, progress runs from 0 to 1 and back every 500 ms, and reversed flips at each
     * turn, so the circles keep passing each other.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                reversed = !reversed;
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling ends the updates and invalidate calls while the view is detached; a fresh
        // animator is built on the next attach.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Two circles move towards each other as progress grows; reversed changes which one is drawn on top
        midX = viewHeight / 2f + (viewHeight * progress);
        endX = viewHeight * 1.5f - (progress * viewHeight);

        if (reversed) {
            // Blue is drawn first in this branch so the ringed circle covers it on the return
            // pass.
            canvas.drawCircle(endX, viewHeight / 2f, viewHeight / 2f, bluePaint);
            // A stroke of width 8 at radius h/2-4 puts the ring's outer edge at h/2, the same size
            // as the blue circle. The black fill of radius h/2-8 reaches the ring's inner edge.
            canvas.drawCircle(midX, viewHeight / 2f, viewHeight / 2f - 4, strokePaint);
            canvas.drawCircle(midX, viewHeight / 2f, viewHeight / 2f - 8, blackPaint);
        } else {
            canvas.drawCircle(midX, viewHeight / 2f, viewHeight / 2f - 4, strokePaint);
            canvas.drawCircle(midX, viewHeight / 2f, viewHeight / 2f - 8, blackPaint);
            canvas.drawCircle(endX, viewHeight / 2f, viewHeight / 2f, bluePaint);
        }
    }

}
