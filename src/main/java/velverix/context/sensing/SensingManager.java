/*
 * Forwards each context-change category to the SDK as a rulemgr_context_change_event through Api
 * until stop is called. After that, changes are dropped.
 */
package velverix.context.sensing;

import android.content.Context;

import velverix.activitysdk.Api;

/**
 * Collects context changes and hands their category to the rule engine.
 */
public class SensingManager {
    private final Context context;
    private boolean debug = false;
    private boolean stopped = false;

    public SensingManager(Context context) {
        this.context = context;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void startVoting(String category) {
        // No vote is collected; the category is dispatched at once.
        onAlreadyVoted(category);
    }

    public void onAlreadyVoted(String category) {
        if (!stopped) {
            Api.getInstance().dispatchEvent("rulemgr_context_change_event", "rulemgr_context_change", category);
        }
    }

    public void stop() {
        stopped = true;
    }
}
