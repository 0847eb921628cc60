/*
 * Test helpers that act as the host app and the device. reset clears the SDK's process-wide state
 * and database and installs the manifest keys. startStandIn serves a campaign image and publishes
 * the server url, and startSdk starts the SDK and its service. waitUntil and drainAsyncTasks let
 * tests wait for background work.
 */
package velverix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ServerStandIn;
import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;

/** What the host does for the SDK in the tests: app keys, the service start, and waiting. */
public final class SdkTestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh SDK: the process-wide singletons are cleared and the app gets its manifest keys. */
    public static void reset() throws Exception {
        // Pending tasks finish before the state they use is cleared below.
        drainAsyncTasks();
        Field syncing = Class.forName("velverix.context.counthandler.SyncTask").getDeclaredField("isSyncing");
        syncing.setAccessible(true);
        // SyncTask's static isSyncing flag is read by reflection. The wait keeps a sync from an
        // earlier test from overlapping this one.
        waitUntil("the last profile sync", () -> {
            try {
                return !syncing.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        setStatic(Api.class, "instance", null);
        setStatic(Api.class, "appContext", null);
        Api.deviceIdVal = "";
        Api.androidIdVal = "";
        // The open database is closed before its file is deleted. The next getInstance then opens
        // a new one, which onCreate fills with empty tables.
        Field db = Class.forName("velverix.context.rules.ContextDb").getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((SQLiteOpenHelper) db.get(null)).close();
            db.set(null, null);
        }
        app().deleteDatabase("velverix_context.db");
        setStatic(Class.forName("velverix.analytics.EventSender"), "instance", null);
        setStatic(Class.forName("velverix.ruleengine.pushmanager.PushManager"), "instance", null);
        setStatic(Class.forName("velverix.context.counthandler.TimeTickReceiver"), "registered", null);
        velverix.analytics.EventTracker.pendingEvents = new JSONArray();
        // The SDK reads its app key, API key and app id from this manifest meta-data, and
        // IdentityTest checks that these three values come back.
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        Bundle meta = new Bundle();
        meta.putString("com.velverix.analytics.appkey", "app-key-1");
        meta.putString("com.velverix.analytics.apikey", "api-key-1");
        meta.putString("com.velverix.analytics.appid", "app-id-1");
        info.applicationInfo.metaData = meta;
    }

    /** The stand-in, its files folder serving the campaign image /img/a.png. */
    public static ServerStandIn startStandIn() throws Exception {
        File files = Files.createTempDirectory("stand-in").toFile();
        new File(files, "img").mkdir();
        // A temporary folder holds a 4 by 4 PNG at img/a.png for campaign image downloads. The
        // server url is then published as the velverix.server system property.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(files, "img/a.png"));
        ServerStandIn standIn = ServerStandIn.start(0, null, files.getPath());
        System.setProperty("velverix.server", standIn.url());
        return standIn;
    }

    /** Api.startContext, then the service built from the intent it started, as Android would. */
    public static Api startSdk(boolean analytics, boolean rules) {
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(analytics);
        config.setRuleEngineEventStateAllowed(rules);
        Api.startContext(app(), config);
        // Robolectric only records started services, so the intent that startContext sent is taken
        // back. The Api service is then built, created and started from it, and the live instance
        // is returned.
        Intent started = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(Api.class, started).create().startCommand(0, 1).get();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the main looper first, so posted callbacks such as onPostExecute run
        // before the check. The condition is polled every 50 ms, and the test fails once 20000 ms
        // have passed.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the AsyncTasks queued so far have run. */
    public static void drainAsyncTasks() throws InterruptedException {
        // AsyncTask.execute uses the serial executor. This task's doInBackground, and so the
        // countdown, runs only after every task queued before it by execute.
        CountDownLatch drained = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... nothing) {
                drained.countDown();
                return null;
            }
        }.execute();
        if (!drained.await(20, TimeUnit.SECONDS)) {
            fail("AsyncTasks still running");
        }
    }

    /**
     * Sets a static field of any visibility. A null value clears singletons and flags.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
