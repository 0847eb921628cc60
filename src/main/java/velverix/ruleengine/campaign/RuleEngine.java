package velverix.ruleengine.campaign;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Arrays;

import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.utility.PreferenceStore;

/**
 * The rule module: each context change runs the campaigns for its category in a CampaignRunner,
 * which asks this engine what it may show.
 */
public class RuleEngine {
    final Context context;
    private boolean debug = false;
    private boolean paused = false;

    public RuleEngine(Context context) {
        this.context = context;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void onContextChange(String trigger) {
        new CampaignRunner(this, trigger).execute();
    }

    public void stop() {
        paused = true;
        TimeTickReceiver.setupTimeTickReceiver(context, true);
    }

    /**
     * The app's rule engine setting, saved from its SdkConfig.
     */
    boolean isAllowedToDisplay() {
        return PreferenceStore.getBoolean("ruleallowedstate", context);
    }

    boolean isPaused() {
        return paused;
    }

    /**
     * True when the user turned notifications off for the app.
     */
    boolean isPushDisabled() {
        return !NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * True for an id listed in the comma-separated "blockedIds" setting.
     */
    boolean isBlocked(String id) {
        return id != null && id.length() > 0
                && Arrays.asList(PreferenceStore.getString("blockedIds", context).split(",")).contains(id);
    }
}
