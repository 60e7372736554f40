/*
 * Shows a message with two buttons: 确定 calls the callback's onConfirm and 取消 calls its onCancel.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A yes/no question of the beauty mirror.
 */
public class MagicDialog {
    public void show(Context context, String message, final DialogCallback callback) {
        // Not cancelable, so the back key and outside touches leave it open.
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> callback.onConfirm())
                .setNegativeButton("取消", (dialog, which) -> callback.onCancel()).show();
    }
}
