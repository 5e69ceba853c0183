/*
 * Builds a horizontal, vertically centred row of a "<" button, an image and a ">" button. Click
 * listeners are passed to each button unchanged.
 */
package com.zaldarix.helper.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaldarix.bve.R;

/** One trim end's control: a step-left button, the end's icon and a step-right button. */
public class TrimRangeControl extends LinearLayout {
    private final Button left;
    private final ImageView icon;
    private final Button right;

    public TrimRangeControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        left = new Button(context);
        // The buttons carry ids so they can be found by id; the image has none and stays empty
        // until setArrowIcon.
        left.setId(R.id.trim_left);
        left.setText("<");
        icon = new ImageView(context);
        right = new Button(context);
        right.setId(R.id.trim_right);
        right.setText(">");
        // Added in this order, so the image sits between the two buttons, and all three take their
        // content size.
        addView(left, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(right, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setArrowIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setLeftOnClickListener(OnClickListener listener) {
        left.setOnClickListener(listener);
    }

    public void setRightOnClickListener(OnClickListener listener) {
        right.setOnClickListener(listener);
    }
}
