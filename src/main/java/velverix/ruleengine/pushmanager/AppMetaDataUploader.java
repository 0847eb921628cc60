/*
 * Uploads the app's package name and time-zone offset to the push service's app metadata endpoint
 * on a worker thread, started by execute with a Context as the first argument. The fresh values
 * are combined with the snapshot last saved in PreferenceStore through PushManager.mergeMetaData,
 * and nothing is sent when that yields an empty result. Manifest credentials and device
 * identifiers are appended as query parameters. Only a 200 response whose JSON result is Success
 * replaces the saved snapshot, so a failed upload is tried again on a later run.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.TimeZone;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.common.network.DebugLog;
import velverix.context.utility.PreferenceStore;
import velverix.context.utility.SdkUtils;

final class AppMetaDataUploader extends AsyncTask {

    /**
     * Always returns null; the request and the saved snapshot are its only effects, and param[0]
     * must be a Context or the cast fails.
     */
    protected Void uploadAppMetaData(Object[] param) {
        Context context = (Context) param[0];
        JSONObject resultObject = new JSONObject();

        JSONObject appMetaDataObj = new JSONObject();
        try {
            // getOffset gives milliseconds, so UTC+05:30 yields 19800000 / 1000 = 19800; if a put
            // throws, the upload goes on with whatever was already added.
            appMetaDataObj.put("pkg", context.getPackageName());
            // timezone offset in seconds
            appMetaDataObj.put("_tz", (TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000);
        } catch (Exception e) {
        }

        String lObjectStr = PreferenceStore.getString("lastAppMetaDataSaved", context);
        boolean isProceed = false;
        // With no stored snapshot the fresh object is sent whole, while a stored string that fails
        // to parse leaves isProceed false and skips the upload.
        if ((lObjectStr != null) && (lObjectStr.length() > 0)) {
            try {
                JSONObject mainObj = new JSONObject(lObjectStr);
                if ((mainObj == null) || (mainObj.length() <= 0)) {
                    isProceed = true;
                    resultObject = appMetaDataObj;
                } else {
                    JSONObject object = PushManager.mergeMetaData(mainObj, appMetaDataObj);
                    if ((object != null) && (object.length() > 0)) {
                        isProceed = true;
                        resultObject = object;
                    }
                }
            } catch (Exception e) {
            }
        } else {
            isProceed = true;
            resultObject = appMetaDataObj;
        }

        if (!isProceed) {
            return null;
        }

        String APP_KEY = "";
        String API_KEY = "";
        String APP_ID = "";

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo;
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;

            // A missing meta-data bundle throws NullPointerException here, which is caught so the
            // keys keep their empty-string defaults.
            APP_KEY = bundle.getString("com.velverix.analytics.appkey");
            API_KEY = bundle.getString("com.velverix.analytics.apikey");
            APP_ID = bundle.getString("com.velverix.analytics.appid");

        } catch (PackageManager.NameNotFoundException e) {

        } catch (NullPointerException e) {

        }

        String args = "";
        args = args + "&app_key=" + APP_KEY;
        args = args + "&app_id=" + APP_ID;
        args = args + "&api_key=" + API_KEY;

        args = args + "&device_id=" + Api.getDeviceId(context);
        args = args + "&android_id=" + Api.getAndroidId(context);
        args = args + "&childAppId=" + ContextSdk.getChildId(context);

        StringBuilder appMetaDataUrlBuilder = new StringBuilder();
        appMetaDataUrlBuilder.append("https://api.pushservice.example/i/V1/updateAppMetaData?args=");
        // The JSON is URL-encoded into the args parameter, and each credential and id parameter
        // follows it with a leading ampersand.
        appMetaDataUrlBuilder.append(SdkUtils.urlEncode(resultObject.toString()));
        appMetaDataUrlBuilder.append(args);

        String appMetaDataUrl = appMetaDataUrlBuilder.toString();

        DebugLog debugLog = new DebugLog(context);
        String appMetaDataResponse = debugLog.request(appMetaDataUrl, true);

        if (debugLog.getResponseCode() == 200) {
            // A body of two characters or fewer, such as {}, is ignored, and getString throws when
            // result is absent, so the catch skips the save.
            if ((appMetaDataResponse != null) && (appMetaDataResponse.length() > 2)) {
                try {
                    JSONObject jsonObj = new JSONObject(appMetaDataResponse);
                    String result = jsonObj.getString("result");
                    if ((result != null) && (result.length() > 0) && (result.equalsIgnoreCase("Success"))) {
                        // The full fresh object is saved rather than the merged one, so the next
                        // comparison is against the complete current values.
                        PreferenceStore.putString("lastAppMetaDataSaved", appMetaDataObj.toString(), context);
                    }
                } catch (Exception e) {
                }

            }
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return uploadAppMetaData(objects);
    }
}
