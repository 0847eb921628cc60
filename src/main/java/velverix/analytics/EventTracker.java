package velverix.analytics;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.common.constants.Category;
import velverix.context.rules.CacheRecord;
import velverix.context.rules.ContextDb;
import velverix.context.rules.SdkConfig;
import velverix.context.utility.PreferenceStore;

/**
 * The analytics module: runs the EventSender session while started and tags events. Tagged
 * events are kept for the rules in pendingEvents and in the events table.
 */
public class EventTracker {
    public static JSONArray pendingEvents = new JSONArray();
    public static int sessionDuration = 0;
    public static int sessionEventCount = 0;
    public static int sessionScreenCount = 0;
    public static String sessionKey = "";
    private final Context context;
    private boolean debug = false;
    private boolean started = false;

    public EventTracker(Context context) {
        this.context = context;
    }

    /**
     * Hands EventSender the app's manifest keys, the device and android ids and the debug flag.
     */
    public static void initialize(Context context) {
        ContextSdk sdk = new ContextSdk(context);
        EventSender.getInstance(context).init(context, sdk.getAppKey(), sdk.getAppId(), sdk.getApiKey(), "",
                Api.getDeviceId(context), Api.getAndroidId(context),
                PreferenceStore.getBoolean("debugallowedstate", context));
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void start() {
        initialize(context);
        EventSender.getInstance(context).startSession();
        started = true;
    }

    /**
     * Ends the session this tracker started; a tracker that never started has none to end.
     */
    public void stop() {
        if (started) {
            EventSender.getInstance(context).endSession();
            started = false;
        }
    }

    public void trackScreen(String name) {
        EventSender.getInstance(context).recordEvent(name, null, 1, 1.0);
    }

    public void tagEvent(String event, Map data) {
        EventSender.getInstance(context).recordEvent(event, data, 1, 1.0);
        try {
            pendingEvents.put(new JSONObject().put("key", event));
            ContextDb db = ContextDb.getInstance(context);
            for (CacheRecord old : db.getRecords(SdkConfig.EEventsFrequentTbl, 0, "")) {
                db.deleteRecord(old);
            }
            CacheRecord record = new CacheRecord();
            record.setTableName(SdkConfig.EEventsFrequentTbl.toString());
            record.setCreatedAt(System.currentTimeMillis() / 1000);
            record.setData(pendingEvents.toString());
            db.insertRecord(record);
        } catch (Exception e) {
        }
        try {
            Api.getInstance().dispatchEvent("votingmgr_already_voted", "votingmgr_voting_type",
                    Category.EVENTS.toString());
        } catch (Exception e) {
        }
    }
}
