package com.tmall.wireless.magicmirror.network;

import com.alibaba.fastjson.JSONObject;

/**
 * An answer of the API gateway: {"errorCode":"SUCCESS" or another code, "errorMsg":..., "data":{...}}.
 */
public class MagicMirrorResponse {
    public String errorCode;
    public String errorMsg;
    public JSONObject data;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
