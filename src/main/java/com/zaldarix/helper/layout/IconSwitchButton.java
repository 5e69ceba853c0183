/*
 * Adds size setters to a BottomButton for its child views with the ids icon and text.
 */
package com.zaldarix.helper.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldarix.bcc.R;
import com.zaldarix.bcc.view.BottomButton;

/** A BottomButton that toggles (selected state) with a sizeable icon and label. */
public class IconSwitchButton extends BottomButton {
    public IconSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Converts dp to pixels by density and truncates: 24 dp at density 2.75 gives 66 px.
     * requestLayout is needed because editing the params in place does not trigger a new layout.
     */
    public void setIconSize(int widthDp, int heightDp) {
        ImageView icon = (ImageView) findViewById(R.id.icon);
        float density = getResources().getDisplayMetrics().density;
        icon.getLayoutParams().width = (int) (widthDp * density);
        icon.getLayoutParams().height = (int) (heightDp * density);
        icon.requestLayout();
    }

    public void setTextSize(float sp) {
        ((TextView) findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }
}
