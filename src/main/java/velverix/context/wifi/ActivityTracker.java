package velverix.context.wifi;

import android.content.Context;

/**
 * The activity sensing module. The SDK gives it no work yet beyond its debug flag and stop.
 */
public class ActivityTracker {
    private Context context;
    private boolean debug = false;

    public ActivityTracker(Context context) {
        this.context = context;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void stop() {
        context = null;
    }
}
