/*
 * Sends the payload built by DeviceInfoCollector.buildPayload to the push service's device
 * metadata endpoint on a worker thread, started by execute with a Context as the first argument.
 * The fresh payload is combined with the snapshot last saved in PreferenceStore through
 * PushManager.mergeMetaData, and the request is skipped when that yields nothing. Manifest
 * credentials and device identifiers go in the query string. The saved snapshot changes only after
 * a 200 response whose JSON result is Success, so a failed upload is attempted again on a later
 * run.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import velverix.analytics.DeviceInfoCollector;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.common.network.DebugLog;
import velverix.context.utility.PreferenceStore;
import velverix.context.utility.SdkUtils;

final class DeviceMetaDataUploader extends AsyncTask {

    /**
     * Always returns null; param[0] must be a Context, and the payload must be a JSONObject or the
     * cast throws.
     */
    protected Void uploadDeviceMetaData(Object[] param) {
        Context context = (Context) param[0];
        JSONObject resultObject = new JSONObject();

        JSONObject deviceMetaDataObject = (JSONObject)(DeviceInfoCollector.buildPayload(context, false, false));

        String lObjectStr = PreferenceStore.getString("lastDeviceMetaDataSaved", context);
        boolean isProceed = false;
        // An absent or empty stored string sends the whole payload, while one that fails to parse
        // leaves isProceed false and nothing is sent.
        if ((lObjectStr != null) && (lObjectStr.length() > 0)) {
            try {
                JSONObject mainObj = new JSONObject(lObjectStr);
                if ((mainObj == null) || (mainObj.length() <= 0)) {
                    isProceed = true;
                    resultObject = deviceMetaDataObject;
                } else {
                    // Only a non-null, non-empty merge result replaces the full payload as the
                    // body to upload.
                    JSONObject object = PushManager.mergeMetaData(mainObj, deviceMetaDataObject);
                    if ((object != null) && (object.length() > 0)) {
                        isProceed = true;
                        resultObject = object;
                    }
                }
            } catch (Exception e) {
            }
        } else {
            isProceed = true;
            resultObject = deviceMetaDataObject;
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

            // If the manifest has no meta-data bundle, the NullPointerException is caught and all
            // three keys stay empty strings.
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

        StringBuilder deviceMetaDataUrlBuilder = new StringBuilder();
        deviceMetaDataUrlBuilder.append("https://api.pushservice.example/i/V1/updateDeviceMetaData?args=");
        // The encoded JSON comes first as the args value, and the remaining parameters are
        // appended after it.
        deviceMetaDataUrlBuilder.append(SdkUtils.urlEncode(resultObject.toString()));
        deviceMetaDataUrlBuilder.append(args);

        String deviceMetaDataUrl = deviceMetaDataUrlBuilder.toString();

        DebugLog debugLog = new DebugLog(context);
        String deviceMetaDataResponse = debugLog.request(deviceMetaDataUrl, true);

        if (debugLog.getResponseCode() == 200) {
            // Responses of two characters or fewer, such as {}, are skipped, and a missing result
            // field throws into the catch, so nothing is saved.
            if ((deviceMetaDataResponse != null) && (deviceMetaDataResponse.length() > 2)) {
                try {
                    JSONObject jsonObj = new JSONObject(deviceMetaDataResponse);
                    String result = jsonObj.getString("result");
                    if ((result != null) && (result.length() > 0) && (result.equalsIgnoreCase("Success"))) {
                        // The complete fresh payload is stored, not the merged object, so it
                        // becomes the baseline for the next comparison.
                        PreferenceStore.putString("lastDeviceMetaDataSaved", deviceMetaDataObject.toString(), context);
                    }
                } catch (Exception e) {
                }

            }
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return uploadDeviceMetaData(objects);
    }
}
