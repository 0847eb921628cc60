/*
 * Keeps one process-wide sender that times app sessions and turns events into URL-encoded JSON
 * arrays for a SessionReporter. getInstance creates the sender. init hands the keys, context and a
 * new ContextDatabase to the reporter. startSession starts timing and schedules a SessionTickTask
 * every 30 seconds; endSession cancels the timer and reports whole seconds. Fractions of a second
 * stay in totalSeconds and carry into the next report. Nearly every method catches and drops
 * exceptions, so failures never reach the caller.
 */
package velverix.analytics;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSender {

    private static EventSender instance;
    private Timer sessionTimer = null;
    private static String userId = "";
    private SessionReporter sessionManager;
    private boolean sessionActive;
    /**
     * Measured seconds not yet reported; after each report only the fractional remainder stays
     * here.
     */
    private double totalSeconds;
    /**
     * Seconds since the epoch, with fraction, at the last start or flush.
     */
    private double sessionStartTime;
    private int sessionSeconds;
    private ContextDatabase database;
    /**
     * Shared by every instance call site and replaced by each getInstance and init call; sendEvent
     * reads it to build the context JSON.
     */
    public static Context appContext;
    private final String sdkTag = "TSD";

    /**
     * The instance is created once, but appContext is replaced on every call, even when the
     * instance already exists.
     */
    public static EventSender getInstance(Context context) {
        try {
            appContext = context;
            if (instance == null) {
                instance = new EventSender();
            }
        } catch (Exception ex) {
        }
        return instance;
    }

    private EventSender() {
        try {
            sessionManager = new SessionReporter();
            sessionActive = false;
            totalSeconds = 0;
            sessionSeconds = 0;
        } catch (Exception ex) {
        }
    }

    public void init(Context context, String appKey,String appId,String apiKey,String sdkSecret,
                     String deviceId,String andoridId,boolean loggingEnabled) {
        try {
            // Each init call creates a new ContextDatabase and hands it to the reporter.
            database = new ContextDatabase(context);
            appContext=context;
            sessionManager.setLoggingEnabled(loggingEnabled);
            sessionManager.setContext(context);
            sessionManager.setSdkSecret(sdkSecret);
            sessionManager.setAppKey(appKey);
            sessionManager.setAppId(appId);
            sessionManager.setApiKey(apiKey);
            sessionManager.setDeviceId(deviceId);
            sessionManager.setAndroidId(andoridId);
            sessionManager.setDatabase(database);
        } catch (Exception ex) {
        }
    }

    public void startSession() {
        try {
            // cancel existing timer if any
            if (sessionTimer != null) {
                // Cancelling first ensures a repeated startSession leaves at most one tick timer
                // running.
                sessionTimer.cancel();
                sessionTimer.purge();
                sessionTimer = null;
            }
            // start a new repeating session timer
            sessionTimer = new Timer();
            // The first tick fires 30 seconds after the start and then every 30 seconds.
            sessionTimer.schedule(new SessionTickTask(this), 30000, 30000);
        } catch (Exception ex) {
        }
        try {
            beginSessionTiming();
        } catch (Exception ex) {
        }

    }

    public void endSession() {
        try {
            if (sessionTimer != null) {
                sessionTimer.cancel();
                sessionTimer.purge();
                sessionTimer = null;
            }
        } catch (Exception ex) {
        }
        try {
            endSessionTiming();
        } catch (Exception ex) {
        }
    }

    private synchronized void beginSessionTiming() {
        try {
            sessionStartTime = System.currentTimeMillis() / 1000.0;
            sessionManager.sendStartSession();
            sessionActive = true;
        } catch (Exception ex) {
        }
    }

    private synchronized void endSessionTiming() {
        try {
            double currenttime = System.currentTimeMillis() / 1000.0;
            // Only an active session adds time, so a second end, or an end without a start,
            // reports no new seconds.
            totalSeconds += sessionActive ? currenttime - sessionStartTime : 0;
            // Reports only whole seconds; for example, 12.7 accumulated seconds reports 12 and
            // leaves 0.7 for the next report.
            int seconds = (int) totalSeconds;
            sessionManager.sendEndSession(seconds);
            totalSeconds -= seconds;

            sessionActive = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Adds the time since sessionStartTime to totalSeconds and moves the start mark to now, so
     * each stretch is counted once. The whole seconds go to recordSessionDuration and the fraction
     * stays. It does nothing without an active session, and it is synchronized like the begin and
     * end methods, so a tick cannot interleave with them.
     */
    final synchronized void flushSessionTime() {
        if (!sessionActive) {
            return;
        }
        try {
            double currenttime = System.currentTimeMillis() / 1000.0;
            totalSeconds += currenttime - sessionStartTime;
            sessionStartTime = currenttime;

            int seconds = (int) totalSeconds;

            sessionManager.recordSessionDuration(seconds);
            totalSeconds -= seconds;
        } catch (Exception ex) {
        }
    }

    public void setUserId(String id) {
        try {
            // An empty stored id always triggers an update; otherwise only a different id does.
            if (userId.length() <= 0 || !id.equals(userId)) {
                userId = id;
                sessionManager.setCustomerId(userId);
            }
        }catch (Exception ex) {
        }
    }

    public void sendEvent(Event event) {
        try {

            String postData ;
            JSONArray array=new JSONArray();
            JSONObject jsonObject=null;
            String jsonString="";
            try{
                // Starts from the unencoded context JSON (context plus _tz) and adds the event
                // fields at the top level. If parsing or a put fails, the null or partial object
                // is still appended to the array.
                jsonObject = new JSONObject(DeviceInfoCollector.getContextJsonString(appContext, false));
                jsonObject.put("key", event.key);
                jsonObject.put("count", event.count);
                jsonObject.put("sum", event.sum);
                jsonObject.put("timestamp",event.timestamp);
                if(event.segmentation!=null)
                    jsonObject.put("segmentation", new JSONObject(event.segmentation));

            }catch (JSONException e){
            }

            array.put(jsonObject);
            String jsString = array.toString();

            try {
                // If encoding fails, the raw array text is sent instead.
                postData = URLEncoder.encode(jsString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                postData = jsString;
            } catch (Exception ex) {
                postData = jsString;
            }
            // The event key, compared without case, chooses the reporter call. "_App_Stop" also
            // passes the whole seconds since sessionStartTime, which flushSessionTime also resets;
            // for example, a start 95.4 seconds ago gives 95. "_App_Start" uses the start call,
            // and any other key uses the plain send.
            if(event.key.equalsIgnoreCase("_App_Stop")) {
                int sec = (int) (System.currentTimeMillis() / 1000.0 - sessionStartTime);
                sessionManager.sendEndSessionEvents(postData, sec);
            }
            else if(event.key.equalsIgnoreCase("_App_Start")){
                sessionManager.sendStartSessionEvents(postData);
            }
            else
                sessionManager.sendEvents(postData);
        } catch (Exception ex) {
        }
    }

    public void recordEvent(String key, Map segmentation, int count, double sum) {
        try {
            Event e = new Event();
            e.key = key;
            e.count = count;
            e.sum = sum;
            e.segmentation = segmentation;
            // Timestamp in whole seconds since the epoch.
            e.timestamp = System.currentTimeMillis()/1000;
            sendEvent(e);
        } catch (Exception ex) {
        }
    }
}
