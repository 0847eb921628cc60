/*
 * Each send method builds a parameter suffix. queue prefixes that suffix with the identity fields
 * and the current time, stores it in ContextDatabase, and schedules a drain on the shared thread.
 * The database and context setters must run before the first send, because queue uses both.
 */
package velverix.analytics;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import velverix.common.network.DebugLog;
import velverix.context.utility.SdkUtils;

/**
 * Queues session and event requests for the analytics server and sends them in order on one
 * background thread. A request leaves the queue once the server answered 200; the first failure
 * stops the sending, and the rest waits for the next request.
 */
class SessionReporter {
    /**
     * Static, so every instance shares this one thread, and drains from different reporters run
     * one after another, never at once.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private boolean loggingEnabled = false;
    private Context context;
    private String sdkSecret = "";
    private String appKey = "";
    private String appId = "";
    private String apiKey = "";
    private String deviceId = "";
    private String androidId = "";
    private ContextDatabase database;

    void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    void setContext(Context context) {
        this.context = context;
    }

    void setSdkSecret(String sdkSecret) {
        this.sdkSecret = sdkSecret;
    }

    void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    void setDatabase(ContextDatabase database) {
        this.database = database;
    }

    void sendStartSession() {
        queue("&begin_session=1");
    }

    void recordSessionDuration(int seconds) {
        queue("&session_duration=" + seconds);
    }

    /**
     * For example, sendEndSession(42) queues "&end_session=1&session_duration=42".
     */
    void sendEndSession(int seconds) {
        queue("&end_session=1&session_duration=" + seconds);
    }

    /**
     * postData is appended unencoded, unlike the user id below.
     */
    void sendEvents(String postData) {
        queue("&events=" + postData);
    }

    void sendStartSessionEvents(String postData) {
        queue("&begin_session=1&events=" + postData);
    }

    void sendEndSessionEvents(String postData, int seconds) {
        queue("&end_session=1&session_duration=" + seconds + "&events=" + postData);
    }

    void setCustomerId(String userId) {
        // The user id is URL-encoded because it comes from outside the SDK and may hold & or =.
        queue("&user_id=" + SdkUtils.urlEncode(userId));
    }

    private void queue(String params) {
        // Captured in finals, so the runnable uses the database and context current at queue time
        // even if a setter changes them later.
        final ContextDatabase queue = database;
        final Context queueContext = context;
        // The timestamp, in epoch seconds, is taken when queued, not when sent, so a request
        // resent after a failure keeps its original time.
        queue.add("app_key=" + appKey + "&app_id=" + appId + "&api_key=" + apiKey + "&device_id=" + deviceId
                + "&android_id=" + androidId + "&timestamp=" + System.currentTimeMillis() / 1000 + params);
        sender.execute(new Runnable() {
            public void run() {
                String request;
                // Drains everything, the leftovers of earlier failures included, oldest first.
                while ((request = queue.first()) != null) {
                    DebugLog debugLog = new DebugLog(queueContext);
                    debugLog.request("https://a.analytics.example/i?" + request, true);
                    if (loggingEnabled) {
                        Log.d("SessionReporter", request + " -> " + debugLog.getResponseCode());
                    }
                    // Any status but 200 stops the drain and leaves the request at the head: 0 for
                    // no answer, and even 201 or 204. The next queue call retries it first.
                    if (debugLog.getResponseCode() != 200) {
                        return;
                    }
                    // Removed only after success, so a process death between the send and this
                    // line sends the request again later.
                    queue.removeFirst();
                }
            }
        });
    }
}
