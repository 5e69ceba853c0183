/*
 * Builds three stacked white text rows in code: a larger one for the type name above two smaller
 * ones for the file count and the update date. Each row is filled through its own setter.
 */
package com.zaldarix.helper.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldarix.bve.R;

/**
 * A menu entry of the gallery: the folder's name, how many files it holds and when it last changed.
 */
public class GalleryMenuButton extends LinearLayout {
    private final TextView typeText;
    private final TextView countText;
    private final TextView dateText;

    public GalleryMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        typeText = addText(context, 20, R.id.menu_type);
        countText = addText(context, 14, R.id.menu_file_count);
        dateText = addText(context, 14, R.id.menu_update_date);
    }

    /**
     * setTextSize(float) takes sp. Each view is appended, so the order of calls fixes the
     * top-to-bottom order.
     */
    private TextView addText(Context context, float size, int id) {
        TextView text = new TextView(context);
        text.setId(id);
        text.setTextSize(size);
        text.setTextColor(0xFFFFFFFF);
        addView(text);
        return text;
    }

    /**
     * Takes a string resource id, not text.
     */
    public void setType(int stringRes) {
        typeText.setText(stringRes);
    }

    public void setFileCount(int count) {
        countText.setText(String.valueOf(count));
    }

    public void setUpdateDate(String date) {
        dateText.setText(date);
    }
}
