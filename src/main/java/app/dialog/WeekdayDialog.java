/*
 * Weekday picker that reuses the radio-group dialog layout but shows check boxes: one per day plus
 * an "all" box. It works on a private copy of the caller's seven "true"/"false" flags, which each
 * day box updates as it is ticked or unticked, and the "all" box ticks or unticks every day on a
 * user tap. Confirm joins the flags with commas, passes the string to the callback and closes;
 * cancel closes and leaves the caller's array untouched.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callback.DialogCallback;
import com.zaldarix.bcc.R;

import java.util.ArrayList;
import java.util.List;

public class WeekdayDialog extends BaseDialog implements View.OnClickListener {
   private TextView cancelButton;
   private TextView confirmButton;
   private RadioGroup optionGroup;
   private RelativeLayout listContainer;
   private LinearLayout hourList;
   private List options = new ArrayList();
   /**
    * Accumulates the comma-joined flags on confirm.
    */
   private String joined = "";
   /**
    * Index 0 is the first day option added below, Sunday, through 6, Saturday.
    */
   private String[] selected;

   public WeekdayDialog(Context context, String[] currentValue, DialogCallback dialogCallback) {
      super(context, dialogCallback);
      this.selected = new String[7];
      this.setContentView(R.layout.dialog_content_radiogroup);
      this.bindViews();
      this.bindListeners();
      // currentValue must hold at most seven entries, each non-null; fewer than seven leave null
      // slots, which fail at the equals call in populateDays.
      System.arraycopy(currentValue, 0, this.selected, 0, currentValue.length);
      this.populateDays("");
   }

   public void bindViews() {
      this.cancelButton = (TextView)this.findViewById(R.id.bt_cancel);
      this.confirmButton = (TextView)this.findViewById(R.id.bt_confirm);
      this.optionGroup = (RadioGroup)this.findViewById(R.id.radio_group);
      this.listContainer = (RelativeLayout)this.findViewById(R.id.radiogroup_list);
      this.hourList = (LinearLayout)this.findViewById(R.id.check_group);
      // The layout's RadioGroup is hidden and its check_group container shown, so the same layout
      // serves check boxes.
      this.optionGroup.setVisibility(View.GONE);
      this.hourList.setVisibility(View.VISIBLE);
   }

   public void populateDays(String initialValue) {
      String title = this.context.getResources().getString(R.string.day_title_schedule);
      ((TextView)this.findViewById(R.id.dialog_title)).setText(title);
      final LinearLayout panel = new LinearLayout(this.getContext());
      // -1 is MATCH_PARENT and -2 WRAP_CONTENT, so the panel spans the width and fits its content
      // height.
      panel.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
      panel.setOrientation(LinearLayout.VERTICAL);
      ViewGroup.MarginLayoutParams layoutParams = new RadioGroup.LayoutParams(-1, -2);
      layoutParams.setMargins(0, 0, 0, 0);
      final CheckBox selectAll = new CheckBox(this.getContext());
      selectAll.setLayoutParams(layoutParams);
      selectAll.setPadding(selectAll.getPaddingLeft() + 20, selectAll.getPaddingTop(), selectAll.getPaddingRight(), selectAll.getPaddingBottom());
      selectAll.setTextAppearance(this.getContext(), android.R.style.TextAppearance_DeviceDefault_Small);
      selectAll.setText(this.context.getResources().getString(R.string.all));
      selectAll.setTextColor(this.getContext().getResources().getColor(R.color.color_text_checkbox));
      this.options.add(this.context.getResources().getString(R.string.day_option_sunday));
      this.options.add(this.context.getResources().getString(R.string.day_option_monday));
      this.options.add(this.context.getResources().getString(R.string.day_option_tuesday));
      this.options.add(this.context.getResources().getString(R.string.day_option_wednesday));
      this.options.add(this.context.getResources().getString(R.string.day_option_thursday));
      this.options.add(this.context.getResources().getString(R.string.day_option_friday));
      this.options.add(this.context.getResources().getString(R.string.day_option_saturday));
      int i = this.options.size();
      // Holds only the day boxes, so the "all" listener can walk its children as exactly the seven
      // days.
      final LinearLayout dayPanel = new LinearLayout(this.getContext());
      dayPanel.setOrientation(LinearLayout.VERTICAL);

      for(int id = 0; id < i; ++id) {
         final CheckBox checkBox = new CheckBox(this.getContext());
         RadioGroup.LayoutParams layoutParams2 = new RadioGroup.LayoutParams(-1, -2);
         layoutParams2.setMargins(55, 20, 0, 19);
         checkBox.setLayoutParams(layoutParams2);
         checkBox.setPadding(checkBox.getPaddingLeft() + 30, checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
         checkBox.setTextAppearance(this.getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
         checkBox.setText((CharSequence)this.options.get(id));
         checkBox.setTextColor(this.getContext().getResources().getColor(R.color.color_text_radio_button));
         checkBox.setId(id);
         // Copied into a final local so each listener writes its own slot of selected.
         final int index = id;
         checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if(isChecked) {
                  WeekdayDialog.this.selected[index] = "true";

                  // Tick "all" once every day is selected
                  for(int i = 0; i < WeekdayDialog.this.selected.length && !WeekdayDialog.this.selected[i].equals("false"); ++i) {
                     if(i == WeekdayDialog.this.selected.length - 1) {
                        selectAll.setChecked(true);
                     }
                  }

               } else {
                  WeekdayDialog.this.selected[index] = "false";
                  // This programmatic untick reaches the "all" listener, which ignores it because
                  // the box is not pressed, so the other days stay ticked.
                  selectAll.setChecked(false);
               }
            }
         });
         // Checked after the listener is attached, so preselected days also run it; the "all" box
         // gets ticked this way when all seven start as "true", before its own listener exists.
         if(this.selected[id].equals("true")) {
            checkBox.setChecked(true);
         }

         dayPanel.addView(checkBox);
      }

      selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int limit;
            // Only react to user taps, not to changes made by the day boxes
            if(!buttonView.isPressed()) {
               return;
            }

            if(isChecked) {
               // Each setChecked runs that day's listener, which updates selected; boxes already
               // in the target state fire nothing.
               for(limit = 0; limit < dayPanel.getChildCount(); ++limit) {
                  ((CheckBox)dayPanel.getChildAt(limit)).setChecked(true);
               }
            } else {
               for(limit = 0; limit < dayPanel.getChildCount(); ++limit) {
                  ((CheckBox)dayPanel.getChildAt(limit)).setChecked(false);
               }
            }

         }
      });
      // The "all" box goes into check_group, while the day boxes go into the separate list
      // container.
      this.hourList.addView(selectAll);
      panel.addView(dayPanel);
      this.listContainer.addView(panel);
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
         // Example: flags true, false, false, false, false, false, true give
         // "true,false,false,false,false,false,true".
         for(int i = 0; i < this.selected.length; ++i) {
            if(i > 0) {
               this.joined += ",";
            }

            this.joined += this.selected[i];
         }

         // The callback is used unchecked and must be non-null.
         this.listener.onConfirm(this.joined);
         this.close();
         return;
      default:
      }
   }
}
