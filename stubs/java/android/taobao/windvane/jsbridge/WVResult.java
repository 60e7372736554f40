package android.taobao.windvane.jsbridge;

import com.alibaba.fastjson.JSONObject;

/** Stand-in for WindVane's bridge answer: a ret code (HY_SUCCESS, HY_FAILED, ...) plus data, as JSON. */
public class WVResult {
    public static final WVResult RET_FAIL = new WVResult("HY_FAILED");
    public static final WVResult RET_PARAM_ERR = new WVResult("HY_PARAM_ERR");
    public static final WVResult RET_NO_METHOD = new WVResult("HY_NO_METHOD");

    private final JSONObject json = new JSONObject(true);

    public WVResult(String ret) {
        json.put("ret", ret);
    }

    public void addData(String key, String value) {
        json.put(key, value);
    }

    public String toJsonString() {
        return json.toString();
    }
}
