package velverix.context.handler;

import android.content.Context;

import org.json.JSONObject;

import velverix.context.utility.SdkUtils;

/**
 * The network type ("t") and whether any network is connected ("c").
 */
public class NetworkHandler {

    public static JSONObject getNetworkJson(Context context) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("t", SdkUtils.getNetworkType(context).toString());
        jo.put("c", SdkUtils.isNetworkConnected(context));
        return jo;
    }
}
