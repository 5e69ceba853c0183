/*
 * Builds a dialog from the custom loading layout that the back key cannot dismiss; setMessage
 * changes its text once the constructor has found the view.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.zaldarix.bcc.R;

public class LoadingDialog extends Dialog {
    private TextView messageText;

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.custom_loading_dialog);

        messageText = (TextView) findViewById(R.id.message_text);

        setCancelable(false);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }
}
