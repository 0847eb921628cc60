/*
 * Passes each broadcast, with its context and intent, to a new PushClickHandler.
 */
package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.ruleengine.pushmanager.PushClickHandler;

/**
 * Taps and dismissals of a campaign notification.
 */
public class NotificationEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new handler per broadcast, so nothing carries over from the last one.
        new PushClickHandler().handleClick(context, intent);
    }
}
