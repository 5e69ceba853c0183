/*
 * Starts from the mode that CameraState.getPixelHeight reports and follows the radio choice in
 * selectedMode. On confirm it shows a LoadingDialog and asks the BleCommander to
 * requestEntryDetail for that mode. The dialog registers itself as the callback with CameraLink in
 * initMode and as the listener with the commander in setPresenter. setPresenter must be called
 * before confirm is tapped, because onClick sends through presenter.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaldarix.bcc.R;

import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;
import callback.DialogCallback;
import app.camera.protocol.CameraState;

/**
 * Dialog that lets the user pick one of three modes and sends the choice to the camera.
 * When the camera answers, the listener gets the label from {@link CameraState#getPixelLabel()}.
 */
public class NameInputDialog extends BaseDialog implements
        View.OnClickListener,
        CommandListener {
    private TextView cancelButton;
    private TextView confirmButton;
    private RadioGroup radioGroup;
    private RadioButton modeZeroButton;
    private RadioButton modeOneButton;
    private RadioButton modeTwoButton;
    /**
     * Sent on confirm: 0, 1 or 2 after a radio change, otherwise the raw value that initMode read.
     */
    private int selectedMode;
    private BleCommander presenter;
    /**
     * Created on the first confirm and reused for later ones.
     */
    private LoadingDialog progressDialog;

    public NameInputDialog(Context context, String title, DialogCallback listener) {
        super(context, listener);
        setContentView(R.layout.custom_name_input_device);
        findViews();
        setListeners();
        initMode(title);
    }

    @Override
    public void onCommandResult(int commandType, int resultCode) {
        dismissProgress();
        close();
        if (listener != null) {
            String filename = CameraState.getPixelLabel();
            listener.onConfirm(filename);
        }
    }

    /**
     * Raw frames and single values play no part in this dialog.
     */
    @Override
    public void onRawFrame(int arg1, int arg2, int arg3, int arg4, byte[] data) {

    }

    @Override
    public void onValueReceived(int value) {

    }

    private void dismissProgress() {
        // These checks let it run even when no progress dialog was ever shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(context);
        }
        progressDialog.show();
    }

    public void findViews() {
        cancelButton = (TextView) findViewById(R.id.close_btn);
        confirmButton = (TextView) findViewById(R.id.submit_btn);
        radioGroup = (RadioGroup) findViewById(R.id.mode_group);
        modeZeroButton = (RadioButton) findViewById(R.id.mode_0);
        modeOneButton = (RadioButton) findViewById(R.id.mode_1);
        modeTwoButton = (RadioButton) findViewById(R.id.mode_2);
    }

    public void initMode(String title) {
        CameraLink.setCallback(this);
        int mode = CameraState.getPixelHeight();
        // A mode outside 0..2 leaves every button unchecked, yet selectedMode still takes it, and
        // it is sent unchanged unless the user picks a button.
        switch (mode) {
            case 0:
                modeZeroButton.setChecked(true);
                break;
            case 1:
                modeOneButton.setChecked(true);
                break;
            case 2:
                modeTwoButton.setChecked(true);
                break;
        }
        selectedMode = mode;
    }

    public void setPresenter(BleCommander presenter) {
        this.presenter = presenter;
        // Replies from the commander come back through onCommandResult, which closes both dialogs.
        presenter.setListener(this);
    }

    public void setListeners() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                switch (checkedId) {
                    case R.id.mode_0:
                        selectedMode = 0;
                        break;
                    case R.id.mode_1:
                        selectedMode = 1;
                        break;
                    case R.id.mode_2:
                        selectedMode = 2;
                        break;
                }
            }
        });
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                // Cancel calls onCancel with no null check, so a callback must be supplied.
                listener.onCancel();
                close();
                break;
            case R.id.submit_btn:
                // The dialog stays open after submit until onCommandResult closes it.
                showProgress();
                presenter.requestEntryDetail(selectedMode);
                break;
        }
    }
}
