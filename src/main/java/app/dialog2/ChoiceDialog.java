/*
 * Dialog showing a title, a message and a list of string choices, with a Cancel button and an
 * optional Close button. The constructor sets the layout before binding views and attaching
 * listeners, since both steps need the inflated views. Cancel reports a null result to the
 * inherited listener and closes; Close reports onClose and closes; item taps go straight to the
 * listener passed to setItems.
 */
package app.dialog2;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.BaseDialog;

import callback.DialogCallback;
import com.zaldarix.bve.R;

public class ChoiceDialog
        extends BaseDialog
        implements View.OnClickListener
{
    private TextView titleView;
    private TextView messageView;
    private TextView cancelButton;
    /**
     * Bound only by showExtraButton, so it stays null when the extra button is not requested.
     */
    private TextView extraButton;
    private ListView listView;

    private ArrayAdapter adapter;

    public ChoiceDialog(Context context, String title, String message, boolean isShowExtraButton, DialogCallback callback)
    {
        super(context, callback);
        setContentView(R.layout.dialog2_choice_in_dialog);

        bindViews();
        setListeners();

        titleView.setText(title);
        messageView.setText(message);

        if (isShowExtraButton)
            showExtraButton();
    }

    private void showExtraButton()
    {
        extraButton = findViewById(R.id.btClose);
        extraButton.setOnClickListener(this);
        extraButton.setVisibility(View.VISIBLE);
    }

    public void bindViews()
    {
        titleView = findViewById(R.id.tvTitle);
        messageView = findViewById(R.id.tvContent);
        cancelButton = findViewById(R.id.btCancel);
        listView = findViewById(R.id.lvChoice);
    }

    public void hideMessage()
    {
        messageView.setVisibility(View.GONE);
    }

    public void setItems(String[] data, AdapterView.OnItemClickListener listener)
    {
        // Each call builds a new adapter over the given array, replacing any earlier items.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
    }

    public void setListeners()
    {
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Both buttons check the listener for null before calling it and close the dialog
            // either way.
            case R.id.btCancel:
                if (listener != null)
                    listener.onResult(null);
                close();
                break;

            case R.id.btClose:
                if (listener != null)
                    listener.onClose();
                close();
                break;
        }
    }
}
