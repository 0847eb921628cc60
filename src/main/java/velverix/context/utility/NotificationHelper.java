/*
 * Looks up resource ids by name and hands notification work to NotificationTask. Each entry point
 * stores the caller's context first, because the task constructor reads helper.context.
 */
package velverix.context.utility;

import android.content.Context;
import android.content.pm.PackageManager;

public class NotificationHelper {
    Context context = null;
    /**
     * Shared counter that NotificationTask increments before each PendingIntent and each notify
     * call; the first value used is 10343.
     */
    static int requestCode = 10342;
    int state = 1;

    /**
     * Returns 0 when the lookup throws, and also for a name not found.
     */
    public static int getResourceId(Context context, String type, String name) {
        try {
            return context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch (Exception e) {
            return 0;
        }
    }

    public void showNotification(Context context, String str, String jsonData, String ruleId, int i) {
        int identifier = 0;
        this.context = context;
        String packageName = this.context.getApplicationInfo().packageName;
        try {
            identifier = this.context.getResources().getIdentifier("appicon", "drawable", packageName);
        } catch (Exception e) {
        }
        int iconId = -1;
        if (identifier <= 0) {
            try {
                iconId = this.context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).icon;
            } catch (Exception e2) {
                iconId = android.R.drawable.alert_light_frame;
            }
        }
        new NotificationTask(this, jsonData, ruleId).execute();
    }

    /**
     * Takes ruleId before jsonData, the reverse of the constructor, and passes them in the right
     * order.
     */
    public void showRuleNotification(Context context, String ruleId, String jsonData) {
        this.context = context;
        new NotificationTask(this, jsonData, ruleId).execute();
    }
}
