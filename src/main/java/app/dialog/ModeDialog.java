/*
 * Lets the user pick one of two camera modes and sends the choice over BLE, closing only after the
 * device answers. The constructor registers the dialog as the CameraLink callback and checks the
 * radio button matching CameraState's resolution; confirm shows a loading dialog and calls
 * sendAlarm with the chosen mode, and onCommandResult hides the loading dialog, closes, and
 * reports CameraState's resolution label. setController must run before confirm is tapped, since
 * onClick uses the controller without a null check.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.ble.BleCommander;
import app.ble.CameraLink;
import app.ble.CommandListener;
import callback.DialogCallback;
import app.camera.protocol.CameraState;
import com.zaldarix.bcc.R;

public class ModeDialog extends BaseDialog implements View.OnClickListener, CommandListener {
   private TextView cancelButton;
   private TextView confirmButton;
   private RadioButton option1;
   private RadioButton option2;
   private RadioGroup modeGroup;
   /**
    * 1 or 2 after a tap; before that, whatever CameraState.getResolution() returned.
    */
   private int selectedMode;
   private BleCommander controller;
   private LoadingDialog progressDialog;

   public ModeDialog(Context context, String currentLabel, DialogCallback dialogCallback) {
      super(context, dialogCallback);
      setContentView(R.layout.dialog_mode);
      this.bindViews();
      this.bindListeners();
      this.restoreSelection(currentLabel);
   }

   private void dismissLoading() {
      if(this.progressDialog != null && this.progressDialog.isShowing()) {
         this.progressDialog.dismiss();
      }

   }

   private void showLoading() {
      // Created once and reused for later confirms.
      if(this.progressDialog == null) {
         this.progressDialog = new LoadingDialog(this.context);
      }

      this.progressDialog.show();
   }

   @Override
   public void onValueReceived(int value) {
   }

   @Override
   public void onRawFrame(int commandGroup, int commandCode, int length, int sequence, byte[] payload) {
   }

   @Override
   public void onCommandResult(int commandGroup, int status) {
      // Any result closes the dialog; commandGroup and status are not inspected.
      this.dismissLoading();
      this.close();
      if(this.listener != null) {
         // The label comes from CameraState, not from selectedMode, so it reflects what
         // CameraState holds when the reply arrives.
         String resolutionName = CameraState.getResolutionLabel();
         this.listener.onConfirm(resolutionName);
      }

   }

   public void bindViews() {
      this.modeGroup = (RadioGroup)this.findViewById(R.id.radiogroup_mode);
      this.option1 = (RadioButton)this.findViewById(R.id.radio_mode_one);
      this.option2 = (RadioButton)this.findViewById(R.id.radio_mode_two);
      this.cancelButton = (TextView)this.findViewById(R.id.bt_cancel);
      this.confirmButton = (TextView)this.findViewById(R.id.bt_confirm);
   }

   public void restoreSelection(String currentLabel) {
      CameraLink.setCallback(this);
      int currentMode = CameraState.getResolution();
      if(currentMode == 1) {
         this.option1.setChecked(true);
      } else if(currentMode == 2) {
         this.option2.setChecked(true);
      }

      // A mode other than 1 or 2 checks no button but is still kept, and would be sent if
      // confirmed untouched.
      this.selectedMode = currentMode;
   }

   public void setController(BleCommander controller) {
      this.controller = controller;
      // Registers this dialog as the commander's listener, alongside the CameraLink registration
      // in restoreSelection.
      controller.setListener(this);
   }

   public void bindListeners() {
      this.modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch(checkedId) {
            case R.id.radio_mode_one:
               ModeDialog.this.selectedMode = 1;
               return;
            case R.id.radio_mode_two:
               ModeDialog.this.selectedMode = 2;
               return;
            default:
            }
         }
      });
      this.cancelButton.setOnClickListener(this);
      this.confirmButton.setOnClickListener(this);
   }

   @Override
   public void onClick(View view) {
      switch(view.getId()) {
      case R.id.bt_cancel:
         // Unlike MessageDialog, the callback is used without a null check, so it must be
         // supplied.
         this.listener.onCancel();
         this.close();
         return;
      case R.id.bt_confirm:
         this.showLoading();
         this.controller.sendAlarm(this.selectedMode);
         return;
      default:
      }
   }
}
