/*
 * Holds the shared WVResult constants and the error factory used by the plugin and executor.
 * SUCCESS is compared by identity elsewhere, so it must stay one shared instance.
 */
package unnamed;

import android.taobao.windvane.jsbridge.WVResult;

class ArResults {
    static final WVResult SUCCESS = new WVResult("HY_SUCCESS");
    /**
     * Declared here but filled in the static block, like the other failure constants.
     */
    static final WVResult NOT_READY = new WVResult("HY_FAILED");
    static final WVResult DAT_INVALID;
    static final WVResult API_INVALID;
    static final WVResult PARAM_INVALID;

    static {

        NOT_READY.addData("errorCode", "AR_NOT_READY");
        NOT_READY.addData("errorMessage", "ar未初始化");

        DAT_INVALID = new WVResult("HY_FAILED");
        DAT_INVALID.addData("errorCode", "DAT_IS_INVALIDATE");
        DAT_INVALID.addData("errorMessage", "dat数据错误");

        API_INVALID = new WVResult("HY_FAILED");
        API_INVALID.addData("errorCode", "API_INVALIDATE");
        API_INVALID.addData("errorMessage", "无效的api");

        PARAM_INVALID = new WVResult("HY_FAILED");
        PARAM_INVALID.addData("errorCode", "PARAM_INVALIDATE");
        PARAM_INVALID.addData("errorMessage", "参数无效");
    }

    /**
     * Builds a fresh failure with the fixed OTHER_ERROR code and the given message, for cases
     * without a dedicated constant.
     */
    public static WVResult errorResult(String errorMessage) {
        WVResult result = new WVResult("HY_FAILED");
        result.addData("errorCode", "OTHER_ERROR");
        result.addData("errorMessage", errorMessage);
        return result;
    }
}
