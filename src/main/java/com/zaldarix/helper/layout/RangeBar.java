/*
 * Keeps two integer thumb values inside min..max and draws them as circles on a horizontal track.
 * A touch goes from onTouchEvent through valueAt, which snaps x to a step. It then reaches
 * setThumbValue, which enforces the gap, stores the value, redraws and notifies the listener.
 * Thumb.setValue takes the same path. Bound changes go through clamp instead, which keeps the
 * thumbs in range and in order.
 */
package com.zaldarix.helper.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that pick a range of whole steps between a minimum and a maximum, the left thumb
 * (index 0) staying at least a set number of steps before the right one (index 1).
 */
public class RangeBar extends View {
    public interface OnThumbValueChangeListener {
        /**
         * done is false for touches while the finger is down, and true on lift, on cancel and from
         * Thumb.setValue.
         */
        void onValueChanged(RangeBar rangeBar, Thumb thumb, int thumbIndex, int value, boolean done);

        void onStartTrackingTouch(RangeBar rangeBar, Thumb thumb, int thumbIndex);

        void onStopTrackingTouch(RangeBar rangeBar, Thumb thumb, int thumbIndex);
    }

    public class Thumb {
        private int value;

        public int getMinimum() {
            return min;
        }

        public int getMaximum() {
            return max;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            setThumbValue(this, value, true);
        }
    }

    /**
     * Index 0 is the left thumb and index 1 the right; both start at 0 until the constructor moves
     * the right one.
     */
    private final Thumb[] thumbs = {new Thumb(), new Thumb()};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int min = 0;
    private int max = 100;
    private int step = 1;
    private int stepsApart = 1;
    /**
     * Index of the thumb being dragged, or -1 between touches.
     */
    private int dragged = -1;
    private OnThumbValueChangeListener listener;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbs[1].value = max;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }

    public void setStepsThumbsApart(int steps) {
        stepsApart = steps;
    }

    public Thumb getThumb(int index) {
        return thumbs[index];
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    /** The new minimum; with repositionThumbs the left thumb moves onto it. */
    public void setMinValue(int min, boolean extendMax, boolean repositionThumbs) {
        this.min = min;
        // Without extendMax, max can stay below the new min; clamp then puts both thumbs at min.
        if (extendMax && max < min) {
            max = min;
        }
        if (repositionThumbs) {
            thumbs[0].value = min;
        }
        clamp();
    }

    /** The new maximum; with repositionThumbs the right thumb moves onto it. */
    public void setMaxValue(int max, boolean extendMin, boolean repositionThumbs) {
        this.max = max;
        if (extendMin && min > max) {
            min = max;
        }
        if (repositionThumbs) {
            thumbs[1].value = max;
        }
        clamp();
    }

    /**
     * The right thumb is clamped first, so the left one is bounded by the right's final value. The
     * step gap is applied only in setThumbValue.
     */
    private void clamp() {
        thumbs[1].value = Math.max(min, Math.min(max, thumbs[1].value));
        thumbs[0].value = Math.max(min, Math.min(thumbs[0].value, thumbs[1].value));
        invalidate();
    }

    /**
     * The gap is stepsApart times step. With step 5, two steps apart and the right thumb at 50, a
     * request of 45 for the left thumb gives 40. The listener hears every call, even when the
     * value is unchanged.
     */
    private void setThumbValue(Thumb thumb, int value, boolean done) {
        int index = thumb == thumbs[0] ? 0 : 1;
        int gap = stepsApart * step;
        if (index == 0) {
            value = Math.max(min, Math.min(value, thumbs[1].value - gap));
        } else {
            value = Math.min(max, Math.max(value, thumbs[0].value + gap));
        }
        thumb.value = value;
        invalidate();
        if (listener != null) {
            listener.onValueChanged(this, thumb, index, value, done);
        }
    }

    /**
     * Maps a value linearly onto the track, inset one radius at each end: with 220 px width, no
     * padding and a 10 px radius, value 25 of 0..100 lands at x 60.
     */
    private float xOf(int value) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius();
        return getPaddingLeft() + radius() + (max == min ? 0 : width * (value - min) / (max - min));
    }

    /**
     * The inverse of xOf, snapped to the nearest step counted from min and not clamped. In the
     * same bar, x 63 gives 26.5 steps of 1, rounded to 27; with step 5 it gives 5.3 steps, rounded
     * to 5, which is value 25.
     */
    private int valueAt(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius();
        float fraction = width <= 0 ? 0 : (x - getPaddingLeft() - radius()) / width;
        return min + Math.round(fraction * (max - min) / step) * step;
    }

    private float radius() {
        return 10 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height defaults to three radii, leaving room for the 20 dp circles.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (3 * radius()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn in order: the gray full track, then the blue span between the thumbs, then the
        // white circles on top.
        float y = getHeight() / 2f;
        paint.setStrokeWidth(radius() / 2);
        paint.setColor(Color.GRAY);
        canvas.drawLine(xOf(min), y, xOf(max), y, paint);
        paint.setColor(Color.rgb(0x2E, 0x7D, 0xD2));
        canvas.drawLine(xOf(thumbs[0].value), y, xOf(thumbs[1].value), y, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(xOf(thumbs[0].value), y, radius(), paint);
        canvas.drawCircle(xOf(thumbs[1].value), y, radius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                // Picks the thumb nearer the touch; a tie, such as both thumbs at the same spot,
                // goes to the left thumb.
                dragged = Math.abs(x - xOf(thumbs[0].value)) <= Math.abs(x - xOf(thumbs[1].value)) ? 0 : 1;
                if (listener != null) {
                    listener.onStartTrackingTouch(this, thumbs[dragged], dragged);
                }
                setThumbValue(thumbs[dragged], valueAt(x), false);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged >= 0) {
                    setThumbValue(thumbs[dragged], valueAt(event.getX()), false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged >= 0) {
                    // The lift position is sent once more with done true before tracking stops.
                    setThumbValue(thumbs[dragged], valueAt(event.getX()), true);
                    if (listener != null) {
                        listener.onStopTrackingTouch(this, thumbs[dragged], dragged);
                    }
                    dragged = -1;
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
