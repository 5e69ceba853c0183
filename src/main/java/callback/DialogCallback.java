package callback;

/**
 * A dialog's answer. Dialogs call onConfirm/onCancel; some screens listen on onResult/onClose, which
 * the first two hand on to.
 */
public abstract class DialogCallback {
    public void onConfirm(String value) {
        onResult(value);
    }

    public void onCancel() {
        onClose();
    }

    public void onResult(String value) {
    }

    public void onClose() {
    }
}
