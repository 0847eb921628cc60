/*
 * Exercises the analytics path from tagged events to requests on the standIn server. With a
 * tracker, events are queued in memory, stored and sent between begin_session, session_duration
 * and end_session requests. Without one, the first event is still delivered, after which a device
 * id exists. Other tests check that a failed send stays queued and goes first, that an end without
 * a start reports zero, and how the feedback form picks or schedules forms from stored records.
 * The rest cover how the install referrer is forwarded and recorded, and what device, context and
 * payload JSON contain.
 */
package velverix.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.SdkTestSupport.app;
import static velverix.SdkTestSupport.waitUntil;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velverix.SdkTestBase;
import velverix.SdkTestSupport;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.rules.CacheRecord;
import velverix.context.rules.ContextDb;
import velverix.context.rules.SdkConfig;
import velverix.context.utility.FeedbackFormHelper;
import velverix.context.utility.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends SdkTestBase {

    /**
     * True when any request recorded on path has a value under key whose string form contains
     * part. String.valueOf turns a missing key into "null", so a missing key never matches an
     * ordinary fragment.
     */
    private boolean received(String path, String key, String part) {
        return standIn.requests(path).stream().anyMatch(r -> String.valueOf(r.get(key)).contains(part));
    }

    @Test
    public void trackerSessionAndTaggedEventsReachTheServer() throws Exception {
        Api api = SdkTestSupport.startSdk(true, false);
        waitUntil("modules", () -> api.getEventTracker() != null);
        ContextSdk.tagEvent("purchase", Map.of("item", "book"));
        // Events are matched as literal fragments of the serialized events parameter, so spacing
        // and key order in the sent JSON decide the result.
        waitUntil("event", () -> received("/i", "events", "\"key\":\"purchase\""));
        assertTrue(received("/i", "events", "\"segmentation\":{\"item\":\"book\"}"));
        // The first /i request must be the session begin, so the event cannot have gone out ahead
        // of it.
        assertEquals("1", standIn.requests("/i").get(0).get("begin_session"));
        // Besides being sent, the event stays in the static pendingEvents array and is persisted
        // in EEventsFrequentTbl.
        assertEquals("purchase", EventTracker.pendingEvents.getJSONObject(0).getString("key"));
        assertTrue(ContextDb.getInstance(app()).getRecords(SdkConfig.EEventsFrequentTbl, 0, "").get(0).getData().contains("purchase"));
        // The tick is run by hand instead of waiting for its schedule, and it must yield a request
        // carrying session_duration.
        new SessionTickTask(EventSender.getInstance(app())).run();
        waitUntil("duration", () -> standIn.requests("/i").stream().anyMatch(r -> r.containsKey("session_duration")));
        Api.stopContext(app());
        waitUntil("end", () -> received("/i", "end_session", "1"));
    }

    @Test
    public void withoutTrackerEventsGoDirectlyOrWaitForADeviceId() throws Exception {
        // Nothing is started and no device id is preset, yet the event must still reach /i. A
        // non-empty sdkDeviceId has to exist afterwards.
        ContextSdk.tagEvent("early", null);
        waitUntil("deferred event", () -> received("/i", "events", "\"key\":\"early\""));
        assertTrue(PreferenceStore.getString("sdkDeviceId", app()).length() > 0);
        // With the device id now stored, the next event is sent straight away.
        ContextSdk.tagEvent("direct", null);
        waitUntil("direct event", () -> received("/i", "events", "\"key\":\"direct\""));
    }

    @Test
    public void requestsThatFailStayQueuedAndGoFirstNextTime() throws Exception {
        // Presetting sdkDeviceId lets the test skip startSdk and drive EventTracker and
        // EventSender directly.
        PreferenceStore.putString("sdkDeviceId", "dev-6", app());
        EventTracker.initialize(app());
        // Pointing velverix.server at /down makes the first send fail. The test waits for that
        // single refused request before restoring the server.
        System.setProperty("velverix.server", standIn.url() + "/down");
        EventSender.getInstance(app()).recordEvent("first", null, 1, 1.0);
        waitUntil("refused", () -> standIn.requests("/down/i").size() == 1);
        System.setProperty("velverix.server", standIn.url());
        EventSender.getInstance(app()).recordEvent("second", null, 1, 1.0);
        // Two /i requests in this order show that "first" was kept after failing and was sent
        // ahead of "second".
        waitUntil("both", () -> standIn.requests("/i").size() == 2);
        List<Map<String, String>> sent = standIn.requests("/i");
        assertTrue(sent.get(0).get("events").contains("first"));
        assertTrue(sent.get(1).get("events").contains("second"));
    }

    @Test
    public void anEndWithoutAStartReportsNoTime() throws Exception {
        PreferenceStore.putString("sdkDeviceId", "dev-6", app());
        EventTracker.initialize(app());
        // endSession runs with no session begun, and the reported session_duration must be "0".
        EventSender.getInstance(app()).endSession();
        waitUntil("end", () -> received("/i", "end_session", "1"));
        assertEquals("0", standIn.requests("/i").get(0).get("session_duration"));
    }

    /**
     * Stores a feedback campaign record whose sd and ed give its active window in epoch
     * milliseconds. tid is built as "t-" plus the id.
     */
    private static void feedback(String id, long start, long end) {
        CacheRecord record = new CacheRecord();
        record.setTableName(SdkConfig.EAppFeedbackCmpTbl.toString());
        record.setData("{\"_id\":\"" + id + "\",\"tid\":\"t-" + id + "\",\"sd\":" + start + ",\"ed\":" + end + "}");
        ContextDb.getInstance(app()).insertRecord(record);
    }

    @Test
    public void feedbackFormShowsTheActiveFormOrWaitsForTheNextOrHides() throws Exception {
        long now = System.currentTimeMillis();
        PreferenceStore.putString("sdkDeviceId", "dev-6", app());
        // "later" opens in two hours (7200000 ms) and "now" runs from one hour ago to one hour
        // ahead. The active form must be picked even though "later" was inserted first.
        feedback("later", now + 7200000, now + 9000000);
        feedback("now", now - 3600000, now + 3600000);
        Initializer.showFeedbackForm(app());
        Intent started = shadowOf(app()).getNextStartedActivity();
        String url = started.getStringExtra("url");
        // The launch url must carry the app key plus the active form's tid, the device id as did
        // and the record id as cid.
        assertTrue(url, url.contains("&app_key=app-key-1") && url.contains("&tid=t-now&did=dev-6&cid=now"));
        FeedbackFormHelper form = Robolectric.buildActivity(FeedbackFormHelper.class, started).setup().get();
        WebView page = (WebView) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        // The activity's WebView loads the part of the url from /feedbackform? onward, prefixed by
        // the standIn server url.
        assertEquals(standIn.url() + url.substring(url.indexOf("/feedbackform?")), shadowOf(page).getLastLoadedUrl());

        ContextDb db = ContextDb.getInstance(app());
        // get(1) relies on records coming back in insertion order, so this removes "now" and
        // leaves only the future form.
        db.deleteRecord(db.getRecords(SdkConfig.EAppFeedbackCmpTbl, 0, "").get(1));
        Initializer.showFeedbackForm(app());
        // With no active form, showFeedbackForm finishes the open form and sets an alarm at the
        // next start, now + 7200000.
        assertTrue("the form hides until the next one", form.isFinishing());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(now + 7200000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    /**
     * Receives whatever ReferrerTracker passes on. got is static so the test can read it after
     * onReceive, and it is cleared before each use.
     */
    public static class OtherReferrerReceiver extends BroadcastReceiver {
        static Intent got;

        @Override
        public void onReceive(Context context, Intent intent) {
            got = intent;
        }
    }

    @Test
    public void installReferrerIsPassedOnAndRecorded() {
        ComponentName other = new ComponentName(app(), OtherReferrerReceiver.class);
        // Registering this receiver for INSTALL_REFERRER gives ReferrerTracker another receiver to
        // forward the broadcast to.
        shadowOf(app().getPackageManager()).addReceiverIfNotPresent(other);
        shadowOf(app().getPackageManager()).addIntentFilterForReceiver(other, new IntentFilter("com.android.vending.INSTALL_REFERRER"));
        OtherReferrerReceiver.got = null;
        new ReferrerTracker().onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=news"));
        assertEquals("utm_source=news", OtherReferrerReceiver.got.getStringExtra("referrer"));
        // The referrer takes the broadcast's value, while the installer keeps "self".
        assertEquals("utm_source=news", ContextSdk.getReferrer(app()));
        assertEquals("self", ContextSdk.getInstaller(app()));
    }

    @Test
    public void deviceInformationPayloads() throws Exception {
        PreferenceStore.putString("sdkDeviceId", "dev-6", app());
        // A sticky battery broadcast with level 5 on a scale of 10 must be reported as 50 (5 * 100
        // / 10), with c true for charging.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5)
                .putExtra(BatteryManager.EXTRA_SCALE, 10).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ContextSdk.setCustomVariable("plan", "gold", app());
        JSONObject device = DeviceInfoCollector.getDeviceJson(app());
        assertEquals("dev-6", device.getString("did"));
        // pva must be "a" plus pv with each dot turned into a colon; for example, pv "14.1" gives
        // "a14:1".
        assertEquals("a" + device.getString("pv").replace(".", ":"), device.getString("pva"));
        // The context string is URL-encoded JSON, so it is decoded before parsing.
        JSONObject who = new JSONObject(URLDecoder.decode(DeviceInfoCollector.getContextJsonString(app(), true), "UTF-8"))
                .getJSONObject("context").getJSONObject("who");
        assertEquals(50, who.getJSONObject("battery").getInt("l"));
        assertTrue(who.getJSONObject("battery").getBoolean("c"));
        assertTrue(who.getJSONObject("network").has("t"));
        JSONObject payload = new JSONObject(URLDecoder.decode((String) DeviceInfoCollector.buildPayload(app(), true, true), "UTF-8"));
        // A variable set with setCustomVariable appears under _custom with the key prefixed by
        // _custom_.
        assertEquals("gold", payload.getJSONObject("_custom").getString("_custom_plan"));
        assertTrue("requested permissions", payload.getJSONObject("permissions").getBoolean("INTERNET"));
        // In the encoded payload the custom variable sits at the top level next to context, not
        // under _custom.
        JSONObject encoded = new JSONObject(URLDecoder.decode(DeviceInfoCollector.buildEncodedPayload(app()), "UTF-8"));
        assertEquals("gold", encoded.getString("_custom_plan"));
        assertTrue(encoded.has("context"));
    }
}
