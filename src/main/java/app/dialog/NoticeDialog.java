/*
 * Two-button dialog on the dialog_message2 layout whose cancel and confirm buttons both simply
 * close it; neither button calls the stored callback.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import callback.DialogCallback;
import com.zaldarix.bcc.R;

public class NoticeDialog extends BaseDialog implements View.OnClickListener {
   private TextView cancelButton;
   private TextView confirmButton;

   public NoticeDialog(Context context, String heading, DialogCallback dialogCallback) {
      super(context, dialogCallback);
      this.setContentView(R.layout.dialog_message2);
      this.bindViews();
      this.bindListeners();
      this.setupContent(heading);
   }

   public void bindViews() {
      // Both views must exist in the layout, since bindListeners calls setOnClickListener on them
      // without checks.
      this.cancelButton = (TextView)this.findViewById(R.id.bt_cancel);
      this.confirmButton = (TextView)this.findViewById(R.id.bt_confirm);
   }

   public void setupContent(String text) {
   }

   public void bindListeners() {
      this.cancelButton.setOnClickListener(this);
      this.confirmButton.setOnClickListener(this);
   }

   @Override
   public void onClick(View view) {
      // Both cases behave the same, so the caller cannot tell which button was pressed.
      switch(view.getId()) {
      case R.id.bt_cancel:
         this.close();
         return;
      case R.id.bt_confirm:
         this.close();
         return;
      default:
      }
   }
}
