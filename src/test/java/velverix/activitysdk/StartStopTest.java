/*
 * Checks the SDK's start and stop lifecycle in a single test. Starting registers the device once,
 * builds the modules and stores the config flags, referrer and installer. A boot broadcast then
 * restarts a service only while the SDK is started. After stopping and the session-end request, a
 * second boot starts nothing.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velverix.SdkTestSupport.app;
import static velverix.SdkTestSupport.waitUntil;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velverix.SdkTestBase;
import velverix.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class StartStopTest extends SdkTestBase {

    @Test
    public void startRegistersAndStartsModulesStopEndsThemAndBootRestarts() throws Exception {
        Api api = SdkTestSupport.startSdk(true, false);
        // Registration and module setup finish asynchronously, so waitUntil polls for them instead
        // of asserting at once.
        waitUntil("registration", () -> Api.isDeviceRegistered(app()));
        waitUntil("modules", () -> api.getRuleEngine() != null);
        // Exactly one initialize request is expected, so a repeated registration during start
        // would fail here.
        assertEquals(1, standIn.requests("/i/V1/initialize").size());
        assertNotNull(api.getEventTracker());
        assertTrue(Api.getSdkConfigInfo(app()).getAnalyticsTrackingStateAllowed());
        assertFalse(Api.getSdkConfigInfo(app()).getRuleEngineEventAllowedState());
        assertEquals("self", ContextSdk.getReferrer(app()));
        assertEquals("self", ContextSdk.getInstaller(app()));

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast before the test checks for a started
        // service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull("a started SDK restarts after boot", shadowOf(app()).getNextStartedService());

        Api.stopContext(app());
        // The stop counts as finished only once some request carries end_session "1". After that,
        // the same boot broadcast must leave no service queued.
        waitUntil("session end", () -> standIn.requests("/i").stream().anyMatch(r -> "1".equals(r.get("end_session"))));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }
}
