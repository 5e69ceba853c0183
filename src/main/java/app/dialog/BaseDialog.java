/*
 * Abstract base for the app's modal dialogs: applies the light dialog theme, disables back-key and
 * outside-touch cancel, and keeps the context, callback and a visibility flag for subclasses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;

import callback.DialogCallback;
import com.zaldarix.bcc.R;

public abstract class BaseDialog extends Dialog {
   Context context;
   public DialogCallback listener;
   boolean showing;

   public BaseDialog(Context context, DialogCallback dialogCallback) {
      super(context, R.style.Theme_Light_Dialog);
      setCancelable(false);
      // True from construction, so isShowing() reports true even before show() is called.
      this.showing = true;
      this.context = context;
      this.listener = dialogCallback;
   }

   public void close() {
      this.showing = false;
      dismiss();
   }

   // Reports the dialog's own flag, which only close() clears.
   @Override
   public boolean isShowing() {
      return this.showing;
   }
}
