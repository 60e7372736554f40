package unnamed;

/**
 * The answer to a MagicDialog.
 */
public interface DialogCallback {
    void onConfirm();

    void onCancel();
}
