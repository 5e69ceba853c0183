/*
 * Non-cancelable progress dialog with a title, a message that can be swapped for a scrolling
 * detail text, a progress bar with a numeric label, a hint and a footer. It extends Dialog
 * directly rather than BaseDialog, so isShowing() is the platform's own state. The cancel button
 * notifies the CancelListener and dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaldarix.bcc.R;

public class ProgressDialog extends Dialog implements View.OnClickListener {
   private CancelListener listener;
   private TextView hintView;
   private TextView messageView;
   private TextView detailView;
   private ProgressBar progressBar;
   private RelativeLayout footerLayout;
   private TextView progressText;
   private ScrollView scrollView;
   private TextView titleView;

   public ProgressDialog(Context context, ProgressDialog.CancelListener cancelListener) {
      super(context, R.style.Theme_Light_Dialog);
      this.setContentView(R.layout.dialog_progress);
      // Back key and outside touches are ignored, leaving the cancel button as the only user exit.
      this.setCancelable(false);
      this.listener = cancelListener;
      this.bindViews();
      this.bindListeners();
   }

   private void bindViews() {
      this.titleView = (TextView)this.findViewById(R.id.dialog_title);
      this.messageView = (TextView)this.findViewById(R.id.dialog_message);
      this.progressBar = (ProgressBar)this.findViewById(R.id.progress_download_file);
      this.progressText = (TextView)this.findViewById(R.id.txt_download_progress);
      this.hintView = (TextView)this.findViewById(R.id.hint);
      this.footerLayout = (RelativeLayout)this.findViewById(R.id.download_footer);
      this.detailView = (TextView)this.findViewById(R.id.txt_schedule_details);
      this.scrollView = (ScrollView)this.findViewById(R.id.sv_schedule_details);
   }

   private void bindListeners() {
      this.findViewById(R.id.bt_cancel).setOnClickListener(this);
   }

   public void hideTitle() {
      this.titleView.setVisibility(View.GONE);
   }

   /**
    * Takes a View visibility constant such as View.VISIBLE or View.GONE; the other visibility
    * setters follow the same rule.
    */
   public void setCancelVisibility(int visibility) {
      this.findViewById(R.id.bt_cancel).setVisibility(visibility);
   }

   public void setDetail(String detail) {
      this.detailView.setText(detail);
   }

   /**
    * Takes a string resource id, unlike setMessage which takes the text itself.
    */
   public void setMessageRes(int messageRes) {
      this.messageView.setText(messageRes);
   }

   public void setMessage(String message) {
      this.messageView.setText(message);
   }

   /**
    * Exactly one of the plain message and the scrolling detail is visible at a time.
    */
   public void setScrollMode(boolean enabled) {
      if(enabled) {
         this.messageView.setVisibility(View.GONE);
         this.scrollView.setVisibility(View.VISIBLE);
      } else {
         this.messageView.setVisibility(View.VISIBLE);
         this.scrollView.setVisibility(View.GONE);
      }
   }

   public void setTitle(String title) {
      this.titleView.setText(title);
   }

   public void setHint(String hint) {
      this.hintView.setText(hint);
   }

   public void setFooterVisibility(int visibility) {
      this.findViewById(R.id.download_footer).setVisibility(visibility);
   }

   /**
    * The label shows the bare number: setProgress(42) sets the bar to 42 and the text to "42".
    */
   public void setProgress(int progress) {
      this.progressBar.setProgress(progress);
      this.progressText.setText("" + progress);
   }

   public void setProgressLabelVisibility(int visibility) {
      this.findViewById(R.id.txt_download_progress_ptc).setVisibility(visibility);
   }

   @Override
   public void onClick(View view) {
      // With no listener, a tap on cancel does nothing and the dialog stays open.
      if(this.listener != null) {
         this.listener.onCancel();
         this.dismiss();
      }

   }

   /**
    * Called once per cancel tap, before the dialog is dismissed.
    */
   public interface CancelListener {
      void onCancel();
   }
}
