package velverix.activitysdk;

import android.app.Application;
import android.content.Context;

/**
 * The application class the manifest names; it keeps the context for calls that get none.
 */
public class ContextApplication extends Application {
    public static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
