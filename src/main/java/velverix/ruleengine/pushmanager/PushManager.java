package velverix.ruleengine.pushmanager;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The push module: uploads the app and device metadata when it starts, and the device metadata
 * again whenever the custom variables change. Each upload sends only what changed since the last
 * accepted one.
 */
public class PushManager {
    public static boolean playServiceCheckEnabled = true;
    private static PushManager instance = null;
    private final Context context;
    private boolean debug = false;
    private boolean testMode = false;

    private PushManager(Context context) {
        this.context = context;
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context);
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void start() {
        new AppMetaDataUploader().execute(context);
        new DeviceMetaDataUploader().execute(context);
    }

    /**
     * The next getInstance builds a new manager.
     */
    public void stop() {
        synchronized (PushManager.class) {
            instance = null;
        }
    }

    public static void notifyVariablesChanged(Context context) {
        new DeviceMetaDataUploader().execute(context);
    }

    /**
     * The keys of current that saved lacks or holds with another value, with their current values.
     */
    public static JSONObject mergeMetaData(JSONObject saved, JSONObject current) throws Exception {
        JSONObject changed = new JSONObject();
        Iterator<String> keys = current.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = current.get(key);
            if (!saved.has(key) || !String.valueOf(saved.get(key)).equals(String.valueOf(value))) {
                changed.put(key, value);
            }
        }
        return changed;
    }
}
