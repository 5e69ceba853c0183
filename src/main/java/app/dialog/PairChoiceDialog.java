/*
 * Lets the user pick one of two modes, sends the choice through the attached BleCommander, and
 * reports CameraState.getBatteryLabel() once onCommandResult arrives. The constructor binds the
 * views, installs the listeners, then checks the radio for the current mode from CameraState and
 * registers itself with CameraLink as the callback. attachController must be called before OK is
 * pressed, because submit uses the stored controller; attachController also makes this dialog the
 * controller's listener. OK shows a progress dialog and leaves this dialog open until
 * onCommandResult dismisses the progress, closes and calls the callback.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;
import app.camera.protocol.CameraState;
import callback.DialogCallback;
import com.zaldarix.bcc.R;

public class PairChoiceDialog extends BaseDialog implements View.OnClickListener, CommandListener {
    private TextView cancelButton;
    private TextView okButton;
    private BleCommander controller;
    private RadioButton firstRadio;
    private RadioButton secondRadio;
    /**
     * 0 for the first radio, 1 for the second. It is passed to requestEntry on OK.
     */
    private int selectedMode;
    /**
     * Created on first show and reused afterwards.
     */
    private LoadingDialog progressDialog = null;
    private RadioGroup modeGroup = null;

    public PairChoiceDialog(Context context, String value, DialogCallback callback) {
        super(context, callback);
        setContentView(R.layout.dialog_modesettings);
        findViews();
        setListeners();
        restoreSelection(value);
    }

    @Override // app.ble.CommandListener
    public void onRawFrame(int command, int requestId, int status, int extra, byte[] data) {
    }

    @Override // app.ble.CommandListener
    public void onValueReceived(int resultCode) {
    }

    @Override // app.ble.CommandListener
    public void onCommandResult(int command, int status) {
        // The command and status arguments are not inspected, so any result ends the wait.
        dismissProgress();
        close();
        if (this.listener != null) {
            String modeText = CameraState.getBatteryLabel();
            this.listener.onConfirm(modeText);
        }
    }

    private void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    private void showProgress() {
        if (this.progressDialog == null) {
            this.progressDialog = new LoadingDialog(this.context);
        }
        this.progressDialog.show();
    }

    public void findViews() {
        this.cancelButton = (TextView) findViewById(R.id.single_cancel);
        this.okButton = (TextView) findViewById(R.id.single_submit);
        this.modeGroup = (RadioGroup) findViewById(R.id.rg_modesettings);
        this.firstRadio = (RadioButton) findViewById(R.id.modesettings_first);
        this.secondRadio = (RadioButton) findViewById(R.id.modesettings_second);
    }

    /**
     * The argument is not used; the mode comes from CameraState. Because setListeners has already
     * run, checking a radio here also fires the group listener, which sets the same mode.
     */
    public void restoreSelection(String selection) {
        CameraLink.setCallback(this);
        int mode = CameraState.getBatteryPercent();
        switch (mode) {
            case 0:
                this.firstRadio.setChecked(true);
                break;
            case 1:
                this.secondRadio.setChecked(true);
                break;
        }
        // A mode other than 0 or 1 checks neither radio. selectedMode still keeps that value and
        // sends it if OK is pressed without a tap.
        this.selectedMode = mode;
    }

    public void attachController(BleCommander controller) {
        this.controller = controller;
        controller.setListener(this);
    }

    public void setListeners() {
        this.modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { // from class: app.dialog.PairChoiceDialog.1
            @Override // android.widget.RadioGroup.OnCheckedChangeListener
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // modesettings_first gives 0 and modesettings_second gives 1, the same mapping
                // restoreSelection uses.
                switch (checkedId) {
                    case R.id.modesettings_first /* 2131296261 */:
                        PairChoiceDialog.this.selectedMode = 0;
                        break;
                    case R.id.modesettings_second /* 2131296263 */:
                        PairChoiceDialog.this.selectedMode = 1;
                        break;
                }
            }
        });
        this.cancelButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.single_cancel /* 2131296327 */:
                // Cancel reports onCancel first, so the caller learns the dialog ended without a
                // choice.
                this.listener.onCancel();
                close();
                break;
            case R.id.single_submit /* 2131296535 */:
                // the dialog closes once the device answers in onCommandResult
                showProgress();
                this.controller.requestEntry(this.selectedMode);
                break;
        }
    }
}
