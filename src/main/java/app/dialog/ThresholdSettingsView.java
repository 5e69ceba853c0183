/*
 * Edits three settings, each chosen from the seven values in levels. A SeekBar's progress is the
 * index into levels, and its EditText shows that progress minus 3, so -3 to 3. initValues snaps
 * the three values read from CameraState to the nearest level and positions the bars. Confirm
 * shows a LoadingDialog and sends the three chosen level values through
 * BleCommander.sendThreeSettings. Any reply in onCommandResult dismisses the progress, calls
 * onConfirm with an empty string and closes.
 */
package app.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldarix.bcc.R;

import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;
import callback.DialogCallback;
import app.camera.protocol.CameraState;

public class ThresholdSettingsView extends BaseDialog implements
        View.OnClickListener,
        CommandListener {
    private SeekBar barOneSeek;
    /**
     * The bar position indexes this array, so every bar's range must stay within 0..6; e.g.
     * progress 3 sends 100 and shows 0.
     */
    private int[] levels = {60, 73, 86, 100, 113, 126, 140};
    private SeekBar barTwoSeek;
    private SeekBar barThreeSeek;
    private EditText barOneText;
    private EditText barTwoText;
    private EditText barThreeText;
    private TextView cancelButton;
    private TextView confirmButton;
    private boolean isUpdatingOne;
    /**
     * One-shot guard read by syncTextFromBar: when true, the next bar change leaves the text alone
     * and the flag is reset to false.
     */
    private boolean suppressListener;
    private LoadingDialog progressDialog;
    private BleCommander presenter;

    public ThresholdSettingsView(Context context, String title, DialogCallback listener) {
        super(context, listener);
        setContentView(R.layout.custom_darkness_settings);
        findViews();
        setListeners();
        initValues(title);
    }

    /**
     * Moving bar two rewrites its text; leaving its text field refills it through fixEmptyText if
     * it is empty or holds only "-".
     */
    private void setSeekListenerTwo(){
        barTwoSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                syncTextFromBar(barTwoSeek, barTwoText, progress);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }
        });
        barTwoText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        barTwoText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    fixEmptyText(barTwoSeek, barTwoText);
                }
            }
        });
    }

    /**
     * Any other text is left as it is. The refill is progress minus 128, not minus 3, e.g.
     * progress 3 writes -125.
     */
    private void fixEmptyText(final SeekBar seekBar, final EditText editText) {
        String text = editText.getText().toString();
        if (!TextUtils.equals(text, "") && !TextUtils.equals(text, "-")) {
            return;
        }
        editText.setText("" + (seekBar.getProgress() - 128));
    }

    /**
     * Maps progress to an offset from the middle: 0 gives -3, 3 gives 0, 6 gives 3.
     */
    private void syncTextFromBar(final SeekBar seekBar, final EditText editText, final int progress) {
        if (suppressListener) {
            suppressListener = false;
            return;
        }
        isUpdatingOne = true;
        editText.setText("" + (progress - 3));
    }


    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // Moves the bar to the level closest to the given value.
    private void syncBarFromValue(SeekBar seekBar, EditText editText, int value) {
        // Walks levels while the distance keeps shrinking; the first index where it stops
        // shrinking means the one before it was nearest. A value 1000 or more away from 60 fails
        // at index 0 and gives index -1.
        int priviousDiff = 1000;
        int index = 0;
        // Example: 90 gives distances 30, 17, 4, then 10 at index 3, so index 2 (86) is picked and
        // the text reads -1. A tie keeps the lower level, e.g. 93 picks 86, and anything from 134
        // up to 1059 runs to the end and picks index 6.
        for (int i = 0; i < levels.length; i++) {
            int diff = Math.abs(value - levels[i]);
            if (priviousDiff > diff) {
                priviousDiff = diff;
            } else {
                index = i - 1;
                break;
            }
            if (i == levels.length - 1) {
                index = i;
            }
        }
        seekBar.setProgress(index);
        // Written directly as well, because setProgress calls the listener only when the position
        // actually changes.
        editText.setText("" + (index - 3));
    }

    /**
     * Wires bar one the same way as bar two.
     */
    private void setSeekListenerOne(){
        barOneSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                syncTextFromBar(barOneSeek, barOneText, progress);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }
        });
        barOneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        barOneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    fixEmptyText(barOneSeek, barOneText);
                }
            }
        });
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(context);
        }
        progressDialog.show();
    }

    @Override
    public void onCommandResult(int commandType, int resultCode) {
        dismissProgress();
        listener.onConfirm("");
        close();
    }

    @Override
    public void onRawFrame(int arg1, int arg2, int arg3, int arg4, byte[] data) {

    }

    @Override
    public void onValueReceived(int value) {

    }

    public void findViews() {
        barOneSeek = (SeekBar) findViewById(R.id.bar_selection_1);
        barOneText = (EditText) findViewById(R.id.bar_text_1);
        barTwoSeek = (SeekBar) findViewById(R.id.bar_selection_2);
        barTwoText = (EditText) findViewById(R.id.bar_text_2);
        barThreeSeek = (SeekBar) findViewById(R.id.bar_selection_3);
        barThreeText = (EditText) findViewById(R.id.bar_text_3);
        cancelButton = (TextView) findViewById(R.id.close_btn);
        confirmButton = (TextView) findViewById(R.id.submit_btn);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                // Cancel calls onCancel at once, with no reply awaited and no null check on
                // listener.
                listener.onCancel();
                close();
                break;
            case R.id.submit_btn:
                showProgress();
                // Progress indexes levels, e.g. bars at 0, 3 and 6 send 60, 100 and 140.
                int one = levels[barOneSeek.getProgress()];
                int two = levels[barTwoSeek.getProgress()];
                int three = levels[barThreeSeek.getProgress()];

                presenter.sendThreeSettings(one, two, three);
                break;
        }
    }

    public void initValues(String title) {
        // This dialog becomes the CameraLink callback before the bars are set from CameraState.
        CameraLink.setCallback(this);
        int first = CameraState.getWifiState();
        int second = CameraState.getBusyFlag();
        int third = CameraState.getUsbState();

        // setListeners has already run in the constructor, so moving a bar here also triggers
        // syncTextFromBar before the text is set again.
        syncBarFromValue(barOneSeek, barOneText, first);
        syncBarFromValue(barTwoSeek, barTwoText, second);
        syncBarFromValue(barThreeSeek, barThreeText, third);
    }

    /**
     * Must be called before confirm, since onClick sends through presenter; replies arrive in
     * onCommandResult.
     */
    public void setPresenter(BleCommander presenter) {
        this.presenter = presenter;
        presenter.setListener(this);
    }

    public void setListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        setSeekListenerOne();
        setSeekListenerTwo();
        setSeekListenerThree();

        // Without a key listener the fields cannot be typed in, so their text changes only through
        // the bars and fixEmptyText.
        barOneText.setKeyListener(null);
        barTwoText.setKeyListener(null);
        barThreeText.setKeyListener(null);
    }

    /**
     * Wires bar three the same way as bar two.
     */
    private void setSeekListenerThree() {
        barThreeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                syncTextFromBar(barThreeSeek, barThreeText, progress);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

            }
        });
        barThreeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        barThreeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    fixEmptyText(barThreeSeek, barThreeText);
                }
            }
        });
    }
}
