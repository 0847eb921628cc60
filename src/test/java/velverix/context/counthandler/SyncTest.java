/*
 * Tests profile sync and the replay of cached API calls against the standIn server. A fetched
 * profile whose did matches this device is split into per-topic tables, sets the push interval and
 * reruns the rules. Sync starts only when the last download is old enough, and it stops after a
 * fixed number of retries. An initialize call that fails is cached in ECachedApiCallsTbl and
 * replayed on a connectivity broadcast. The replay stops at the first refused call but skips past
 * a record that sends nothing.
 */
package velverix.context.counthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velverix.SdkTestSupport.app;
import static velverix.SdkTestSupport.waitUntil;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velverix.SdkTestBase;
import velverix.SdkTestSupport;
import velverix.activitysdk.Api;
import velverix.common.constants.ApiEndpoint;
import velverix.common.constants.ApiUrlType;
import velverix.context.rules.CacheRecord;
import velverix.context.rules.ContextDb;
import velverix.context.rules.SdkConfig;
import velverix.context.utility.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends SdkTestBase {
    /**
     * Profile for dev-7 with an entry for each table the sync fills: gender, interests, two
     * location hulls, one wifi hull, geo and a negative pushInterval.
     */
    private static final String PROFILE = "{\"did\":\"dev-7\",\"gender\":\"f\",\"Interests\":[\"sport\"],"
            + "\"locationhull\":[{\"p\":1},{\"p\":2}],\"wifihulls\":[{\"w\":1}],\"geo\":{\"cty\":\"Pune\"},\"pushInterval\":-5}";

    @Before
    public void setUp() throws Exception {
        // Every test acts as dev-7, which a profile's did has to match before it is applied.
        PreferenceStore.putString("sdkDeviceId", "dev-7", app());
    }

    private static List<CacheRecord> records(SdkConfig table) {
        return ContextDb.getInstance(app()).getRecords(table, 0, "");
    }

    /**
     * Reads the private static isSyncing flag by reflection. getBoolean(null) works only because
     * the field is static.
     */
    private static boolean syncing() throws Exception {
        Field field = SyncTask.class.getDeclaredField("isSyncing");
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    @Test
    public void startedSdkFetchesTheProfileRewritesTheTablesAndRunsTheRules() throws Exception {
        standIn.addProfiles(PROFILE);
        CacheRecord push = new CacheRecord();
        push.setTableName(SdkConfig.EAppPushCmpTbl.toString());
        // A push campaign open all week and all day, whose data holds "Sport". Its show count
        // reaching 1 is the sign the rules ran after the profile's interests were stored.
        push.setData("{\"_id\":\"p1\",\"t\":\"PUSH\",\"allweek\":true,\"allday\":true,\"data\":{\"nh\":\"Sport\"}}");
        ContextDb.getInstance(app()).insertRecord(push);
        SdkTestSupport.startSdk(false, true);
        // the push interval is the profile's last write
        waitUntil("profile", () -> PreferenceStore.getLong("pushGlobalDiffTime", app()) == -300000);
        assertEquals(1, records(SdkConfig.EUserProfileTbl).size());
        assertEquals("f", records(SdkConfig.EGenderFrequentTbl).get(0).getData());
        assertEquals("[\"sport\"]", records(SdkConfig.EInterestFrequentTbl).get(0).getData());
        // Each element of an array such as locationhull becomes its own record, so two entries
        // give two rows.
        assertEquals(2, records(SdkConfig.ELocationFrequentTbl).size());
        assertEquals(1, records(SdkConfig.EWifiFrequentTbl).size());
        assertEquals("{\"cty\":\"Pune\"}", records(SdkConfig.EGeoFrequentTbl).get(0).getData());
        waitUntil("the new interests ran the rules", () -> records(SdkConfig.EAppPushCmpTbl).get(0).getShowCount() == 1);
    }

    @Test
    public void syncRunsEveryThreeHoursAtMostAndGivesUpAfterThreeRetries() throws Exception {
        // A last download two hours back is too recent, so no sync starts. Four hours back is due.
        PreferenceStore.putLong("appLastDataDownloadTime", System.currentTimeMillis() - 2 * 3600000, app());
        new SyncTask(app()).startSyncIfDue();
        assertFalse(syncing());
        PreferenceStore.putLong("appLastDataDownloadTime", System.currentTimeMillis() - 4 * 3600000, app());
        System.setProperty("velverix.server", standIn.url() + "/down");
        new SyncTask(app()).startSyncIfDue();
        assertTrue(syncing());
        // Against /down, the first request plus three retries make four profile requests. The
        // sleep then confirms no fifth request follows and that isSyncing has been cleared.
        waitUntil("giving up", () -> standIn.requests("/down/o/profile").size() == 4);
        Thread.sleep(1500);
        assertFalse(syncing());
        assertEquals(4, standIn.requests("/down/o/profile").size());
    }

    @Test
    public void onlyTheFirstProfileOfThisDeviceIsApplied() {
        SyncTask sync = new SyncTask(app());
        // A profile for another device is ignored. Of two profiles for this device only the first
        // is used, and the did comparison ignores case, so "DEV-7" is applied with gender f.
        sync.processProfileResponse("[{\"did\":\"other\",\"gender\":\"m\"}]", 1.0f);
        assertTrue(records(SdkConfig.EUserProfileTbl).isEmpty());
        sync.processProfileResponse("[{\"did\":\"DEV-7\",\"gender\":\"f\"},{\"did\":\"dev-7\",\"gender\":\"m\"}]", 1.0f);
        assertEquals("f", records(SdkConfig.EGenderFrequentTbl).get(0).getData());
    }

    @Test
    public void failedInitializeIsStoredAndReplayedWhenTheNetworkComes() throws Exception {
        System.setProperty("velverix.server", standIn.url() + "/down");
        Api api = SdkTestSupport.startSdk(false, false);
        // A non-null count handler shows module setup finished even though registration failed.
        waitUntil("modules", () -> api.getCountHandler() != null);
        assertFalse(Api.isDeviceRegistered(app()));
        // The failed initialize is kept as exactly one cached call.
        assertEquals(1, records(SdkConfig.ECachedApiCallsTbl).size());
        System.setProperty("velverix.server", standIn.url());
        // A connectivity broadcast starts the replay, which sends the stored device_id and empties
        // the cache.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("replay", () -> records(SdkConfig.ECachedApiCallsTbl).isEmpty());
        assertEquals("dev-7", standIn.requests("/i/V1/initialize").get(0).get("device_id"));
    }

    /**
     * Caches an initialize call with the given url type and a device_id body, in the form the
     * replay reads.
     */
    private static void cacheInitialize(int urlType, String device) {
        CacheRecord call = new CacheRecord();
        call.setTableName(SdkConfig.ECachedApiCallsTbl.toString());
        call.setUrlType(urlType);
        call.setEndpoint(ApiEndpoint.FRST_INITIALIZE_API.getValue());
        call.setData("device_id=" + device);
        ContextDb.getInstance(app()).insertRecord(call);
    }

    @Test
    public void replayStopsAtTheFirstRefusedCallAndKeepsTheRest() throws Exception {
        cacheInitialize(ApiUrlType.GET_UrlType.getValue(), "a");
        cacheInitialize(ApiUrlType.GET_UrlType.getValue(), "b");
        System.setProperty("velverix.server", standIn.url() + "/down");
        new DataSyncReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SdkTestSupport.drainAsyncTasks();
        // Only the first cached call is tried; once it is refused, both records stay cached.
        assertEquals(1, standIn.requests("/down/i/V1/initialize").size());
        assertEquals(2, records(SdkConfig.ECachedApiCallsTbl).size());
    }

    @Test
    public void aCachedRecordThatSendsNothingDoesNotHoldBackTheNext() throws Exception {
        // Record "a" has url type 0 and sends nothing, yet the replay still moves on to "b", which
        // is sent, and one of the two rows remains.
        cacheInitialize(0, "a");
        cacheInitialize(ApiUrlType.GET_UrlType.getValue(), "b");
        new DataSyncReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("replay", () -> records(SdkConfig.ECachedApiCallsTbl).size() == 1);
        assertEquals("b", standIn.requests("/i/V1/initialize").get(0).get("device_id"));
    }
}
