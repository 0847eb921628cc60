/*
 * Checks that Initializer logs package-added and package-removed broadcasts to EPackageLogTbl.
 * Each entry holds the package name taken from the "package:" uri and an install or remove action,
 * kept in the order received.
 */
package velverix.context.rules;

import static org.junit.Assert.assertEquals;
import static velverix.SdkTestSupport.app;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import velverix.SdkTestSupport;
import velverix.analytics.Initializer;

@RunWith(RobolectricTestRunner.class)
public class PackageLogTest {

    @Test
    public void packageInstallsAndRemovalsAreLogged() throws Exception {
        // This class has no base class, so it resets state itself before filling the log. That is
        // why exactly two entries are expected.
        SdkTestSupport.reset();
        // Robolectric drops the receiver's package data scheme, so the system's delivery is made by hand.
        new Initializer().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        new Initializer().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.old")));
        List<CacheRecord> log = ContextDb.getInstance(app()).getRecords(SdkConfig.EPackageLogTbl, 0, "");
        assertEquals(2, log.size());
        // The stored name is the uri's part after "package:", and the action follows the
        // broadcast's action.
        assertEquals("com.example.game", log.get(0).name);
        assertEquals("install", log.get(0).action);
        assertEquals("com.example.old", log.get(1).name);
        assertEquals("remove", log.get(1).action);
    }
}
