package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import velverix.analytics.DeviceInfoCollector;
import velverix.analytics.EventTracker;
import velverix.common.constants.ApiEndpoint;
import velverix.common.constants.ApiUrlType;
import velverix.common.network.DebugLog;
import velverix.context.rules.CacheRecord;
import velverix.context.rules.ContextDb;
import velverix.context.rules.SdkConfig;
import velverix.context.utility.PreferenceStore;

/**
 * Registers the device with the initialize call. A "success" result marks the device registered;
 * otherwise the query is cached as a GET call for TimeSyncTask to replay. Started by the service,
 * it then starts the modules on the main thread either way.
 */
class RegistrationTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final boolean startModules;
    private Api api = null;

    RegistrationTask(Context context, Api api) {
        this(true, context);
        this.api = api;
    }

    RegistrationTask(boolean startModules, Context context) {
        this.startModules = startModules;
        this.context = context;
    }

    /**
     * Runs on the caller's thread before the registration: a new device id (setDeviceId) reaches
     * the event sender at once, so events tagged after it carry that id.
     */
    @Override
    protected void onPreExecute() {
        if (!startModules) {
            EventTracker.initialize(context);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        ContextSdk sdk = new ContextSdk(context);
        String query = "app_key=" + sdk.getAppKey() + "&app_id=" + sdk.getAppId() + "&api_key=" + sdk.getApiKey()
                + "&device_id=" + DeviceIdFetcher.fetchDeviceId(context) + "&android_id=" + Api.getAndroidId(context)
                + "&childAppId=" + ContextSdk.getChildId(context) + "&metrics=" + DeviceInfoCollector.buildEncodedPayload(context);
        DebugLog debugLog = new DebugLog(context);
        String response = debugLog.request("https://a.analytics.example/i/V1/initialize?" + query, true);
        boolean registered = false;
        try {
            registered = new JSONObject(response).getString("result").equalsIgnoreCase("success");
        } catch (Exception e) {
        }
        if (registered) {
            PreferenceStore.putBoolean("deviceFirstRegister", true, context);
        } else {
            CacheRecord cacheData = new CacheRecord();
            cacheData.setTableName(SdkConfig.ECachedApiCallsTbl.toString());
            cacheData.setTimestamp(System.currentTimeMillis() / 1000L);
            cacheData.setUrlType(ApiUrlType.GET_UrlType.getValue());
            cacheData.setEndpoint(ApiEndpoint.FRST_INITIALIZE_API.getValue());
            cacheData.setData(query);
            ContextDb.getInstance(context).insertRecord(cacheData);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (startModules && api != null) {
            api.initModules();
        }
    }
}
