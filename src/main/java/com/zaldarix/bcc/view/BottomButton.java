/*
 * Compound view that inflates button_item_bottom into itself and forwards icon and label settings
 * to the inflated ImageView and TextView, so callers can style a bottom button without reaching
 * into its children.
 */
package com.zaldarix.bcc.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldarix.application;
import com.zaldarix.bcc.R;

public class BottomButton extends FrameLayout {
    private ImageView iconView;
    private TextView labelView;

    public BottomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates with the context from application.getAppContext(), not the constructor's
        // context, and attaches the layout directly to this FrameLayout; the icon and text ids
        // must exist in that layout, or every setter below throws NullPointerException.
        LayoutInflater.from(application.getAppContext()).inflate(R.layout.button_item_bottom, this);
        this.iconView = (ImageView) findViewById(R.id.icon);
        this.labelView = (TextView) findViewById(R.id.text);
    }

    public void setIcon(int icon) {
        this.iconView.setImageResource(icon);
    }

    public void setIconAlpha(int alpha) {
        this.iconView.setImageAlpha(alpha);
    }

    public void setIconVisibility(int visibility) {
        this.iconView.setVisibility(visibility);
    }

    /**
     * Takes a string resource id, while setText(String) takes literal text.
     */
    public void setText(int text) {
        this.labelView.setText(text);
    }

    public void setTextColor(ColorStateList color) {
        this.labelView.setTextColor(color);
    }

    public void setText(String text) {
        this.labelView.setText(text);
    }

    public void setTextColor(int color) {
        this.labelView.setTextColor(color);
    }
}
