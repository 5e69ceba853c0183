/*
 * Modal three-button chooser. setCancelable(false) blocks back-press and outside taps, so only a
 * button closes it. The first button reports onOption(0), the second onOption(1) and the skip
 * button onSkip, and each one then dismisses the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.zaldarix.bve.R;

public class ChoiceDialog extends Dialog implements View.OnClickListener {

    private ChoiceListener listener;

    public interface ChoiceListener {

        void onOption(int choice);

        void onSkip();
    }

    public ChoiceDialog(Context context, ChoiceListener listener) {
        super(context, R.style.MyDialog);
        this.setCancelable(false);
        this.setContentView(R.layout.dialog_choice);
        // Buttons are bound after setContentView because findViewById needs the inflated layout.
        bindButtons();
        this.listener = listener;
    }

    private void bindButtons() {
        findViewById(R.id.chooser1_button).setOnClickListener(this);
        findViewById(R.id.chooser2_button).setOnClickListener(this);
        findViewById(R.id.skip_button).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.chooser1_button:
                // A null listener is allowed; the button still dismisses the dialog.
                if (listener != null) {
                    listener.onOption(0);
                }
                this.dismiss();
                break;
            case R.id.chooser2_button:
                if (listener != null) {
                    listener.onOption(1);
                }
                this.dismiss();
                break;
            case R.id.skip_button:
                if (listener != null) {
                    listener.onSkip();
                }
                this.dismiss();
                break;

        }
    }
}
