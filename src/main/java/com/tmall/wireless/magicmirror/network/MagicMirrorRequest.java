/*
 * Holds the fields of one network API call as public mutable state: the URL, API name, version and
 * alias, app key and token, parameters, cache and login flags, request type, response class and a
 * caller context.
 */
package com.tmall.wireless.magicmirror.network;

import java.io.Serializable;
import java.util.Map;

public class MagicMirrorRequest implements Serializable{
	private static final long serialVersionUID = -7790147397296806888L;
	public static final int INVALIDE_REQUEST_TYPE = 0x00FFFFFF;

	public String url;
    public String accessToken;
    public String apiName;
    public String apiVersion;
    public String apiAlias;
    public Map<String,Serializable> paramMap;
    public String appkey;
    public boolean needCache;
    public boolean needLogin;
    public int requestType;
    public Class<?> responseClass;
    /**
     * 请求上下文
     */
    public Object requestContext;
}
