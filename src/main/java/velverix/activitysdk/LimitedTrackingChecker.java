package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

/**
 * Reads the platform's limit-ad-tracking setting into Api.limitedTracking. isLimitedTrackingFound
 * tells whether the setting exists on this device.
 */
class LimitedTrackingChecker extends AsyncTask<Void, Void, Void> {
    private final Context context;

    LimitedTrackingChecker(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Api.limitedTracking = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking") != 0;
            Api.isLimitedTrackingFound = true;
        } catch (Settings.SettingNotFoundException e) {
            Api.isLimitedTrackingFound = false;
        }
        return null;
    }
}
