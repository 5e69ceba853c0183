/*
 * Single-choice dialog that builds seven radio buttons from fixed string resources, pre-checks the
 * one whose label equals the value passed in, and records the label of the last tapped button.
 * Confirm hands that label to the callback and closes; cancel closes without calling it. The
 * constructor sets the content view before bindViews, since every view lookup needs the inflated
 * layout.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import callback.DialogCallback;
import com.zaldarix.bcc.R;

import java.util.ArrayList;
import java.util.List;

public class ChoiceDialog extends BaseDialog implements View.OnClickListener {
   private TextView cancelButton;
   private TextView confirmButton;
   private RadioGroup optionGroup;
   private List options = new ArrayList();
   /**
    * Null until a preset match or a tap; confirming with nothing chosen passes null.
    */
   private String selectedValue;

   public ChoiceDialog(Context context, String currentValue, DialogCallback dialogCallback) {
      super(context, dialogCallback);
      setContentView(R.layout.dialog_content_radiogroup);
      this.bindViews();
      this.bindListeners();
      this.populateOptions(currentValue);
   }

   public void bindViews() {
      this.cancelButton = (TextView)this.findViewById(R.id.bt_cancel);
      this.confirmButton = (TextView)this.findViewById(R.id.bt_confirm);
      this.optionGroup = (RadioGroup)this.findViewById(R.id.radio_group);
   }

   public void populateOptions(String currentValue) {
      ((TextView)this.findViewById(R.id.dialog_title)).setText(this.context.getResources().getString(R.string.month_title_schedule));
      this.options.add(this.context.getResources().getString(R.string.month_option_8h));
      this.options.add(this.context.getResources().getString(R.string.month_option_4h));
      this.options.add(this.context.getResources().getString(R.string.month_option_2h));
      this.options.add(this.context.getResources().getString(R.string.month_option_1h));
      this.options.add(this.context.getResources().getString(R.string.month_option_30min));
      this.options.add(this.context.getResources().getString(R.string.month_option_10min));
      this.options.add(this.context.getResources().getString(R.string.month_option_5min));
      // The count is seven here, one per option added above.
      int i = this.options.size();

      for(int id = 0; id < i; ++id) {
         RadioButton radioButton = new RadioButton(this.getContext());
         radioButton.setButtonDrawable(R.drawable.radio_button_background);
         // -2 is WRAP_CONTENT for both width and height.
         ViewGroup.MarginLayoutParams layoutParams = new RadioGroup.LayoutParams(-2, -2);
         layoutParams.setMargins(0, 20, 0, 20);
         radioButton.setLayoutParams(layoutParams);
         radioButton.setPadding(radioButton.getPaddingLeft() + 30, radioButton.getPaddingTop(), radioButton.getPaddingRight(), radioButton.getPaddingBottom());
         radioButton.setTextAppearance(this.getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
         radioButton.setText((CharSequence)this.options.get(id));
         radioButton.setTextColor(this.getContext().getResources().getColor(R.color.color_text_radio_button));
         // Each button's id is its option index, 0 through 6, in the order added above.
         radioButton.setId(id);
         // Only an exact, non-empty text match preselects; an unknown value leaves every button
         // unchecked and selectedValue null.
         if(!TextUtils.isEmpty(currentValue) && TextUtils.equals(currentValue, (CharSequence)this.options.get(id))) {
            this.selectedValue = currentValue;
            radioButton.setChecked(true);
         }

         // The value is taken from the tapped button's text, so it is the displayed label, not its
         // index.
         radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               ChoiceDialog.this.selectedValue = radioButton.getText().toString();
            }
         });
         // Buttons join the group in option order, so the first option added is listed first.
         this.optionGroup.addView(radioButton);
      }

   }

   public void bindListeners() {
      this.cancelButton.setOnClickListener(this);
      this.confirmButton.setOnClickListener(this);
   }

   @Override
   public void onClick(View view) {
      switch(view.getId()) {
      case R.id.bt_cancel:
         this.close();
         return;
      case R.id.bt_confirm:
         // The callback must be non-null here; it receives the label string or null.
         this.listener.onConfirm(this.selectedValue);
         this.close();
         return;
      default:
      }
   }
}
