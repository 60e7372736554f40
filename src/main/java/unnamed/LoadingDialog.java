package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The download progress dialog (0 to 100) of the beauty mirror.
 */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMessage("下载中,请稍候");
        setCancelable(false);
    }
}
