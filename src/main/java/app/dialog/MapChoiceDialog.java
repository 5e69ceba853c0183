/*
 * Turns a map of modes into radio buttons and returns the chosen display name on OK. loadOptions
 * fetches the map from SurfaceRenderer, reorders it by integer key through a TreeMap, seeds the
 * current choice and sets the headline. setListeners then builds one button per entry, so
 * loadOptions must come first. Each button carries its map key as a tag, and a tap looks the name
 * back up through that tag. Cancel closes without reporting, and clicks on any other view are
 * ignored.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import P.SurfaceRenderer;
import callback.DialogCallback;
import com.zaldarix.bcc.R;

/**
 * Lists the mode names from SurfaceRenderer.getEvDisplayMap in ascending integer-key order and reports the
 * chosen name, not its key.
 */
public class MapChoiceDialog extends BaseDialog implements View.OnClickListener {
    private TextView cancelButton;
    private TextView okButton;
    private RadioGroup optionGroup;
    /**
     * Holds a display name, not a map key; it is compared with, and set from, the map's values.
     */
    private String selectedKey;
    private List keys;
    /**
     * Starts as an empty HashMap and is replaced by the sorted copy in loadOptions.
     */
    private Map valueMap;

    public MapChoiceDialog(Context context, String selection, DialogCallback callback) {
        super(context, callback);
        this.keys = new ArrayList();
        this.valueMap = new HashMap();
        setContentView(R.layout.dialog_single);
        findViews();
        loadOptions(selection);
        setListeners();
    }

    // returns a copy ordered by integer key, or null when there is nothing to show
    private Map sortByKey(Map source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        // The comparator casts every key to Integer, so a source map with non-Integer keys throws
        // ClassCastException here.
        Map<Integer, String> sorted = new TreeMap<>(new IntegerComparator());
        sorted.putAll(source);
        return sorted;
    }

    /**
     * Natural ascending order: keys 3, 1 and 2 iterate as 1, 2, 3.
     */
    class IntegerComparator implements Comparator {
        @Override // java.util.Comparator
        public int compare(Object a, Object b) {
            return compareValues((Integer) a, (Integer) b);
        }

        public int compareValues(Integer a, Integer b) {
            return a.compareTo(b);
        }
    }

    private void populateOptions() {
        int id = 0;
        // Walks the keys in TreeMap order, so ids 0, 1 and 2 follow ascending key order rather
        // than the source map's order.
        for (Object key : this.valueMap.keySet()) {
            final RadioButton radioButton = new RadioButton(getContext());
            radioButton.setButtonDrawable(R.drawable.style_multi_choice);
            RadioGroup.LayoutParams rp = new RadioGroup.LayoutParams(-2, -2);
            rp.setMargins(0, 20, 0, 20);
            radioButton.setLayoutParams(rp);
            radioButton.setPadding(radioButton.getPaddingLeft() + 30, radioButton.getPaddingTop(), radioButton.getPaddingRight(), radioButton.getPaddingBottom());
            radioButton.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
            radioButton.setText((CharSequence) this.valueMap.get(key));
            radioButton.setTextColor(getContext().getResources().getColor(R.color.black));
            int id2 = id + 1;
            radioButton.setId(id);
            // The tag, not the sequential id, ties the button back to its map entry.
            radioButton.setTag(key);
            // Compares names. A selection equal to no name leaves every button unchecked, and OK
            // then reports that selection unchanged.
            if (((String) this.valueMap.get(key)).equals(this.selectedKey)) {
                radioButton.setChecked(true);
            }
            radioButton.setOnClickListener(new View.OnClickListener() { // from class: app.dialog.MapChoiceDialog.1
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    MapChoiceDialog.this.selectedKey = (String) MapChoiceDialog.this.valueMap.get(radioButton.getTag());
                }
            });
            this.optionGroup.addView(radioButton);
            id = id2;
        }
    }

    public void findViews() {
        this.cancelButton = (TextView) findViewById(R.id.single_cancel);
        this.okButton = (TextView) findViewById(R.id.single_submit);
        this.optionGroup = (RadioGroup) findViewById(R.id.single_option_group);
    }

    public void loadOptions(String selection) {
        this.valueMap = sortByKey(SurfaceRenderer.getEvDisplayMap());
        String headline = this.context.getResources().getString(R.string.multi_option_mode);
        ((TextView) findViewById(R.id.single_headline)).setText(headline);
        this.selectedKey = selection;
    }

    public void setListeners() {
        this.cancelButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);
        populateOptions();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.single_cancel /* 2131296327 */:
                close();
                break;
            case R.id.single_submit /* 2131296535 */:
                this.listener.onConfirm(this.selectedKey);
                close();
                break;
        }
    }
}
