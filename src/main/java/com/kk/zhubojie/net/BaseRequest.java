/*
 * Supplies the default RequestConfig parts shared by requests: a path built from the params map,
 * an empty header table, and connection and socket timeouts chosen by network type. Subclasses
 * fill params and override members such as getHeaders to add their own values.
 */
package com.kk.zhubojie.net;

import com.zaltatro.framework.net.NetworkUtils;
import com.zaltatro.framework.net.RequestConfig;
import com.zaltatro.framework.component.base.BaseApplication;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public abstract class BaseRequest implements RequestConfig {

    protected Map<String, Object> params;

    @Override
    public String getMethod() {
        StringBuilder sb = new StringBuilder();
        // Example: params {page=1, size=20} gives "/page=1&size=20", with keys in the map's
        // iteration order. A non-null empty map gives "/", and the trailing delete turns that into
        // "".
        if (params != null && params.size() >= 0) {
            sb.append("/");
            Set<String> keys = params.keySet();
            for (String key : keys) {
                sb.append(key).append("=");
                sb.append(params.get(key));
                sb.append("&");
            }
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    @Override
    public Hashtable<String, String> getHeaders() {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        return headers;
    }

    @Override
    public Hashtable<String, Object> getExtras() {
        Hashtable<String, Object> extras = new Hashtable<String, Object>();
        // The smaller timeouts are used only for "wifi"; every other network type gets the larger
        // ones.
        String type = NetworkUtils.getNetworkType(BaseApplication.getInstance());
        if ("wifi".equals(type)) {
            extras.put("conn-timeout", 15000);
            extras.put("socket-timeout", 15000);
        } else {
            extras.put("conn-timeout", 20000);
            extras.put("socket-timeout", 20000);
        }
        return extras;
    }
}
