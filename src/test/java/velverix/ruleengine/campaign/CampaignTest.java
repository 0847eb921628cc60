/*
 * Robolectric tests that drive campaign rules from storage to display and report. Each test stores
 * campaign records in the rule table through campaign. It then starts a rule run, either directly
 * through run or through a custom variable, a tagged event or a time-tick broadcast. It checks the
 * per-record show counts, the notifications or screens produced, and the campaign responses that
 * standIn recorded under the bulkResponse path. setUp marks the device as registered and rules as
 * allowed before each test, and some tests switch those preferences off to reach the held-back and
 * cached paths.
 */
package velverix.ruleengine.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.SdkTestSupport.app;
import static velverix.SdkTestSupport.waitUntil;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velverix.SdkTestBase;
import velverix.SdkTestSupport;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.common.constants.CampaignEventType;
import velverix.common.constants.Category;
import velverix.context.rules.CacheRecord;
import velverix.context.rules.ContextDb;
import velverix.context.rules.SdkConfig;
import velverix.context.utility.NotificationHelper;
import velverix.context.utility.PreferenceStore;
import velverix.context.utility.UIEeventsHandler;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest extends SdkTestBase {
    /**
     * Schedule fragment added to every campaign record, setting both the all-week and the all-day
     * flag.
     */
    private static final String ALWAYS = "\"allweek\":true,\"allday\":true";

    @Before
    public void setUp() throws Exception {
        // Both flags are reset here because single tests turn them off: the report test clears
        // deviceFirstRegister and the display test clears ruleallowedstate.
        PreferenceStore.putBoolean("deviceFirstRegister", true, app());
        PreferenceStore.putBoolean("ruleallowedstate", true, app());
    }

    /**
     * The record JSON is built by plain concatenation, so extra must be complete key:value pairs
     * with no leading or trailing comma, and data must be a JSON object; e.g.
     * campaign("a","PUSH",ALWAYS,"{}") stores
     * {"_id":"a","t":"PUSH","allweek":true,"allday":true,"data":{}}.
     */
    private static void campaign(String id, String type, String extra, String data) {
        CacheRecord record = new CacheRecord();
        record.setTableName(SdkConfig.EAppPushCmpTbl.toString());
        record.setData("{\"_id\":\"" + id + "\",\"t\":\"" + type + "\"," + extra + ",\"data\":" + data + "}");
        ContextDb.getInstance(app()).insertRecord(record);
    }

    /**
     * Every direct run uses the VARIABLES category for both the runner and runCampaigns; the
     * engine is a parameter so a stopped one can be passed in.
     */
    private static void run(RuleEngine engine) {
        new CampaignRunner(engine, Category.VARIABLES.toString()).runCampaigns(Category.VARIABLES.toString());
    }

    /**
     * Show counts of all stored rules in the order getAllRules returns them; tests compare whole
     * lists such as [1, 0], which relies on that order following insertion.
     */
    private static List<Integer> showCounts() {
        List<Integer> counts = new ArrayList<Integer>();
        for (CacheRecord r : ContextDb.getInstance(app()).getAllRules()) {
            counts.add(r.getShowCount());
        }
        return counts;
    }

    /**
     * Counts bulkResponse requests whose args contain "value":"<value>", so one helper counts
     * event types such as CmpTypeViewed as well as answers such as a rating of 4.
     */
    private long reports(String value) {
        return standIn.requests("/i/V1/campaigns/bulkResponse").stream()
                .filter(r -> r.get("args").contains("\"value\":\"" + value + "\"")).count();
    }

    @Test
    public void settingTheTestedVariableShowsThePushRuleAsANotification() throws Exception {
        Api api = SdkTestSupport.startSdk(true, true);
        waitUntil("modules", () -> api.getRuleEngine() != null);
        campaign("push-1", "PUSH", ALWAYS + ",\"aud\":{\"who\":[{\"category\":\"Custom Vars\",\"operand\":\"_custom_plan\","
                + "\"operator\":\"eq\",\"value\":\"gold\"}]}", "{\"nh\":\"Hello\",\"nd\":\"Gold offer\"}");
        // The silver value must not match the eq rule on _custom_plan, so only the later switch to
        // gold should produce the one notification.
        ContextSdk.setCustomVariable("plan", "silver", app());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        ContextSdk.setCustomVariable("plan", "gold", app());
        waitUntil("notification", () -> shadowOf(manager).size() == 1);
        waitUntil("reports", () -> reports("CmpTypeReceived") == 1 && reports("CmpTypeViewed") == 1);
        // One show, with the received and viewed reports each sent exactly once.
        assertEquals(List.of(1), showCounts());
    }

    @Test
    public void aTaggedEventAndTheMinuteTickRunTheRules() throws Exception {
        Api api = SdkTestSupport.startSdk(true, true);
        waitUntil("modules", () -> api.getRuleEngine() != null);
        campaign("full", "IN-APP", ALWAYS, "{\"mode\":\"Fullscreen\"}");
        // Tagging an event alone must start a rule run, without run being called.
        ContextSdk.tagEvent("purchase", null);
        waitUntil("run on the event", () -> showCounts().equals(List.of(1)));
        // Pending async work is drained first so the tick's run is counted apart from the event's,
        // moving the count from 1 to 2.
        SdkTestSupport.drainAsyncTasks();
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitUntil("run on the tick", () -> showCounts().equals(List.of(2)));
    }

    @Test
    public void inAppRatingAndSurveyCampaignsOpenTheirScreensWithTheirImagesAndReportAnswers() throws Exception {
        // Per-campaign template: title and text suffixes, the display mode, and the key for the
        // first image path, which differs by kind (ni, ii, di); ai always carries a second image.
        String data = "{\"nh\":\"Title %s\",\"nd\":\"Text %s\",\"mode\":\"%s\",\"%s\":\"/img/a.png\",\"ai\":\"/img/a.png\"}";
        String[][] campaigns = {{"full", "IN-APP", "Fullscreen", "ni"}, {"mini", "IN-APP", "Miniscreen", "ii"},
                {"rate", "RATING", "", "di"}, {"survey", "SURVEY", "", "ni"}};
        for (String[] c : campaigns) {
            String name = c[0];
            campaign(name, c[1], ALWAYS + ",\"fre\":{\"show\":\"1\"}", String.format(data, name, name, c[2], c[3]));
            // A fresh engine runs after each insert, and getNextStartedActivity takes the earliest
            // unread started intent, which must be the UIEeventsHandler screen for this campaign.
            run(new RuleEngine(app()));
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals(UIEeventsHandler.class.getName(), started.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(UIEeventsHandler.class, started).setup().get();
            assertEquals("Title " + name, ((TextView) find(screen, "title")).getText().toString());
            assertEquals("Text " + name, ((TextView) find(screen, "text")).getText().toString());
            // The survey screen hides the image view while the other three kinds show it; the
            // campaign name is the assertion message.
            assertEquals(name, name.equals("survey") ? View.GONE : View.VISIBLE, find(screen, "image").getVisibility());
            // Rating and survey screens close by submitting, which produces the "4" and "Great"
            // reports checked after the loop; the two in-app modes close with the close button.
            if (name.equals("rate")) {
                assertNotNull(((ImageView) find(screen, "image2")).getDrawable());
                ((RatingBar) find(screen, "rating")).setRating(4);
                find(screen, "submit").performClick();
            } else if (name.equals("survey")) {
                ((EditText) find(screen, "answer")).setText("Great");
                find(screen, "submit").performClick();
            } else {
                find(screen, "close").performClick();
            }
            // Whether closed by submit or close, each screen must end up finishing.
            assertTrue(screen.isFinishing());
        }
        waitUntil("rating answer", () -> reports("4") == 1);
        waitUntil("survey answer", () -> reports("Great") == 1);
        // The rating report carries an empty extra and a qid field directly after the value, in
        // this order.
        assertTrue(standIn.requests("/i/V1/campaigns/bulkResponse").stream()
                .anyMatch(r -> r.get("args").contains("\"value\":\"4\",\"extra\":\"\",\"qid\":1000")));
    }

    /**
     * Finds a view by its resource name through NotificationHelper.getResourceId, so the tests
     * name ids as strings instead of using R constants.
     */
    private static View find(Activity screen, String id) {
        return screen.findViewById(NotificationHelper.getResourceId(screen, "id", id));
    }

    @Test
    public void pushThrottleHoldsPushesUntilTheIntervalPassed() {
        campaign("push-1", "PUSH", ALWAYS, "{\"nh\":\"A\"}");
        // A push run one minute ago falls inside the default interval, so the first run shows
        // nothing.
        PreferenceStore.putLong("pushLastRunTime", System.currentTimeMillis() - 60000, app());
        run(new RuleEngine(app()));
        assertEquals("15 minutes by default", List.of(0), showCounts());
        // With the interval cut to 30000 ms, the 60000 ms gap is long enough and the next run
        // shows the push.
        PreferenceStore.putLong("pushGlobalDiffTime", 30000, app());
        run(new RuleEngine(app()));
        assertEquals(List.of(1), showCounts());
    }

    @Test
    public void onlyTheFirstOfSeveralMatchingPushesIsShown() {
        campaign("push-1", "PUSH", ALWAYS, "{\"nh\":\"A\"}");
        campaign("push-2", "PUSH", ALWAYS, "{\"nh\":\"B\"}");
        run(new RuleEngine(app()));
        // [1, 0] means push-1 was shown and push-2 was held back in the same run.
        assertEquals(List.of(1, 0), showCounts());
    }

    @Test
    public void aPushThatDoesNotMatchDoesNotHoldBackTheOneThatDoes() {
        String plan = ",\"aud\":{\"who\":[{\"category\":\"Custom Vars\",\"operand\":\"_custom_plan\",\"operator\":\"eq\",\"value\":\"%s\"}]}";
        campaign("push-platinum", "PUSH", ALWAYS + String.format(plan, "platinum"), "{\"nh\":\"A\"}");
        campaign("push-gold", "PUSH", ALWAYS + String.format(plan, "gold"), "{\"nh\":\"B\"}");
        ContextSdk.setCustomVariable("plan", "gold", app());
        // The platinum push comes first and fails its audience check against plan=gold; [0, 1]
        // shows the run moved on to the gold push rather than stopping at the first push.
        run(new RuleEngine(app()));
        assertEquals(List.of(0, 1), showCounts());
    }

    @Test
    public void screensWaitWhileDisplayIsRefusedOrTheEngineIsStopped() {
        campaign("full", "IN-APP", ALWAYS, "{\"mode\":\"Fullscreen\"}");
        // Three runs follow: with display refused, with a stopped engine, then with a normal
        // engine; only the last moves the count from 0 to 1, so the record stays eligible after
        // the first two.
        PreferenceStore.putBoolean("ruleallowedstate", false, app());
        run(new RuleEngine(app()));
        PreferenceStore.putBoolean("ruleallowedstate", true, app());
        RuleEngine stopped = new RuleEngine(app());
        stopped.stop();
        run(stopped);
        assertEquals(List.of(0), showCounts());
        run(new RuleEngine(app()));
        assertEquals(List.of(1), showCounts());
    }

    @Test
    public void historyCountsTodaysShowsAndOnlyTheFirstShowIsReportedReceived() throws Exception {
        campaign("full", "IN-APP", ALWAYS, "{\"mode\":\"Fullscreen\"}");
        run(new RuleEngine(app()));
        run(new RuleEngine(app()));
        // Local midnight in milliseconds is the key under which the history record counts today's
        // shows; the two runs make it 2.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        String history = ContextDb.getInstance(app()).getRecords(SdkConfig.ECampaignHistoryTbl, 0, "").get(0).getData();
        assertEquals(2, new JSONObject(history).getInt(today.getTimeInMillis() + ""));
        waitUntil("viewed reports", () -> reports("CmpTypeViewed") == 2);
        // Both shows are reported as viewed, but received is reported only for the first.
        assertEquals(1, reports("CmpTypeReceived"));
    }

    @Test
    public void reportsReachTheServerOrAreCachedWhenUnregisteredOrRefused() throws Exception {
        // Campaign c9 is reported three times: once normally, once with the device marked
        // unregistered, and once with the server URL on a /down path; the last two must land in
        // the cached calls table.
        ArrayList<String> ids = new ArrayList<String>(List.of("c9"));
        new PushEventTask(app(), ids, CampaignEventType.CmpTypeClicked).execute();
        waitUntil("report", () -> reports("CmpTypeClicked") == 1);
        Map<String, String> sent = standIn.requests("/i/V1/campaigns/bulkResponse").stream()
                .filter(r -> r.get("args").contains("CmpTypeClicked")).findFirst().get();
        assertTrue(sent.get("args").contains("\"campid\":\"c9\""));
        assertEquals("app-key-1", sent.get("app_key"));

        PreferenceStore.putBoolean("deviceFirstRegister", false, app());
        new PushEventTask(app(), ids, CampaignEventType.CmpTypeDeleted).execute();
        // The deleted report runs to completion before the flag is restored, so it sees the
        // unregistered state.
        SdkTestSupport.drainAsyncTasks();
        PreferenceStore.putBoolean("deviceFirstRegister", true, app());
        // Requests to this path get no success answer, so the viewed report is cached as well.
        System.setProperty("velverix.server", standIn.url() + "/down");
        new PushEventTask(app(), ids, CampaignEventType.CmpTypeViewed).execute();
        waitUntil("two cached calls", () -> ContextDb.getInstance(app()).getRecords(SdkConfig.ECachedApiCallsTbl, 0, "").size() == 2);
        // Both cached calls have the same url type and call type and keep the form body, which
        // starts with args=.
        for (CacheRecord cached : ContextDb.getInstance(app()).getRecords(SdkConfig.ECachedApiCallsTbl, 0, "")) {
            assertEquals(1, cached.getUrlType());
            assertEquals(2, cached.getApiCallType());
            assertTrue(cached.getRequestData().startsWith("args="));
        }
    }
}
