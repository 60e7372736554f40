/*
 * Lets the host intercept plugin results: the returned boolean becomes execute's return value, and
 * the implementation must answer the callback itself.
 */
package unnamed;

import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;

public interface ArResultFilter {
    boolean onSuccess(String action, String params, WVCallBackContext callback, WVResult result);
    boolean onFailure(String action, String params, WVCallBackContext callback, WVResult result);
}
