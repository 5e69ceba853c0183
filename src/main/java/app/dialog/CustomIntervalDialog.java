/*
 * Builds a non-cancelable dialog that offers preset keyframe intervals as radio buttons, plus a
 * last custom option whose number comes from a decimal text field beside it. The constructor fills
 * intervals, inflates the layout, finds the views and seeds selectedValue from the caller. Only
 * then does addOptions build the buttons, because it reads selectedValue to decide which one
 * starts checked. Tapping a preset copies its label into selectedValue, and the custom option is
 * re-read from the field when OK is pressed. OK hands selectedValue to the callback and closes,
 * while Cancel closes without reporting.
 */
package app.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import P.SurfaceRenderer;
import callback.DialogCallback;
import com.zaldarix.bcc.R;

public class CustomIntervalDialog extends BaseDialog implements View.OnClickListener {
    private TextView cancelButton;
    private RelativeLayout container;
    private EditText customInput;
    /**
     * Display labels that double as the reported values. A button's id is its index here, and the
     * custom button takes id intervals.length.
     */
    private String[] intervals;
    private TextView okButton;
    private RadioGroup optionGroup;
    /**
     * Text reported on OK. setHeaderTexts seeds it, and addOptions compares it against the labels
     * to choose the checked button.
     */
    private String selectedValue;

    public CustomIntervalDialog(Context context, String currentValue, DialogCallback callback) {
        super(context, callback);
        // Created before the layout is inflated, and only attached to the container inside
        // addOptions.
        this.customInput = new EditText(getContext());
        // Thirteen labels, in this order: the close label; 1, 2, 5, 10, 20 and 30 frames; 1, 5 and
        // 10 minutes; then 1, 4 and 24 hours. The custom button therefore gets id 13.
        this.intervals = new String[]{this.context.getResources().getString(R.string.generic_close), "1 " + this.context.getResources().getString(R.string.keyframe_frames), "2 " + this.context.getResources().getString(R.string.keyframe_frames), "5 " + this.context.getResources().getString(R.string.keyframe_frames), "10 " + this.context.getResources().getString(R.string.keyframe_frames), "20 " + this.context.getResources().getString(R.string.keyframe_frames), "30 " + this.context.getResources().getString(R.string.keyframe_frames), "1 " + this.context.getResources().getString(R.string.keyframe_minute), "5 " + this.context.getResources().getString(R.string.keyframe_minute), "10 " + this.context.getResources().getString(R.string.keyframe_minute), "1 " + this.context.getResources().getString(R.string.keyframe_hour), "4 " + this.context.getResources().getString(R.string.keyframe_hour), "24 " + this.context.getResources().getString(R.string.keyframe_hour)};
        setContentView(R.layout.dialog_single);
        setCancelable(false);
        findViews();
        // Must run before setListeners, because addOptions reads selectedValue both for the
        // checked state and to pre-fill the field.
        setHeaderTexts(currentValue);
        setListeners();
    }

