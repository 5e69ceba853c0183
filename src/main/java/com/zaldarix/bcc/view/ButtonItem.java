/*
 * Row view that inflates button_item_button and shows two labels, a name and a button name, each
 * settable from a string resource id or a plain String.
 */
package com.zaldarix.bcc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaldarix.application;
import com.zaldarix.bcc.R;

public class ButtonItem extends FrameLayout {
    private TextView buttonNameView;
    private TextView nameView;

    public ButtonItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must contain views with the ids name and btnName; otherwise the fields stay
        // null and the setters fail.
        LayoutInflater.from(application.getAppContext()).inflate(R.layout.button_item_button, this);
        this.nameView = (TextView) findViewById(R.id.name);
        this.buttonNameView = (TextView) findViewById(R.id.btnName);
    }

    public void setBtnName(int btnName) {
        this.buttonNameView.setText(btnName);
    }

    public void setName(int name) {
        this.nameView.setText(name);
    }

    public void setBtnName(String btnName) {
        this.buttonNameView.setText(btnName);
    }

    public void setName(String name) {
        this.nameView.setText(name);
    }
}
