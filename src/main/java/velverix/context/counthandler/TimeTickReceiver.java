/*
 * While registered, each ACTION_TIME_TICK broadcast, sent by the platform once a minute, asks Api
 * to dispatch a TIME-category event. The one static registration lives on the application context,
 * so it outlasts any activity.
 */
package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import velverix.activitysdk.Api;
import velverix.common.constants.Category;

/**
 * Runs the rules every minute while registered.
 */
public class TimeTickReceiver extends BroadcastReceiver {
    private static TimeTickReceiver registered = null;

    /**
     * Registers once; unregister true removes the registration.
     */
    public static synchronized void setupTimeTickReceiver(Context context, boolean unregister) {
        // Registering and unregistering both use the application context, so they match whichever
        // context the caller passes.
        Context appContext = context.getApplicationContext();
        // Unregistering when nothing is registered, or registering twice, does nothing.
        if (unregister) {
            if (registered != null) {
                appContext.unregisterReceiver(registered);
                registered = null;
            }
        } else if (registered == null) {
            registered = new TimeTickReceiver();
            appContext.registerReceiver(registered, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from Api is swallowed, so a tick never crashes the receiver.
        try {
            Api.getInstance().dispatchEvent("votingmgr_start_voting", "votingmgr_voting_type", Category.TIME.toString());
        } catch (Exception e) {
        }
    }
}
