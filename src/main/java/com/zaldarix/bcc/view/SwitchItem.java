/*
 * Row view inflated from button_item_switch that pairs a name label with a SwitchButton from the
 * kyleduo switchbutton library, and exposes the check state, the enabled state and the switch
 * itself.
 */
package com.zaldarix.bcc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaldarix.application;
import com.zaldarix.bcc.R;
import com.kyleduo.switchbutton.SwitchButton;

public class SwitchItem extends FrameLayout {
    private TextView nameView;
    private SwitchButton switchButton;

    public SwitchItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(application.getAppContext()).inflate(R.layout.button_item_switch, this);
        this.nameView = (TextView) findViewById(R.id.name);
        this.switchButton = (SwitchButton) findViewById(R.id.switchButton);
    }

    public void setChecked(boolean checked) {
        this.switchButton.setChecked(checked);
    }

    /**
     * Hands callers the inflated switch so they can register their own change listeners on it.
     */
    public SwitchButton getButton() {
        return this.switchButton;
    }

    /**
     * Enables or disables only the switch; the name label and this container keep their own
     * enabled state.
     */
    public void setButtonEnabled(boolean enabled) {
        this.switchButton.setEnabled(enabled);
    }

    public void setName(int name) {
        this.nameView.setText(name);
    }

    public void setName(String name) {
        this.nameView.setText(name);
    }
}
