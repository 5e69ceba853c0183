/*
 * Lets the user choose one of two Wi-Fi connect modes, stored as 0 or 1 under "wifi_connect_mode"
 * in the "local_setting" shared preferences. The constructor binds the views and attaches
 * listeners, then restoreMode loads the stored value into connectMode and checks the matching
 * radio button. Radio changes update connectMode, and confirm writes it back and passes
 * FileUtils.getStatusLabel of the saved value to onConfirm. prefs is assigned only in restoreMode,
 * which the constructor runs before any click can reach onClick.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.ble.FileUtils;
import callback.DialogCallback;
import theme.ThemeColors;

import com.zaldarix.bcc.R;

public class WifiModeDialog extends BaseDialog implements View.OnClickListener {

    /**
     * 0 for the default radio button and 1 for the alternate one; it is written to preferences
     * only on confirm.
     */
    private int connectMode;
    private TextView cancelButton;
    private TextView confirmButton;
    private RadioGroup radioGroup;
    private RadioButton defaultModeButton, altModeButton;
    private SharedPreferences prefs;

    public WifiModeDialog(Context context, String s, DialogCallback callback) {
        super(context, callback);
        setContentView(R.layout.dialog_wifi_mode);
        findViews();
        setListeners();
        restoreMode(s);
    }

    public void findViews() {
        cancelButton = (TextView) findViewById(R.id.cancel_text);
        confirmButton = (TextView) findViewById(R.id.confirm_text);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        defaultModeButton = (RadioButton) findViewById(R.id.mode_default_radio);
        int i = R.drawable.ic_done_white_24dp;
        Drawable drawable = ThemeColors.getDrawable(getContext(), i);
        // setCompoundDrawables uses the bounds as set, so they are set first; integer division
        // shrinks each side to a third, e.g. a 72-pixel minimum width gives 24.
        drawable.setBounds(0, 0, drawable.getMinimumWidth() / 3,
                drawable.getMinimumHeight() / 3);
        defaultModeButton.setCompoundDrawables(null, null, drawable, null);
        altModeButton = (RadioButton) findViewById(R.id.mode_alt_radio);
        int j = R.drawable.ic_wifi_mode_alt;
        Drawable drawable1 = ThemeColors.getDrawable(getContext(), j);
        drawable1.setBounds(0, 0, drawable1.getMinimumWidth() / 3,
                drawable1.getMinimumHeight() / 3);
        altModeButton.setCompoundDrawables(null, null, drawable1, null);
    }

    public void restoreMode(String s)
    {
        prefs = getContext().getSharedPreferences(
            "local_setting", 0
        );
        // Defaults to 0 when nothing is stored. A stored value other than 0 or 1 checks neither
        // button but is still kept in connectMode.
        int i = prefs.getInt("wifi_connect_mode", 0);
        switch (i) {
        case 0: {
         defaultModeButton.setChecked(true);
         break;
        }
        case 1 : {
         altModeButton.setChecked(true);
        }

        }
        connectMode = i;
    }

    public void setListeners() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radiogroup, int i) {
                // Ids other than the two radio buttons leave connectMode unchanged.
                switch (i) {
                case R.id.mode_default_radio: {
                    connectMode = 0;
                    break;
                }
                case R.id.mode_alt_radio: {
                    connectMode = 1;
                    break;
                }
                }
            }
        });
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        default:
            return;
        case R.id.cancel_text: {
            listener.onCancel();
            close();
            return;
        }
        case R.id.confirm_text: {
            if (listener != null) {
                // commit writes synchronously, so the read just below returns the value just
                // saved. If listener is null, nothing is saved, but the dialog still closes.
                prefs.edit().putInt("wifi_connect_mode", connectMode).commit();
                String s = FileUtils.getStatusLabel(
                    prefs.getInt("wifi_connect_mode", 0)
                );
                listener.onConfirm(s);
            }
          close();

        }

        }
    }
}
