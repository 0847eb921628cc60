package velverix;

import static velverix.SdkTestSupport.app;

import org.junit.After;
import org.junit.Before;

import stubs.ServerStandIn;
import velverix.activitysdk.Api;

/** A fresh SDK pointed at a server stand-in of its own for each test; stopped after it. */
public abstract class SdkTestBase {
    protected ServerStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        SdkTestSupport.reset();
        standIn = SdkTestSupport.startStandIn();
    }

    /** The work that the stop starts ends inside this test, before Robolectric resets its state. */
    @After
    public void stopSdkAndStandIn() throws InterruptedException {
        Api.stopContext(app());
        SdkTestSupport.drainAsyncTasks();
        standIn.stop();
    }
}
