/*
 * Row view inflated from button_item_text that shows a name, a value text and an icon, with
 * helpers to hide the icon or the value and to read the value back as a String.
 */
package com.zaldarix.bcc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldarix.application;
import com.zaldarix.bcc.R;

public class TextItem extends FrameLayout {
    private ImageView iconView;
    private TextView nameView;
    private TextView valueView;

    public TextItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(application.getAppContext()).inflate(R.layout.button_item_text, this);
        this.nameView = (TextView) findViewById(R.id.name);
        this.valueView = (TextView) findViewById(R.id.value);
        this.iconView = (ImageView) findViewById(R.id.icon);
    }

    /**
     * INVISIBLE keeps the icon's space in the layout, so hiding it does not give its room to the
     * other views.
     */
    public void hideIcon() {
        this.iconView.setVisibility(View.INVISIBLE);
    }

    /**
     * Undoes hideIcon by making the same iconView visible again.
     */
    public void showArrow() {
        this.iconView.setVisibility(VISIBLE);
    }

    public void hideValue() {
        this.valueView.setVisibility(View.INVISIBLE);
    }

    public void setValueText(String text) {
        this.valueView.setText(text);
    }

    /**
     * Reads back whatever setValue or setValueText last put in the value view, converting its
     * CharSequence to a String.
     */
    public String getValue() {
        return this.valueView.getText().toString();
    }

    public void setName(int name) {
        this.nameView.setText(name);
    }

    /**
     * Same effect as setValueText; both overwrite the value view's text.
     */
    public void setValue(String value) {
        this.valueView.setText(value);
    }

    public void setName(String name) {
        this.nameView.setText(name);
    }
}
