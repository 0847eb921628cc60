package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.UUID;

import velverix.context.utility.PreferenceStore;

/**
 * Makes the device id once: a random UUID, kept as "sdkDeviceId" and in Api.deviceIdVal.
 */
class DeviceIdFetcher extends AsyncTask<Void, Void, String> {
    private final Context context;

    DeviceIdFetcher(Context context) {
        this.context = context;
    }

    /**
     * The stored id, or a new one when none is stored. Background tasks call it directly.
     */
    static synchronized String fetchDeviceId(Context context) {
        String deviceId = PreferenceStore.getString("sdkDeviceId", context);
        if (deviceId == null || deviceId.length() <= 0) {
            deviceId = UUID.randomUUID().toString();
            PreferenceStore.putString("sdkDeviceId", deviceId, context);
        }
        Api.deviceIdVal = deviceId;
        return deviceId;
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchDeviceId(context);
    }
}
