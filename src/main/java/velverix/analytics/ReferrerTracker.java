/*
 * Scans the app's receivers registered for the install-referrer action, creates each one other
 * than this class by reflection, and calls its onReceive with the incoming intent. It then stores
 * the referrer extra as "_ref" and the installing package as "_installer" through ContextSdk.
 * Recording happens after forwarding, whatever the action of the incoming intent.
 */
package velverix.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import velverix.activitysdk.ContextSdk;

/**
 * Passes an install referrer broadcast on to the app's other referrer receivers
 * and stores the referrer and installer as custom variables.
 */
    public class ReferrerTracker extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleReferrerBroadcast(context, intent);
        }

        public void handleReferrerBroadcast(Context context, Intent intent) {
            // The query matches on the action only, so each result is then filtered by package and
            // by the incoming action.
            List<ResolveInfo> matches = context.getPackageManager().queryBroadcastReceivers(new Intent("com.android.vending.INSTALL_REFERRER"), 0);
            for (ResolveInfo resolveInfo : matches) {
                String action = intent.getAction();
                if ((resolveInfo.activityInfo.packageName.equals(context.getPackageName())) && ("com.android.vending.INSTALL_REFERRER".equals(action))) {
                    String receiverName = resolveInfo.activityInfo.name;
                    // Skipping this class's own name keeps it from calling itself again.
                    if (!this.getClass().getName().equals(receiverName)) {
                        try {
                            Class broadcastClass = Class.forName(receiverName);
                            // Needs a public no-argument constructor. Any Throwable is dropped, so
                            // one failing receiver does not stop the others.
                            BroadcastReceiver appReceiver = (BroadcastReceiver) broadcastClass.newInstance();
                            appReceiver.onReceive(context, intent);
                        } catch (Throwable e) {
                        }
                    }
                }
            }
            recordReferrer(context, intent);
        }

        public void recordReferrer(Context context, Intent intent) {
            String referrerStr = intent.getStringExtra("referrer");
            if (referrerStr != null)
                ContextSdk.setCustomVariable("_ref", referrerStr, context);
            String installer = context.getPackageManager().
                    getInstallerPackageName(context.getPackageName());
            // A null or empty installer name is stored as "self".
            if (installer != null && installer.length() > 0) {
                ContextSdk.setCustomVariable("_installer", installer, context);
            } else {
                ContextSdk.setCustomVariable("_installer", "self", context);
            }
        }


}
