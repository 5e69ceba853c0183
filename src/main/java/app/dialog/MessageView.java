/*
 * Shows a message with cancel and confirm buttons from the custom message layout. The constructor
 * inflates the layout before findViews, and findViews must run before setListeners and
 * showMessage, because both use the views it stores.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zaldarix.bcc.R;

import callback.DialogCallback;

public class MessageView extends BaseDialog implements View.OnClickListener {
    private TextView cancelButton;
    private TextView confirmButton;
    private TextView messageText;

    public MessageView(Context context, String message, DialogCallback listener) {
        super(context, listener);
        setContentView(R.layout.custom_message_dialog);
        findViews();
        setListeners();
        showMessage(message);
    }

    public void findViews() {
        messageText = (TextView) findViewById(R.id.message_text);
        cancelButton = (TextView) findViewById(R.id.close_btn);
        confirmButton = (TextView) findViewById(R.id.submit_btn);
    }

    public void showMessage(String message) {
        messageText.setText(message);
        cancelButton.setVisibility(View.VISIBLE);
    }

    public void setListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_btn:
                // Confirm passes an empty string, and only when a listener was given.
                if (listener != null) listener.onConfirm("");
                break;
        }
        // Reached for either button, so cancel closes without telling the listener.
        close();
    }
}
