/*
 * Offers three text options defined in the layout and marks the chosen one by text colour instead
 * of a radio group. setupOptions collects the three views, routes their clicks to onClick, and
 * paints the one whose text equals the caller's selection in the theme red. A tap grays the
 * previous choice and turns the new one red, and selectedView always records the current choice.
 * OK reports the selected view's text only if something was chosen, and closes in either case.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import theme.ThemeColors;
import callback.DialogCallback;
import com.zaldarix.bcc.R;

public class TextChoiceDialog extends BaseDialog implements View.OnClickListener {
    private TextView cancelButton;
    private TextView okButton;
    /**
     * The three option views, in layout order.
     */
    private List optionViews;
    /**
     * Null until a preselect match or a tap; onClick checks for null before using it.
     */
    private TextView selectedView;

    public TextChoiceDialog(Context context, String selection, DialogCallback callback) {
        super(context, callback);
        this.optionViews = new ArrayList();
        setContentView(R.layout.dialog_layout);
        findViews();
        setListeners();
        setupOptions(selection);
    }

    public void findViews() {
        this.cancelButton = (TextView) findViewById(R.id.single_cancel);
        this.okButton = (TextView) findViewById(R.id.single_submit);
    }

    public void setupOptions(String selection) {
        String headline = this.context.getResources().getString(R.string.multi_option_matrix);
        ((TextView) findViewById(R.id.single_headline)).setText(headline);
        this.optionViews.add((TextView) findViewById(R.id.dialog_matrix_five));
        this.optionViews.add((TextView) findViewById(R.id.dialog_matrix_six));
        this.optionViews.add((TextView) findViewById(R.id.dialog_matrix_seven));
        int size = this.optionViews.size();
        // The options share this dialog's click handler, so onClick must list their ids alongside
        // cancel and submit.
        for (int i = 0; i < size; i++) {
            ((TextView) this.optionViews.get(i)).setOnClickListener(this);
        }
        for (int j = 0; j < size; j++) {
            TextView view = (TextView) this.optionViews.get(j);
            String text = view.getText().toString();
            // Matching uses the text the layout gives each view, so the caller's selection must
            // equal that text exactly.
            if (!TextUtils.isEmpty(selection) && TextUtils.equals(selection, text)) {
                this.selectedView = view;
                int c = ThemeColors.getColor(this.context, R.color.theme_red);
                view.setTextColor(c);
            }
        }
    }

    public void setListeners() {
        this.cancelButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.single_cancel /* 2131296327 */:
                close();
                break;
            case R.id.dialog_matrix_five /* 2131296379 */:
            case R.id.dialog_matrix_seven /* 2131296679 */:
            case R.id.dialog_matrix_six /* 2131296770 */:
                // move the highlight from the previous choice to the tapped one
                TextView selectedTextView = (TextView) v;
                int gray = ThemeColors.getColor(this.context, R.color.gray);
                // If nothing was preselected, selectedView is null here and there is nothing to clear.
                if (this.selectedView != null) {
                    this.selectedView.setTextColor(gray);
                }
                int red = ThemeColors.getColor(this.context, R.color.theme_red);
                selectedTextView.setTextColor(red);
                this.selectedView = selectedTextView;
                break;
            case R.id.single_submit /* 2131296535 */:
                // With no choice the callback is skipped, but the dialog still closes.
                if (this.selectedView != null) {
                    String selectedString = this.selectedView.getText().toString();
                    this.listener.onConfirm(selectedString);
                }
                close();
                break;
        }
    }
}
