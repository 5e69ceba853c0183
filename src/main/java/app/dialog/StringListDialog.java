/*
 * Lists scene names from SceneStore as radio buttons and reports the chosen name on OK. Each raw
 * name passes through FileUtils.formatSceneName, and both preselection and the reported value use
 * that formatted text, not the raw name. A null name array leaves the group empty. selectedValue
 * is set only by a match or a tap, so OK without either reports null. Cancel closes without
 * calling the callback.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.ble.FileUtils;
import app.files.SceneStore;
import callback.DialogCallback;
import com.zaldarix.bcc.R;

public class StringListDialog extends BaseDialog implements View.OnClickListener {
    private TextView cancelButton;
    private TextView okButton;
    private RadioGroup optionGroup;
    private String selectedValue;

    public StringListDialog(Context context, String selection, DialogCallback callback) {
        super(context, callback);
        setContentView(R.layout.dialog_single);
        findViews();
        setListeners();
        populateOptions(selection);
    }

    public void findViews() {
        this.cancelButton = (TextView) findViewById(R.id.single_cancel);
        this.okButton = (TextView) findViewById(R.id.single_submit);
        this.optionGroup = (RadioGroup) findViewById(R.id.single_option_group);
    }

    public void populateOptions(String selection) {
        String headline = this.context.getResources().getString(R.string.scene_title);
        ((TextView) findViewById(R.id.single_headline)).setText(headline);
        // A new SceneStore is created on every call.
        String[] sceneNames = new SceneStore().getSceneNames();
        if (sceneNames != null) {
            int length = sceneNames.length;
            for (int i = 0; i < length; i++) {
                String name = FileUtils.formatSceneName(sceneNames[i]);
                final RadioButton radioButton = new RadioButton(getContext());
                radioButton.setButtonDrawable(R.drawable.style_multi_choice);
                RadioGroup.LayoutParams rp = new RadioGroup.LayoutParams(-2, -2);
                rp.setMargins(0, 20, 0, 20);
                radioButton.setLayoutParams(rp);
                radioButton.setPadding(radioButton.getPaddingLeft() + 30, radioButton.getPaddingTop(), radioButton.getPaddingRight(), radioButton.getPaddingBottom());
                radioButton.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
                radioButton.setText(name);
                radioButton.setTextColor(getContext().getResources().getColor(R.color.black));
                // Ids are just list positions; the listener reads the button's text instead.
                radioButton.setId(i);
                // An empty selection never matches, so nothing starts checked.
                if (!TextUtils.isEmpty(selection) && TextUtils.equals(selection, name)) {
                    this.selectedValue = selection;
                    radioButton.setChecked(true);
                }
                radioButton.setOnClickListener(new View.OnClickListener() { // from class: app.dialog.StringListDialog.1
                    @Override // android.view.View.OnClickListener
                    public void onClick(View v) {
                        // Reads the displayed, formatted name back from the button.
                        StringListDialog.this.selectedValue = radioButton.getText().toString();
                    }
                });
                this.optionGroup.addView(radioButton);
            }
        }
    }

    public void setListeners() {
        this.cancelButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.single_cancel /* 2131296327 */:
                close();
                break;
            case R.id.single_submit /* 2131296535 */:
                this.listener.onConfirm(this.selectedValue);
                close();
                break;
        }
    }
}
