package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;

import velverix.analytics.EventSender;
import velverix.analytics.EventTracker;

/**
 * Sends an event tagged before any device id existed: execute(context, event, data) makes the id
 * first.
 */
class TagEventTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        Context context = (Context) params[0];
        DeviceIdFetcher.fetchDeviceId(context);
        EventTracker.initialize(context);
        EventSender.getInstance(context).recordEvent((String) params[1], (Map) params[2], 1, 1.0);
        return null;
    }
}
