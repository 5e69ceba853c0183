/*
 * populateOptions builds the radio list from three string resources and preselects the one whose
 * FileUtils.formatRate value equals the caller's selection. selectedIndex starts at 0 and changes
 * only through a match or a tap. OK with no match and no tap therefore reports formatRate(0).
 * Cancel closes without calling the callback, and clicks on other views do nothing.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ble.FileUtils;
import callback.DialogCallback;
import com.zaldarix.bcc.R;

/**
 * Shows three fixed options as radio buttons and reports the chosen one through the callback as
 * FileUtils.formatRate of its position, not as the label text.
 */
public class SingleChoiceDialog extends BaseDialog implements View.OnClickListener {
    private TextView cancelButton;
    private TextView confirmButton;
    /**
     * Labels in display order; each list position is the index given to FileUtils.formatRate.
     */
    private List options;
    private RadioGroup optionGroup;
    /**
     * Index of the chosen option; as an int field it defaults to 0.
     */
    private int selectedIndex;

    public SingleChoiceDialog(Context context, String selection, DialogCallback callback) {
        super(context, callback);
        this.options = new ArrayList();
        setContentView(R.layout.dialog_single);
        findViews();
        setListeners();
        populateOptions(selection);
    }

    public void findViews() {
        this.cancelButton = (TextView) findViewById(R.id.single_cancel);
        this.confirmButton = (TextView) findViewById(R.id.single_submit);
        this.optionGroup = (RadioGroup) findViewById(R.id.single_option_group);
    }

    public void populateOptions(String selection) {
        String title = this.context.getResources().getString(R.string.multi_option_rf);
        ((TextView) findViewById(R.id.single_headline)).setText(title);
        this.options.add(this.context.getResources().getString(R.string.default_text));
        this.options.add(this.context.getResources().getString(R.string.close));
        // The third label appends its note in parentheses, so it can be long.
        this.options.add(this.context.getResources().getString(R.string.rf_afterwhile) + " ( " + this.context.getResources().getString(R.string.rf_afterwhile_note) + " ) ");
        // The option order is fixed: index 0, 1 and 2 here are the same indexes passed to
        // FileUtils.formatRate, so reordering the adds changes what gets reported.
        int size = this.options.size();
        for (int i = 0; i < size; i++) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setButtonDrawable(R.drawable.style_multi_choice);
            // -1 is MATCH_PARENT width, which lets long labels wrap inside the dialog.
            RadioGroup.LayoutParams rp = new RadioGroup.LayoutParams(-1, -2);
            rp.setMargins(0, 20, 0, 20);
            radioButton.setLayoutParams(rp);
            // 48 is Gravity.TOP, so the indicator lines up with the first line of a wrapped label.
            radioButton.setGravity(48);
            radioButton.setPadding(radioButton.getPaddingLeft() + 30, radioButton.getPaddingTop(), radioButton.getPaddingRight(), radioButton.getPaddingBottom());
            radioButton.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
            radioButton.setText((CharSequence) this.options.get(i));
            radioButton.setTextColor(getContext().getResources().getColor(R.color.black));
            radioButton.setId(i);
            // An empty selection never matches, which leaves selectedIndex at 0 with nothing
            // checked.
            if (!TextUtils.isEmpty(selection) && TextUtils.equals(selection, FileUtils.formatRate(i))) {
                this.selectedIndex = i;
                radioButton.setChecked(true);
            }
            // Copied to a final local so the listener captures this button's position.
            final int index = i;
            radioButton.setOnClickListener(new View.OnClickListener() { // from class: app.dialog.SingleChoiceDialog.1
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    SingleChoiceDialog.this.selectedIndex = index;
                }
            });
            this.optionGroup.addView(radioButton);
        }
    }

    public void setListeners() {
        this.cancelButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.single_cancel:
                close();
                break;
            case R.id.single_submit:
                // Reports formatRate of the index, not the label text shown.
                this.listener.onConfirm(FileUtils.formatRate(this.selectedIndex));
                close();
                break;
        }
    }
}
