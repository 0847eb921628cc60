/*
 * start runs SyncTask.startSyncIfDue and then registers a single DataSyncReceiver for connectivity
 * broadcasts; stop unregisters it.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * The sync module: fetches the profile when due, and replays cached calls whenever the network
 * changes.
 */
public class CountHandler {
    private final Context context;
    private boolean debug = false;
    private DataSyncReceiver receiver = null;

    public CountHandler(Context context) {
        this.context = context;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void start() {
        new SyncTask(context).startSyncIfDue();
        // The null check keeps a repeated start from registering a second receiver. stop resets
        // the field so start can register again, and stop without start does nothing.
        if (receiver == null) {
            receiver = new DataSyncReceiver();
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
