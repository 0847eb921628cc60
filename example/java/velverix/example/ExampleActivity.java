package velverix.example;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.activitysdk.SdkConfig;

/**
 * The example host app's screen: starts the SDK with analytics and rules on, sets a custom
 * variable and tags an event.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        Api.startContext(this, config);
        ContextSdk.setCustomVariable("plan", "gold", this);
        Map<String, String> segmentation = new HashMap<String, String>();
        segmentation.put("screen", "main");
        ContextSdk.tagEvent("example_opened", segmentation);
    }
}
