/*
 * Shows five frame-rate choices as radio buttons and, on OK, reports the bare number of the chosen
 * one, such as "15" for "15 FPS". The constructor seeds selectedValue from the caller before
 * populateOptions runs, so a matching value starts checked. If nothing matches, no button is
 * checked and OK returns the caller's value unchanged. Cancel, and a click on any other view,
 * close without reporting.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import callback.DialogCallback;
import com.zaldarix.bcc.R;

public class FrameRateDialog extends BaseDialog implements View.OnClickListener {
    private TextView cancelButton;
    private TextView okButton;
    /**
     * Shown labels, parallel by index to values.
     */
    private String[] labels;
    private RadioGroup optionGroup;
    private String selectedValue;
    private String[] values;

    public FrameRateDialog(Context context, String currentValue, DialogCallback callback) {
        super(context, callback);
        this.labels = new String[]{"5 FPS", "10 FPS", "15 FPS", "20 FPS", "30 FPS"};
        // Reported values. Keep the same length and order as labels, since a button's id indexes
        // both arrays.
        this.values = new String[]{"5", "10", "15", "20", "30"};
        setContentView(R.layout.dialog_single);
        findViews();
        setHeaderTexts(currentValue);
        setListeners();
    }

    private void populateOptions() {
        for (int i = 0; i < this.labels.length; i++) {
            final RadioButton radioButton = new RadioButton(getContext());
            radioButton.setButtonDrawable(R.drawable.style_multi_choice);
            RadioGroup.LayoutParams rp = new RadioGroup.LayoutParams(-2, -2);
            rp.setMargins(0, 20, 0, 20);
            radioButton.setLayoutParams(rp);
            radioButton.setPadding(radioButton.getPaddingLeft() + 30, radioButton.getPaddingTop(), radioButton.getPaddingRight(), radioButton.getPaddingBottom());
            radioButton.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
            radioButton.setText(this.labels[i]);
            radioButton.setTextColor(getContext().getResources().getColor(R.color.black));
            radioButton.setId(i);
            // Compared against values, not labels, so the caller must pass "20", not "20 FPS".
            if (this.values[i].equals(this.selectedValue)) {
                radioButton.setChecked(true);
            }
            radioButton.setOnClickListener(new View.OnClickListener() { // from class: app.dialog.FrameRateDialog.1
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    FrameRateDialog.this.selectedValue = FrameRateDialog.this.values[radioButton.getId()];
                }
            });
            this.optionGroup.addView(radioButton);
        }
    }

    public void findViews() {
        this.cancelButton = (TextView) findViewById(R.id.single_cancel);
        this.okButton = (TextView) findViewById(R.id.single_submit);
        this.optionGroup = (RadioGroup) findViewById(R.id.single_option_group);
    }

    public void setHeaderTexts(String defaultValue) {
        String title = this.context.getResources().getString(R.string.keyframe_framerate);
        ((TextView) findViewById(R.id.single_headline)).setText(title);
        String description = this.context.getResources().getString(R.string.keyframes_rate_select);
        ((TextView) findViewById(R.id.single_description)).setText(description);
        // Must run before setListeners, whose populateOptions reads selectedValue.
        this.selectedValue = defaultValue;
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
            default:
                close();
                break;
            case R.id.single_submit /* 2131296535 */:
                // selectedValue is the last tapped value, or the constructor argument if nothing
                // was tapped.
                this.listener.onConfirm(this.selectedValue);
                close();
                break;
        }
    }
}
