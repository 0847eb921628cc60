/*
 * Runs ExampleActivity under Robolectric against a local ServerStandIn and prints each request the
 * SDK sent to it. The velverix.server property points every DebugLog call at that server. The test
 * then starts, by hand, the service the activity asked for. It waits for the app metadata and the
 * tagged event, stops the SDK, and waits for the session end before printing per path.
 */
package velverix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServerStandIn;
import velverix.activitysdk.Api;

/**
 * Runs the example app under Robolectric against the server stand-in, doing the host's part:
 * Android's start of the service the app asked for. Prints what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ServerStandIn standIn = ServerStandIn.start(0, null, null);
        // Must be set before the activity starts the SDK, because DebugLog.serverUrl reads it on
        // every request to swap the scheme and host.
        System.setProperty("velverix.server", standIn.url());
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Robolectric only records the start request, so getNextStartedService takes the intent
        // the activity's startContext queued, and create().startCommand runs the service's start
        // with flags 0 and start id 1.
        Robolectric.buildService(Api.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Requests go out from background threads, so this polls until both the app metadata call
        // and an /i request whose events parameter mentions example_opened have arrived.
        waitFor(() -> !standIn.requests("/i/V1/updateAppMetaData").isEmpty()
                && standIn.requests("/i").stream().anyMatch(r -> String.valueOf(r.get("events")).contains("example_opened")));
        Api.stopContext(app);
        // The end_session request comes from SessionReporter's queue thread after stopContext
        // returns, so it too must be awaited.
        waitFor(() -> standIn.requests("/i").stream().anyMatch(r -> r.containsKey("end_session")));
        standIn.stop();

        System.out.println("\nWhat the stand-in received from the example app:");
        for (String path : new String[]{"/i/V1/initialize", "/i/V1/updateAppMetaData", "/i/V1/updateDeviceMetaData", "/i"}) {
            List<Map<String, String>> requests = standIn.requests(path);
            System.out.println(path + ": " + requests.size() + " request(s)");
            for (Map<String, String> request : requests) {
                request.remove("metrics");
                System.out.println("  " + request);
            }
        }
    }

    /**
     * Polls at most 600 times with 50 ms sleeps, about 30 seconds, idling the main looper each
     * round so main-thread posts such as onPostExecute run. On timeout it returns silently, and
     * the printout shows whatever arrived.
     */
    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
