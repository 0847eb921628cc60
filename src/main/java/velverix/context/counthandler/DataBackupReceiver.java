package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.activitysdk.Api;
import velverix.analytics.Initializer;

/**
 * After a boot, and at the feedback alarm: restarts a started SDK and checks the feedback form.
 */
public class DataBackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Api.handlePhoneRestartState(context);
        Initializer.showFeedbackForm(context);
    }
}
