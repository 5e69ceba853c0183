/*
 * Row view inflated from button_item_spinner that pairs a name label with a Spinner; callers set
 * the label here and fetch the Spinner through getSpinner to attach their own adapters and
 * listeners.
 */
package com.zaldarix.bcc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldarix.application;
import com.zaldarix.bcc.R;

public class SpinnerItem extends FrameLayout {
    private TextView nameView;
    private Spinner spinner;

    public SpinnerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(application.getAppContext()).inflate(R.layout.button_item_spinner, this);
        this.nameView = (TextView) findViewById(R.id.name);
        this.spinner = (Spinner) findViewById(R.id.spinner);
    }

    /**
     * Returns the inflated Spinner itself, so changes callers make to it show in this row.
     */
    public Spinner getSpinner() {
        return this.spinner;
    }

    public void setName(int name) {
        this.nameView.setText(name);
    }

    public void setName(String name) {
        this.nameView.setText(name);
    }
}
