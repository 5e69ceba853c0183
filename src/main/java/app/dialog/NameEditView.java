/*
 * Edits a name and, on confirm, stores it through DeviceNameStore. startingName is the key handed
 * to the store, newName fills the input and is what the edited text is compared against, and
 * isDeviceName chooses update over insert. Empty input, or a name already stored as a custom name,
 * shows a long toast and leaves the dialog open for another try.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldarix.bcc.R;

import callback.DialogCallback;
import app.files.DeviceNameStore;

public class NameEditView extends BaseDialog implements View.OnClickListener{
    private TextView cancelButton;
    private TextView confirmButton;
    private EditText nameInput;
    private String oldName;
    private String originalValue;
    private boolean isNewName;

    public NameEditView(Context context, String startingName, String newName,boolean isDeviceName, DialogCallback listener) {
        super(context, listener);
        setContentView(R.layout.custom_name_edit);
        findViews();
        setListeners();
        oldName = startingName;
        originalValue = newName;
        isNewName = isDeviceName;
        setInput(newName);
    }

    public void findViews() {
        nameInput = (EditText) findViewById(R.id.name_input);
        cancelButton = (TextView) findViewById(R.id.close_btn);
        confirmButton = (TextView) findViewById(R.id.submit_btn);
    }

    public void setInput(String title) {
        nameInput.setText(title);
    }

    public void setListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                close();
                break;
            case R.id.submit_btn:
                // Only trailing whitespace is stripped, e.g. " Cam 1 " becomes " Cam 1".
                String newName = nameInput.getText().toString().replaceAll("\\s+$", "");
                if (TextUtils.isEmpty(newName)) {
                    Toast.makeText(context, "不可為空", Toast.LENGTH_LONG).show();
                    return;
                }
                // An unchanged name closes without touching the store or the listener.
                if (!TextUtils.equals(originalValue, newName)) {
                    if (new DeviceNameStore().existsByCustomName(newName)) {
                        Toast.makeText(context, "不可重覆", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // True renames the custom name stored for oldName; false inserts a new pairing
                    // of oldName and the name.
                    if(isNewName)
                        new DeviceNameStore().updateCustomName(oldName, newName);
                    else
                        new DeviceNameStore().insertDeviceName(oldName, newName);
                    // listener is used here without a null check, so this dialog needs a callback.
                    listener.onConfirm(newName);
                    close();
                } else {
                    close();
                }
        }
    }
}
