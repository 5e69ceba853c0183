/*
 * Edits the camera's schedule: a mode, a start-to-end time window and seven weekday flags, then
 * sends them to the device over BLE. restoreSchedule fills the views from CameraState, and the
 * mode row, time row and weekday row each open a child picker whose callback writes back into this
 * dialog's views or days array. Confirm shows a loading dialog and calls sendTimeWindow;
 * onCommandResult then hides it, closes, and reports CameraState's settings label. setController
 * must be called before confirm, as onClick uses the controller unchecked.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;
import app.ble.FileUtils;
import callback.DialogCallback;
import app.camera.protocol.CameraState;
import com.zaldarix.bcc.R;
import com.zaldarix.bcc.view.TextItem;
import theme.ThemeColors;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ScheduleDialog extends BaseDialog implements View.OnClickListener, CommandListener {
   private TextView cancelButton;
   private TextView confirmButton;
   private TextView dayLabel0;
   private TextView dayLabel1;
   private TextView dayLabel2;
   private TextView dayLabel3;
   private TextView dayLabel4;
   private TextView dayLabel5;
   private TextView dayLabel6;
   private TextItem modeItem;
   private RelativeLayout startRow;
   private TextView startTimeView;
   private RelativeLayout weekdayRow;
   /**
    * The child picker last shown; used so only one picker is open at a time.
    */
   private BaseDialog currentDialog;
   private BleCommander controller;
   /**
    * Seven "true"/"false" strings, one per weekday, in the same order as the day labels and
    * WeekdayDialog's options.
    */
   private String[] days;
   private LoadingDialog timeDialog;

   public ScheduleDialog(Context context, String currentValue, DialogCallback dialogCallback) {
      super(context, dialogCallback);
      // Allocated before restoreSchedule copies the flags in, which needs the array to exist.
      this.days = new String[7];
      this.setContentView(R.layout.dialog_setting_schedule);
      this.bindViews();
      this.bindListeners();
      this.restoreSchedule(currentValue);
   }

   /**
    * Hides the loading dialog only if it was created and is still showing.
    */
   private void dismissTimeDialog() {
      if(this.timeDialog != null && this.timeDialog.isShowing()) {
         this.timeDialog.dismiss();
      }

   }

   /**
    * Each entry must be non-null, since equals is called on it; any value other than "true" gets
    * the disabled color.
    */
   private void updateDayColors() {
      for(int i = 0; i < this.days.length; ++i) {
         switch(i) {
         case 0:
            if(this.days[i].equals("true")) {
               this.dayLabel0.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_new));
            } else {
               this.dayLabel0.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_disable));
            }
            break;
         case 1:
            if(this.days[i].equals("true")) {
               this.dayLabel1.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_new));
            } else {
               this.dayLabel1.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_disable));
            }
            break;
         case 2:
            if(this.days[i].equals("true")) {
               this.dayLabel2.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_new));
            } else {
               this.dayLabel2.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_disable));
            }
            break;
         case 3:
            if(this.days[i].equals("true")) {
               this.dayLabel3.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_new));
            } else {
               this.dayLabel3.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_disable));
            }
            break;
         case 4:
            if(this.days[i].equals("true")) {
               this.dayLabel4.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_new));
            } else {
               this.dayLabel4.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_disable));
            }
            break;
         case 5:
            if(this.days[i].equals("true")) {
               this.dayLabel5.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_new));
            } else {
               this.dayLabel5.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_disable));
            }
            break;
         case 6:
            if(this.days[i].equals("true")) {
               this.dayLabel6.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_new));
            } else {
               this.dayLabel6.setTextColor(ThemeColors.getColor(this.context, R.color.color_text_disable));
            }
         }
      }

   }

   private void showDialog(BaseDialog dialog) {
      // Relies on BaseDialog.isShowing(), which stays true until close(); while a picker is open,
      // a new one is built but not shown.
      if(this.currentDialog == null || !this.currentDialog.isShowing()) {
         this.currentDialog = dialog;
         dialog.show();
      }
   }

   private void showRangePicker(String currentValue) {
      // The range picker's confirmed text replaces the start time view, after the mode 1 check
      // below.
      this.showDialog(new TimeRangeDialog(this.context, currentValue, new DialogCallback() {
         @Override
         public void onCancel() {
         }

         @Override
         public void onConfirm(String selection) {
            // In mode 1 an end time of 00:00 is shown as 23:59
            if(FileUtils.parseMode(ScheduleDialog.this.modeItem.getValue()) == 1) {
               // Example: "22:00 ~ 00:00" splits into "22:00 " and " 00:00"; the end parses to 0
               // minutes, so the text becomes "22:00 ~ 23:59".
               String[] times = selection.split("~");
               // Splitting on a space first drops any trailing crossday note, and trim removes a
               // line break left on the minutes.
               String[] endTime = times[1].trim().split(" ")[0].split(":");
               if(Integer.parseInt(endTime[0].trim()) * 60 + Integer.parseInt(endTime[1].trim()) == 0) {
                  selection = times[0] + "~ 23:59";
               }
            }

            ScheduleDialog.this.startTimeView.setText(selection);
         }
      }));
   }

   private void showModePicker(String currentValue) {
      // The chosen label is written to the mode row as is; the mode number is derived from it
      // later through FileUtils.parseMode.
      this.showDialog(new SingleChoiceDialog(this.context, currentValue, new DialogCallback() {
         @Override
         public void onCancel() {
         }

         @Override
         public void onConfirm(String selection) {
            ScheduleDialog.this.modeItem.setValue(selection);
            // Switching to mode 1 after the times were set applies the same 00:00 to 23:59 rewrite
            // to the text already shown.
            if(FileUtils.parseMode(selection) == 1) {
               String[] times = ScheduleDialog.this.startTimeView.getText().toString().split("~");
               String[] endTime = times[1].trim().split(" ")[0].split(":");
               if(Integer.parseInt(endTime[0].trim()) * 60 + Integer.parseInt(endTime[1].trim()) == 0) {
                  ScheduleDialog.this.startTimeView.setText(times[0] + "~ 23:59");
               }
            }

         }
      }));
   }

   /**
    * Shows a loading dialog, created once and reused, while the schedule command is pending.
    */
   private void showTimePicker() {
      if(this.timeDialog == null) {
         this.timeDialog = new LoadingDialog(this.context);
      }

      this.timeDialog.show();
   }

   private void showWeekdayPicker(String currentValue) {
      // WeekdayDialog copies days into its own array, so ticks there change nothing here unless
      // confirmed.
      this.showDialog(new WeekdayDialog(this.context, this.days, new DialogCallback() {
         @Override
         public void onCancel() {
         }

         @Override
         public void onConfirm(String selection) {
            // The joined string must split into at least seven parts, or arraycopy throws; only
            // the first seven are copied.
            System.arraycopy(selection.split(","), 0, ScheduleDialog.this.days, 0, ScheduleDialog.this.days.length);
            ScheduleDialog.this.updateDayColors();
         }
      }));
   }

   @Override
   public void onValueReceived(int value) {
   }

   @Override
   public void onRawFrame(int commandGroup, int commandCode, int length, int sequence, byte[] payload) {
   }

   @Override
   public void onCommandResult(int commandGroup, int status) {
      // The reply's group and status are ignored; every result ends the dialog.
      this.dismissTimeDialog();
      this.close();
      if(this.listener != null) {
         String scheduleInfo = CameraState.getSettingsLabel();
         this.listener.onConfirm(scheduleInfo);
      }

   }

   public void bindViews() {
      this.cancelButton = (TextView)this.findViewById(R.id.bt_cancel);
      this.confirmButton = (TextView)this.findViewById(R.id.bt_confirm);
      this.modeItem = (TextItem)this.findViewById(R.id.item_mode);
      this.startRow = (RelativeLayout)this.findViewById(R.id.layout_start);
      this.startTimeView = (TextView)this.findViewById(R.id.txt_start_time);
      this.weekdayRow = (RelativeLayout)this.findViewById(R.id.layout_weekday);
      this.dayLabel0 = (TextView)this.findViewById(R.id.txt_day_title_0);
      this.dayLabel1 = (TextView)this.findViewById(R.id.txt_day_title_1);
      this.dayLabel2 = (TextView)this.findViewById(R.id.txt_day_title_2);
      this.dayLabel3 = (TextView)this.findViewById(R.id.txt_day_title_3);
      this.dayLabel4 = (TextView)this.findViewById(R.id.txt_day_title_4);
      this.dayLabel5 = (TextView)this.findViewById(R.id.txt_day_title_5);
      this.dayLabel6 = (TextView)this.findViewById(R.id.txt_day_title_6);
      ((TextView)this.findViewById(R.id.title)).setText(this.getContext().getString(R.string.schedule_setting_title));
   }

   public void restoreSchedule(String currentValue) {
      // Routes CameraLink callbacks to this dialog.
      CameraLink.setCallback(this);
      this.modeItem.setName(R.string.schedule_mode);
      this.modeItem.setValue(CameraState.getSettingsLabel());
      // Formatting after parsing zero-pads the computed hour and minute text.
      SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

      // Stored times are minutes of the day; an end not after the start spans into the next day
      try {
         // width and height hold minutes of the day: width 545 gives "9:5", formatted "09:05";
         // width 1320 with height 360 gives "22:00 ~ 06:00" plus a new line and the crossday text
         // in brackets.
         this.startTimeView.setText(timeFormatter.format(timeFormatter.parse(CameraState.getSettingsInfo().width / 60 + ":" + CameraState.getSettingsInfo().width % 60)) + " ~ " + (CameraState.getSettingsInfo().width >= CameraState.getSettingsInfo().height?timeFormatter.format(timeFormatter.parse(CameraState.getSettingsInfo().height / 60 + ":" + CameraState.getSettingsInfo().height % 60)) + "\n ( " + this.getContext().getString(R.string.crossday) + " )":timeFormatter.format(timeFormatter.parse(CameraState.getSettingsInfo().height / 60 + ":" + CameraState.getSettingsInfo().height % 60))));
      } catch (ParseException e) {
         // On a parse failure the start time view keeps whatever text it had.
         e.printStackTrace();
      }

      // flags may hold at most seven entries; fewer leave later days null, which updateDayColors
      // cannot handle.
      System.arraycopy(CameraState.getSettingsInfo().flags, 0, this.days, 0, CameraState.getSettingsInfo().flags.length);
      this.updateDayColors();
   }

   public void setController(BleCommander dialogController) {
      this.controller = dialogController;
      // Makes this dialog the commander's listener so onCommandResult receives the reply.
      dialogController.setListener(this);
   }

   public void bindListeners() {
      this.cancelButton.setOnClickListener(this);
      this.confirmButton.setOnClickListener(this);
      this.modeItem.setOnClickListener(this);
      // The start and weekday rows are whole layouts, so a tap anywhere on a row opens its picker.
      this.startRow.setOnClickListener(this);
      this.weekdayRow.setOnClickListener(this);
   }

   @Override
   public void onClick(View clickedView) {
      switch(clickedView.getId()) {
      case R.id.bt_cancel:
         // The callback is used unchecked here and must be non-null.
         this.listener.onCancel();
         this.close();
         return;
      case R.id.bt_confirm:
         this.showTimePicker();
         // The mode label is parsed to a number, while the time window goes as the displayed text,
         // crossday note included.
         this.controller.sendTimeWindow(FileUtils.parseMode(this.modeItem.getValue()), this.startTimeView.getText().toString(), this.days);
         return;
      case R.id.item_mode:
         this.showModePicker(this.modeItem.getValue());
         return;
      case R.id.layout_start:
         this.showRangePicker(this.startTimeView.getText().toString());
         return;
      case R.id.layout_weekday:
         this.showWeekdayPicker("");
      default:
      }
   }
}
