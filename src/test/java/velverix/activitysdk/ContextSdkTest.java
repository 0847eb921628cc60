/*
 * Checks ContextSdk's static helpers against the test server and local storage. It covers custom
 * variables and user fields being kept and uploaded, and the current context being built from
 * database rows. It also covers the Play services update link, and that session calls on a plain
 * Activity send nothing. Every test starts with the stored device id dev-5, which the upload and
 * device metrics checks expect.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.SdkTestSupport.app;
import static velverix.SdkTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velverix.SdkTestBase;
import velverix.SdkTestSupport;
import velverix.context.rules.CacheRecord;
import velverix.context.rules.ContextDb;
import velverix.context.utility.PreferenceStore;
import velverix.ruleengine.pushmanager.PushManager;

@RunWith(RobolectricTestRunner.class)
public class ContextSdkTest extends SdkTestBase {

    @Before
    public void setUp() throws Exception {
        // Set before each test, so device metadata is filed under dev-5 on the server and reported
        // as did.
        PreferenceStore.putString("sdkDeviceId", "dev-5", app());
    }

    @Test
    public void customVariablesAndUserFieldsAreKeptAndUploaded() throws Exception {
        // Sets one variable of each supported type. The reads below check that each comes back
        // with its type, so 3 stays an Integer and 1.5f a Float.
        ContextSdk.setCustomVariable("s", "text", app());
        ContextSdk.setCustomVariable("i", 3, app());
        ContextSdk.setCustomVariable("f", 1.5f, app());
        ContextSdk.setCustomVariable("l", 4L, app());
        ContextSdk.setCustomVariable("b", true, app());
        assertEquals("text", ContextSdk.getCustomVariable("s", app()));
        assertEquals(3, ContextSdk.getCustomVariable("i", app()));
        assertEquals(1.5f, ContextSdk.getCustomVariable("f", app()));
        assertEquals(4L, ContextSdk.getCustomVariable("l", app()));
        assertEquals(true, ContextSdk.getCustomVariable("b", app()));
        // Replacing a value with one of another type is allowed, and removal makes the read return
        // null.
        ContextSdk.setCustomVariable("i", "three", app());
        assertEquals("three", ContextSdk.getCustomVariable("i", app()));
        ContextSdk.removeCustomVariable("s", app());
        assertNull(ContextSdk.getCustomVariable("s", app()));

        ContextSdk.setAlias("ana", app());
        ContextSdk.setChildId("child-1", app());
        ContextSdk.setReferrer("news", app());
        ContextSdk.setInstaller("store", app());
        ContextSdk.setSmallIcon("ic_small", app());
        assertEquals("ana", ContextSdk.getAlias(app()));
        assertEquals("child-1", ContextSdk.getChildId(app()));
        assertEquals("news", ContextSdk.getReferrer(app()));
        assertEquals("store", ContextSdk.getInstaller(app()));
        // No startSdk is called here, and the upload arrives in the background. The test polls the
        // server for a device metadata request whose args carry the alias, then for the small icon
        // inside the stored _custom field.
        waitUntil("upload", () -> standIn.requests("/i/V1/updateDeviceMetaData").stream()
                .anyMatch(r -> r.get("args").contains("\"_alias\":\"ana\"")));
        waitUntil("icon upload", () -> String.valueOf(standIn.metadata("dev-5").get("_custom")).contains("ic_small"));
    }

    @Test
    public void currentContextReadsTheStoredRecordsVariablesAndDevice() throws Exception {
        // Each pair is a table name and the JSON data of one row, inserted directly so that
        // getCurrentContext has something to read.
        String[][] rows = {{"ELocationCachedTbl", "{\"type\":\"HOME\",\"conf\":\"high\",\"provider\":\"gps\"}"},
                {"EEventsFrequentTbl", "[{\"key\":\"purchase\"}]"}, {"EGeoFrequentTbl", "{\"cty\":\"Pune\"}"},
                {"EUserProfileTbl", "{\"did\":\"d\",\"sessions\":12}"}};
        for (String[] row : rows) {
            CacheRecord record = new CacheRecord();
            record.setTableName(row[0]);
            record.setData(row[1]);
            ContextDb.getInstance(app()).insertRecord(record);
        }
        ContextSdk.setCustomVariable("plan", "gold", app());
        ContextData data = new ContextSdk(app()).getCurrentContext();
        assertEquals("HOME", data.getLocationType());
        assertEquals("[{\"key\":\"purchase\"}]", data.getEventData());
        assertEquals("Pune", data.getGeoMetricsData().getString("cty"));
        assertEquals(12, data.getProfileData().getInt("sessions"));
        assertEquals("gold", data.getVariablesData().get("plan"));
        // Device metrics come from the stored device id, not the database rows, and include a pva
        // key.
        assertEquals("dev-5", data.getDeviceMetricsData().getString("did"));
        assertTrue(data.getDeviceMetricsData().has("pva"));
    }

    @Test
    public void playServiceUpdateOpensTheStorePageAndTurnsTheCheckOff() {
        ContextSdk.openPlayServiceUpdate(app());
        Intent store = shadowOf(app()).getNextStartedActivity();
        // The update link targets the Google Play services package, and the call turns the static
        // check flag off.
        assertEquals("market://details?id=com.google.android.gms", store.getDataString());
        assertFalse(PushManager.playServiceCheckEnabled);
    }

    @Test
    public void openAndCloseSessionTrackNothingOnThisHost() throws Exception {
        Api api = SdkTestSupport.startSdk(true, false);
        waitUntil("modules", () -> api.getEventTracker() != null);
        Activity screen = Robolectric.buildActivity(Activity.class).get();
        ContextSdk.openSession(screen);
        ContextSdk.closeSession(screen);
        ContextSdk.tagEvent("marker", null);
        // The negative check runs only after the marker event has arrived, so it cannot pass
        // merely because nothing was uploaded yet.
        waitUntil("marker", () -> standIn.requests("/i").stream().anyMatch(r -> String.valueOf(r.get("events")).contains("marker")));
        assertFalse(standIn.requests("/i").stream().anyMatch(r -> String.valueOf(r.get("events")).contains(Activity.class.getName())));
    }
}