    /**
     * Adds one button per preset, then the custom button, then a row holding the field and a
     * frames label. It relies on findViews having set optionGroup and container.
     */
    private void addOptions() {
        boolean found = false;
        for (int i = 0; i < this.intervals.length; i++) {
            final RadioButton radioButton = new RadioButton(getContext());
            radioButton.setButtonDrawable(R.drawable.style_multi_choice);
            RadioGroup.LayoutParams rp = new RadioGroup.LayoutParams(-2, -2);
            rp.setMargins(0, 20, 0, 20);
            radioButton.setLayoutParams(rp);
            radioButton.setPadding(radioButton.getPaddingLeft() + 30, radioButton.getPaddingTop(), radioButton.getPaddingRight(), radioButton.getPaddingBottom());
            radioButton.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
            radioButton.setText(this.intervals[i]);
            radioButton.setTextColor(getContext().getResources().getColor(R.color.black));
            // Using the index as the id lets the click listener below map the button back to its
            // label.
            radioButton.setId(i);
            // Exact string match. A value such as "7.5 " plus the frames unit matches no preset,
            // so found stays false and the custom button is checked instead.
            if (this.intervals[i].equals(this.selectedValue)) {
                radioButton.setChecked(true);
                found = true;
            }
            radioButton.setOnClickListener(new View.OnClickListener() { // from class: app.dialog.CustomIntervalDialog.1
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    CustomIntervalDialog.this.selectedValue = CustomIntervalDialog.this.intervals[radioButton.getId()];
                }
            });
            this.optionGroup.addView(radioButton);
        }
        // extra option whose value comes from the text field next to it
        final RadioButton customRadio = new RadioButton(getContext());
        customRadio.setButtonDrawable(R.drawable.style_multi_choice);
        RadioGroup.LayoutParams rp2 = new RadioGroup.LayoutParams(-2, -2);
        rp2.setMargins(0, 20, 0, 20);
        customRadio.setLayoutParams(rp2);
        customRadio.setPadding(customRadio.getPaddingLeft() + 30, customRadio.getPaddingTop(), customRadio.getPaddingRight(), customRadio.getPaddingBottom());
        customRadio.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
        customRadio.setTextColor(getContext().getResources().getColor(R.color.black));
        // onClick compares getCheckedRadioButtonId against this id to detect the custom choice.
        customRadio.setId(this.intervals.length);
        if (!found) {
            customRadio.setChecked(true);
        }
        customRadio.setOnClickListener(new View.OnClickListener() { // from class: app.dialog.CustomIntervalDialog.2
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                try {
                    // Typing "3" and tapping gives "3.0 " plus the frames unit. String.format uses
                    // the default locale, so the decimal separator follows the device settings.
                    CustomIntervalDialog.this.selectedValue = String.format("%.1f", Float.valueOf(CustomIntervalDialog.this.customInput.getText().toString())) + " " + CustomIntervalDialog.this.context.getResources().getString(R.string.keyframe_frames);
                } catch (NumberFormatException e) {
                    // keep the current value until the field holds a number
                }
            }
        });
        this.optionGroup.addView(customRadio);
        LinearLayout customRow = new LinearLayout(getContext());
        // 0 is horizontal, so the field and its suffix label sit side by side.
        customRow.setOrientation(0);
        RelativeLayout.LayoutParams rp3 = new RelativeLayout.LayoutParams(-2, -2);
        rp3.setMargins(60, 0, 0, 0);
        // Rule 8 is ALIGN_BOTTOM, which lines the row up with the bottom of the option group,
        // where the custom button was added last. The 60 left margin indents the row.
        rp3.addRule(8, R.id.single_option_group);
        customRow.setLayoutParams(rp3);
        this.customInput.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
        // Caps the entry at 10 characters.
        this.customInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        // The field is pre-filled either with the number SurfaceRenderer.findIntervalValue returns or, when it
        // returns -1, with the text before the first space. For example, "5 " plus the minute unit
        // gives "5".
        int c = SurfaceRenderer.findIntervalValue(this.selectedValue, 1);
        if (c != -1) {
            this.customInput.setText(String.valueOf(c));
        } else {
            String[] pieces = this.selectedValue.split(" ");
            this.customInput.setText(pieces[0]);
        }
        // 8194 is the number class plus the decimal flag, so the field accepts decimal numbers.
        this.customInput.setInputType(8194);
        this.customInput.setOnFocusChangeListener(new View.OnFocusChangeListener() { // from class: app.dialog.CustomIntervalDialog.3
            @Override // android.view.View.OnFocusChangeListener
            public void onFocusChange(View v, boolean hasFocus) {
                // Fires both on gaining and on losing focus. Checking a button from code does not
                // call its click listener, so selectedValue is not updated here; onClick re-reads
                // the field whenever the custom button is checked.
                customRadio.setChecked(true);
            }
        });
        this.customInput.setTextColor(getContext().getResources().getColor(R.color.black));
        customRow.addView(this.customInput);
        TextView suffixLabel = new TextView(getContext());
        suffixLabel.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
        RelativeLayout.LayoutParams rp4 = new RelativeLayout.LayoutParams(-2, -2);
        rp4.setMargins(10, 0, 0, 0);
        suffixLabel.setLayoutParams(rp4);
        suffixLabel.setText(this.context.getResources().getString(R.string.keyframe_frames));
        suffixLabel.setTextColor(getContext().getResources().getColor(R.color.black));
        customRow.addView(suffixLabel);
        this.container.addView(customRow);
    }

    public void findViews() {
        this.cancelButton = (TextView) findViewById(R.id.single_cancel);
        this.okButton = (TextView) findViewById(R.id.single_submit);
        this.optionGroup = (RadioGroup) findViewById(R.id.single_option_group);
        this.container = (RelativeLayout) findViewById(R.id.single_container);
    }

    public void setHeaderTexts(String defaultValue) {
        String title = this.context.getResources().getString(R.string.keyframe_interval);
        ((TextView) findViewById(R.id.single_headline)).setText(title);
        String description = this.context.getResources().getString(R.string.keyframe_minimum);
        ((TextView) findViewById(R.id.single_description)).setText(description);
        // Only stores the value; the argument is not shown in the header.
        this.selectedValue = defaultValue;
    }

    public void setListeners() {
        this.cancelButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);
        // The options are built here, so everything addOptions needs must already be set.
        addOptions();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.single_cancel /* 2131296327 */:
            // Any id other than submit falls through to here and closes without calling the
            // callback.
            default:
                close();
                break;
            case R.id.single_submit /* 2131296535 */:
                // True whenever the custom button is checked, whether by a tap, by focus on the
                // field, or because no preset matched at the start.
                if (this.optionGroup.getCheckedRadioButtonId() == this.intervals.length) {
                    String value = this.customInput.getText().toString();
                    if (value.equals("") || value.equals(null)) {
                        // An empty field reports zero frames rather than keeping the previous
                        // value.
                        this.selectedValue = "0 " + this.context.getResources().getString(R.string.keyframe_frames);
                    } else {
                        try {
                            this.selectedValue = String.format("%.1f", Float.valueOf(this.customInput.getText().toString())) + " " + this.context.getResources().getString(R.string.keyframe_frames);
                        } catch (NumberFormatException e) {
                            // non-numeric text keeps the current value
                        }
                    }
                }
                // When a preset is checked, selectedValue holds whatever its last click stored, or
                // the initial value if the user never tapped.
                this.listener.onConfirm(this.selectedValue);
                close();
                break;
        }
    }
}
