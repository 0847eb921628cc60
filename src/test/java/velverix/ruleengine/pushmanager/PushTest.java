/*
 * Robolectric tests of the push side, each checked through the requests that standIn records. They
 * cover posting a rule notification and reading its collapsed and expanded views, and filling
 * <<name:fallback>> markers from custom variables. They also route a notification tap through
 * PushClickHandler to an app launch, a URL view or a broadcast, and upload app and device metadata
 * through PushManager. setUp marks the device registered and gives it the id dev-8, which the
 * metadata test uses to read back what the server merged.
 */
package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.SdkTestSupport.app;
import static velverix.SdkTestSupport.waitUntil;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velverix.SdkTestBase;
import velverix.SdkTestSupport;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.NotificationHelper;
import velverix.context.utility.PreferenceStore;
import velverix.context.utility.SdkUtils;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends SdkTestBase {

    @Before
    public void setUp() throws Exception {
        PreferenceStore.putBoolean("deviceFirstRegister", true, app());
        PreferenceStore.putString("sdkDeviceId", "dev-8", app());
    }

    /**
     * Reads the text of a TextView in an inflated notification view, finding the id by name
     * through NotificationHelper.getResourceId.
     */
    private static String text(View root, String id) {
        return ((TextView) root.findViewById(NotificationHelper.getResourceId(app(), "id", id))).getText().toString();
    }

    private static int visibility(View root, String id) {
        return root.findViewById(NotificationHelper.getResourceId(app(), "id", id)).getVisibility();
    }

    private long reports(String value) {
        return standIn.requests("/i/V1/campaigns/bulkResponse").stream()
                .filter(r -> r.get("args").contains("\"value\":\"" + value + "\"")).count();
    }

    @Test
    public void notificationIsPostedWithItsTextButtonsAndTapsAreReported() throws Exception {
        // name is set but city is not, so the header is filled from the variable (Hi Ana) while
        // the subtitle falls back to its default (For you).
        ContextSdk.setCustomVariable("name", "Ana", app());
        new NotificationHelper().showRuleNotification(app(), "rule-7", "{\"nh\":\"Hi <<name:friend>>\",\"nd\":\"For <<city:you>>\","
                + "\"ni\":\"/img/a.png\",\"eni\":\"/img/a.png\",\"end\":\"More\",\"eurl\":\"https://shop.example/sale\",\"et\":\"lp\",\"actions\":["
                + "{\"nh\":\"Open\",\"eurl\":\"https://shop.example/a\",\"et\":\"lp\"},{\"nh\":\"Later\",\"eurl\":\"\",\"et\":\"\"}]}");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The RemoteViews are applied to real views so their text and visibility can be read;
        // contentView is the collapsed layout and bigContentView the expanded one.
        View collapsed = notification.contentView.apply(app(), null);
        assertEquals("Hi Ana", text(collapsed, "headerTitle"));
        assertEquals("For you", text(collapsed, "headerSubTitle"));
        View expanded = notification.bigContentView.apply(app(), null);
        assertEquals("More", text(expanded, "bottomSubTitle"));
        assertEquals(View.VISIBLE, visibility(collapsed, "headerImg"));
        assertEquals(View.VISIBLE, visibility(expanded, "expandedImg"));
        assertEquals(View.VISIBLE, visibility(expanded, "actionButtons"));
        assertEquals("Open", text(expanded, "button1"));
        assertEquals("Later", text(expanded, "button2"));
        // Two actions fill button1 and button2, leaving the third button hidden.
        assertEquals(View.GONE, visibility(expanded, "button3"));

        // Sending contentIntent stands for a tap: it reports a click and opens the eurl with
        // ACTION_VIEW; deleteIntent stands for a dismissal and reports a delete.
        notification.contentIntent.send();
        waitUntil("click report", () -> reports("CmpTypeClicked") == 1);
        Intent landing = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("https://shop.example/sale", landing.getDataString());
        notification.deleteIntent.send();
        waitUntil("delete report", () -> reports("CmpTypeDeleted") == 1);
        assertTrue(standIn.requests("/i/V1/campaigns/bulkResponse").get(0).get("args").contains("\"campid\":\"rule-7\""));
    }

    @Test
    public void resolveTemplateFillsMarkersFromVariablesOrFallbacks() {
        ContextSdk.setCustomVariable("n", 7, app());
        // <<n>> and <<n:1>> both give 7 because a set variable wins over the fallback; <<m>> with
        // neither gives an empty string; an unclosed <<end is left as written.
        assertEquals("7 x 7 y ", SdkUtils.resolveTemplate("<<n>> x <<n:1>> y <<m>>", app()));
        assertEquals("Hi you!", SdkUtils.resolveTemplate("Hi <<who:you>>!", app()));
        assertEquals("open <<end", SdkUtils.resolveTemplate("open <<end", app()));
        ContextSdk.setCustomVariable("price", "$5 \\ off", app());
        // The fallback runs up to the closing >>, so it may hold colons (12:30); a value with $
        // and a backslash is inserted literally; tier(1) is unset, so basic is used.
        assertEquals("Ends 12:30, $5 \\ off, basic", SdkUtils.resolveTemplate("Ends <<end:12:30>>, <<price>>, <<tier(1):basic>>", app()));
    }

    /**
     * Builds the extras a notification tap carries: For=ClickHandle marks it as a campaign tap,
     * RFor picks the action, and ExtUrl and ExtTy give the target and its type.
     */
    private static Intent tap(String launchFor, String url, String type) {
        Intent intent = new Intent();
        intent.putExtra("For", "ClickHandle");
        intent.putExtra("RuleId", "r1");
        intent.putExtra("RFor", launchFor);
        intent.putExtra("ExtUrl", url);
        intent.putExtra("ExtTy", type);
        return intent;
    }

    /**
     * Handles the tap synchronously and returns the next started activity, or null when the tap
     * started none.
     */
    private static Intent launched(Intent tap) {
        new PushClickHandler().handleClick(app(), tap);
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void eachTapKindLaunchesItsTarget() {
        // Registers a launcher activity so that taps which open the app have a target to resolve.
        ComponentName host = new ComponentName(app(), "velverix.HostActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(host);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(host, main);

        // Empty and unknown RFor open the launcher activity; expand starts nothing; exturl views
        // the URL with type lp, dl or none, for http and custom schemes alike; a plain word no
        // activity can view opens the app.
        assertEquals(host, launched(tap("", "", "")).getComponent());
        assertNull(launched(tap("expand", "", "")));
        assertEquals("https://a.example/x", launched(tap("exturl", "https://a.example/x", "lp")).getDataString());
        assertEquals("shop://item/1", launched(tap("exturl", "shop://item/1", "dl")).getDataString());
        assertEquals("http://a.example/y", launched(tap("exturl", "http://a.example/y", "")).getDataString());
        assertEquals("shop://item/2", launched(tap("exturl", "shop://item/2", "")).getDataString());
        assertEquals("no receiver for the url: the app opens", host, launched(tap("exturl", "promo-42", "")).getComponent());
        assertEquals(host, launched(tap("other", "", "")).getComponent());
        // Without For=ClickHandle the tap is ignored.
        Intent notFromCampaign = new Intent();
        notFromCampaign.putExtra("RuleId", "r1");
        assertNull(launched(notFromCampaign));

        // Once a receiver for com.velverix.CampaignEvent exists, an unviewable exturl is broadcast
        // to it instead of opening the app, with its quotes removed: promo-"42" arrives as
        // promo-42.
        ComponentName appReceiver = new ComponentName(app(), "velverix.HostReceiver");
        shadowOf(app().getPackageManager()).addReceiverIfNotPresent(appReceiver);
        shadowOf(app().getPackageManager()).addIntentFilterForReceiver(appReceiver, new IntentFilter("com.velverix.CampaignEvent"));
        assertNull(launched(tap("exturl", "promo-\"42\"", "")));
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        Intent campaignEvent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.velverix.CampaignEvent", campaignEvent.getAction());
        assertEquals("promo-42", campaignEvent.getStringExtra("Exturl"));
    }

    @Test
    public void startUploadsMetadataAndLaterOnlyWhatChanged() throws Exception {
        // start uploads app metadata once and saves the device metadata it sent under
        // lastDeviceMetaDataSaved, the baseline later uploads are compared with.
        PushManager.getInstance(app()).start();
        waitUntil("both uploads", () -> standIn.requests("/i/V1/updateAppMetaData").size() == 1
                && PreferenceStore.getString("lastDeviceMetaDataSaved", app()).length() > 0);
        assertEquals(app().getPackageName(), standIn.metadata("dev-8").get("pkg"));
        assertTrue(standIn.metadata("dev-8").containsKey("_device"));

        ContextSdk.setCustomVariable("plan", "gold", app());
        waitUntil("saved plan", () -> PreferenceStore.getString("lastDeviceMetaDataSaved", app()).contains("_custom_plan"));
        // The plan change already made the second device upload; this notify finds nothing new and
        // sends nothing, and that second upload holds only the changed _custom_plan.
        PushManager.notifyVariablesChanged(app());
        SdkTestSupport.drainAsyncTasks();
        List<Map<String, String>> uploads = standIn.requests("/i/V1/updateDeviceMetaData");
        assertEquals("the upload without a change is skipped", 2, uploads.size());
        assertEquals("{\"_custom\":{\"_custom_plan\":\"gold\"}}", uploads.get(1).get("args"));

        // mergeMetaData keeps only what the second object changes or adds: a is equal and dropped,
        // b differs inside so its new value is kept, c is new, and d exists only in the first so
        // it is left out.
        JSONObject changed = PushManager.mergeMetaData(new JSONObject("{\"a\":1,\"b\":{\"x\":1},\"d\":4}"),
                new JSONObject("{\"a\":1,\"b\":{\"x\":2},\"c\":3}"));
        assertEquals("{\"b\":{\"x\":2},\"c\":3}", changed.toString());
    }
}
