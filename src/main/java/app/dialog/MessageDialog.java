/*
 * Title-and-message dialog with a confirm button and an optional cancel button; either button
 * reports to the callback when one was given and then closes the dialog. Setters called after
 * construction can hide the title, swap the message for a scrolling detail text, relabel confirm
 * or center the message.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import callback.DialogCallback;
import com.zaldarix.bcc.R;

public class MessageDialog extends BaseDialog implements View.OnClickListener {
   private TextView cancelButton;
   private TextView confirmButton;
   private TextView detailView;
   private TextView messageView;
   private ScrollView scrollView;
   private TextView titleView;

   /**
    * Without a callback, both buttons only close the dialog.
    */
   public MessageDialog(Context context, String title, String message, boolean showCancel) {
      this(context, title, message, showCancel, (DialogCallback)null);
   }

   public MessageDialog(Context context, String title, String message, boolean showCancel, DialogCallback dialogCallback) {
      super(context, dialogCallback);
      setContentView(R.layout.dialog_message);
      this.bindViews();
      this.bindListeners();
      this.titleView.setText(title);
      this.messageView.setText(message);
      if(showCancel) {
         this.showCancelButton();
      }

   }

   /**
    * The cancel button is looked up, wired and made visible only here, so cancelButton stays null
    * when showCancel is false.
    */
   private void showCancelButton() {
      this.cancelButton = (TextView)this.findViewById(R.id.bt_cancel);
      this.cancelButton.setOnClickListener(this);
      this.cancelButton.setVisibility(View.VISIBLE);
   }

   public void bindViews() {
      this.titleView = (TextView)this.findViewById(R.id.dialog_title);
      this.messageView = (TextView)this.findViewById(R.id.dialog_message);
      this.confirmButton = (TextView)this.findViewById(R.id.bt_confirm);
      this.detailView = (TextView)this.findViewById(R.id.txt_schedule_details);
      this.scrollView = (ScrollView)this.findViewById(R.id.sv_schedule_details);
   }

   public void hideTitle() {
      this.titleView.setVisibility(View.GONE);
   }

   public void bindListeners() {
      this.confirmButton.setOnClickListener(this);
   }

   /**
    * The plain message is hidden and the text goes into the scrollable detail view instead.
    */
   public void showDetail(String detail) {
      this.messageView.setVisibility(View.GONE);
      this.scrollView.setVisibility(View.VISIBLE);
      this.detailView.setText(detail);
   }

   public void setConfirmText(String text) {
      this.confirmButton.setText(text);
   }

   public void centerMessage() {
      // 17 is Gravity.CENTER, centering the text both horizontally and vertically.
      this.messageView.setGravity(17);
   }

   @Override
   public void onClick(View view) {
      switch(view.getId()) {
      case R.id.bt_cancel:
         if(this.listener != null) {
            this.listener.onCancel();
         }

         this.close();
         return;
      case R.id.bt_confirm:
         if(this.listener != null) {
            // Confirm carries no value, so null is passed.
            this.listener.onConfirm(null);
         }

         this.close();
         return;
      default:
      }
   }
}
