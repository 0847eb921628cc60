/*
 * Checks how the SDK gets and registers its identity. This covers the device id made at start and
 * registered with the manifest keys, and what a changed id does. It also covers the Android id and
 * limited tracking read from system settings, and the app keys read from manifest meta-data.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.SdkTestSupport.app;
import static velverix.SdkTestSupport.waitUntil;

import android.provider.Settings;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velverix.SdkTestBase;
import velverix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest extends SdkTestBase {

    @Test
    public void deviceIdIsMadeOnceAndOnlyANewIdRegistersAgain() throws Exception {
        Api api = SdkTestSupport.startSdk(true, false);
        // Registration and module start run in the background, so both are awaited before any id
        // is read.
        waitUntil("registration and modules", () -> Api.isDeviceRegistered(app()) && api.getEventTracker() != null);
        String id = new ContextSdk(app()).getDeviceId();
        assertFalse(id.isEmpty());
        assertEquals(id, Api.getDeviceId(app()));
        Map<String, String> registration = standIn.requests("/i/V1/initialize").get(0);
        assertEquals(id, registration.get("device_id"));
        assertEquals("app-key-1", registration.get("app_key"));
        assertEquals("api-key-1", registration.get("api_key"));

        // Sets an id that differs only by case, then a new one. The assertions below expect
        // exactly one further registration, and it carries user-42.
        ContextSdk.setDeviceId(app(), id.toUpperCase());
        ContextSdk.setDeviceId(app(), "user-42");
        ContextSdk.tagEvent("profile_viewed", null);
        Predicate<Map<String, String>> viewed = r -> String.valueOf(r.get("events")).contains("profile_viewed");
        waitUntil("event", () -> standIn.requests("/i").stream().anyMatch(viewed));
        assertTrue(standIn.requests("/i").stream().filter(viewed).allMatch(r -> "user-42".equals(r.get("device_id"))));
        waitUntil("second registration", () -> standIn.requests("/i/V1/initialize").size() == 2);
        // Draining pending tasks before recounting confirms that no third registration arrives
        // late.
        SdkTestSupport.drainAsyncTasks();
        assertEquals(2, standIn.requests("/i/V1/initialize").size());
        assertEquals("user-42", standIn.requests("/i/V1/initialize").get(1).get("device_id"));
        assertEquals("user-42", Api.getDeviceId(app()));
    }

    @Test
    public void androidIdAndLimitedTrackingComeFromTheSettings() throws Exception {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        assertEquals("android-1", new ContextSdk(app()).getAndroidId());
        Settings.Secure.putInt(app().getContentResolver(), "limit_ad_tracking", 1);
        // This first call's result is ignored. The assertions run after the tasks it may have
        // queued, and they also check the found flag.
        Api.getIsLimitedTracking(app());
        SdkTestSupport.drainAsyncTasks();
        assertTrue(Api.getIsLimitedTracking(app()));
        assertTrue(Api.isLimitedTrackingFound);
    }

    @Test
    public void appKeysComeFromTheManifestMetaData() {
        ContextSdk sdk = new ContextSdk(app());
        assertEquals("app-key-1", sdk.getAppKey());
        assertEquals("api-key-1", sdk.getApiKey());
        assertEquals("app-id-1", sdk.getAppId());
        assertEquals("SDK_v1.1.27", ContextSdk.getSdkVersion());
        // With the meta-data removed, the key reads as an empty string rather than failing.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = null;
        assertEquals("", sdk.getAppKey());
    }
}
