/*
 * Fills an input with the current SSID. On submit, the typed text is sent through the BleCommander
 * and kept. The next command result closes the dialog and confirms with that text.
 */
package dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.ble.BleCommander;
import app.ble.CommandListener;
import app.dialog.BaseDialog;
import callback.DialogCallback;
import com.zaldarix.bcc.R;

/**
 * Edits the camera's Wi-Fi name (SSID) and sends it with sendLabel; the dialog closes when the
 * camera answers, and reports the sent name.
 */
public class SsidDialog extends BaseDialog implements View.OnClickListener, CommandListener {
    private EditText nameInput;
    private BleCommander controller;
    private String sentName;

    public SsidDialog(Context context, String ssid, DialogCallback callback) {
        super(context, callback);
        setContentView(R.layout.dialog_ssid);
        nameInput = (EditText) findViewById(R.id.name_input);
        nameInput.setText(ssid);
        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.submit_btn).setOnClickListener(this);
    }

    /**
     * Must be called before submit, since the controller is null until then; it also makes this
     * dialog the controller's listener.
     */
    public void setController(BleCommander controller) {
        this.controller = controller;
        controller.setListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel is reported before the dialog closes.
            case R.id.close_btn:
                listener.onCancel();
                close();
                break;
            case R.id.submit_btn:
                sentName = nameInput.getText().toString();
                controller.sendLabel(sentName);
                break;
        }
    }

    /**
     * Any command and value count as the answer; both are ignored.
     */
    @Override
    public void onCommandResult(int command, int value) {
        close();
        if (listener != null) {
            listener.onConfirm(sentName);
        }
    }

    /**
     * Value and raw frame events are ignored.
     */
    @Override
    public void onValueReceived(int status) {
    }

    @Override
    public void onRawFrame(int command, int index, int offset, int length, byte[] data) {
    }
}
