/*
 * Lets the user pick one of three delay modes, sends it through the attached BleCommander, and
 * reports CameraState.getDelayLabel() once onCommandResult arrives. The constructor binds the
 * views, installs the group listener, then checks the radio for CameraState.getDelayMode() and
 * registers itself with CameraLink. attachController must run before OK, since submit calls
 * sendMode on the stored controller; attachController also makes this dialog the controller's
 * listener. OK shows a progress dialog and leaves this dialog open until onCommandResult dismisses
 * the progress, closes and calls the callback.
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

public class TripleChoiceDialog extends BaseDialog implements View.OnClickListener, CommandListener {
    private TextView cancelButton;
    private TextView okButton;
    private BleCommander controller;
    private RadioButton firstRadio;
    private RadioButton secondRadio;
    private RadioButton thirdRadio;
    /**
     * 0, 1 or 2, as mapped in setListeners; it is sent as is on OK.
     */
    private int selectedMode;
    /**
     * Created on first show and reused afterwards.
     */
    private LoadingDialog progressDialog = null;
    private RadioGroup modeGroup = null;

    public TripleChoiceDialog(Context context, String value, DialogCallback callback) {
        super(context, callback);
        setContentView(R.layout.dialog_shooping);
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
        // Neither argument is checked, so any result ends the wait.
        dismissProgress();
        close();
        if (this.listener != null) {
            String delayText = CameraState.getDelayLabel();
            this.listener.onConfirm(delayText);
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
        this.modeGroup = (RadioGroup) findViewById(R.id.rg_modesettings);
        this.firstRadio = (RadioButton) findViewById(R.id.shopping_close);
        this.secondRadio = (RadioButton) findViewById(R.id.shopping_third);
        this.thirdRadio = (RadioButton) findViewById(R.id.shopping_fifth);
        this.cancelButton = (TextView) findViewById(R.id.single_cancel);
        this.okButton = (TextView) findViewById(R.id.single_submit);
    }

    /**
     * The argument is unused; the current mode comes from CameraState. Since setListeners already
     * ran, checking a radio here also fires the group listener with the same mode.
     */
    public void restoreSelection(String selection) {
        CameraLink.setCallback(this);
        int mode = CameraState.getDelayMode();
        if (mode == 0) {
            this.firstRadio.setChecked(true);
        } else if (mode == 1) {
            this.secondRadio.setChecked(true);
        } else if (mode == 2) {
            this.thirdRadio.setChecked(true);
        }
        // A mode outside 0 to 2 checks no radio, but it is still kept and sent if OK is pressed
        // without a tap.
        this.selectedMode = mode;
    }

    public void attachController(BleCommander controller) {
        this.controller = controller;
        controller.setListener(this);
    }

    public void setListeners() {
        this.modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { // from class: app.dialog.TripleChoiceDialog.1
            @Override // android.widget.RadioGroup.OnCheckedChangeListener
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // shopping_close gives 0, shopping_third 1 and shopping_fifth 2, matching
                // restoreSelection. The order of the cases here is not the mode order.
                switch (checkedId) {
                    case R.id.shopping_close /* 2131296308 */:
                        TripleChoiceDialog.this.selectedMode = 0;
                        break;
                    case R.id.shopping_fifth /* 2131296446 */:
                        TripleChoiceDialog.this.selectedMode = 2;
                        break;
                    case R.id.shopping_third /* 2131296309 */:
                        TripleChoiceDialog.this.selectedMode = 1;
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
                this.controller.sendMode(this.selectedMode);
                break;
        }
    }
}
