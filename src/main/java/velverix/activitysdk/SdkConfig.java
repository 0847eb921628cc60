/*
 * A mutable settings bean that an app fills before Api.startContext. Each flag defaults to false
 * and the sender id to "".
 */
package velverix.activitysdk;

/**
 * The settings an app starts the SDK with; Api saves them and reads them back.
 */
public class SdkConfig {
    private boolean analyticsTrackingAllowed = false;
    private boolean ruleEngineEventAllowed = false;
    private boolean debuggingAllowed = false;
    private String gcmSenderId = "";

    public boolean getAnalyticsTrackingStateAllowed() {
        return analyticsTrackingAllowed;
    }

    /**
     * Pairs with getAnalyticsTrackingStateAllowed; the words in the setter and getter names come
     * in a different order.
     */
    public void setAnalyticsTrackingAllowedState(boolean allowed) {
        this.analyticsTrackingAllowed = allowed;
    }

    public boolean getRuleEngineEventAllowedState() {
        return ruleEngineEventAllowed;
    }

    /**
     * Pairs with getRuleEngineEventAllowedState; the names differ in word order here too.
     */
    public void setRuleEngineEventStateAllowed(boolean allowed) {
        this.ruleEngineEventAllowed = allowed;
    }

    public boolean getDebuggingStateAllowed() {
        return debuggingAllowed;
    }

    public void setDebuggingStateAllowed(boolean allowed) {
        this.debuggingAllowed = allowed;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }
}
