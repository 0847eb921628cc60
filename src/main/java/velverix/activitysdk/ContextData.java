/*
 * A plain holder for the user's current context: location details, the last event data, custom
 * variables and JSON blocks for device, geo and profile metrics. Location time, confidence and
 * provider can be set here but not read back.
 */
package velverix.activitysdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A snapshot of what the SDK knows of the user now; ContextSdk.getCurrentContext fills it and the
 * rules read it.
 */
public class ContextData {
    private long locationTime = 0;
    /**
     * The location strings start as "", not null, while eventData and the JSON fields start as
     * null until set.
     */
    private String locationType = "";
    private String locationConfidence = "";
    private String locationProvider = "";
    private String eventData = null;
    private HashMap variablesData = null;
    private JSONObject deviceMetricsData = null;
    private JSONObject geoMetricsData = null;
    private JSONObject profileData = null;

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public void setLocationConfidence(String locationConfidence) {
        this.locationConfidence = locationConfidence;
    }

    public void setLocationProvider(String locationProvider) {
        this.locationProvider = locationProvider;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    /**
     * Returns the internal map itself, so changes made through it alter this snapshot.
     */
    public HashMap getVariablesData() {
        return variablesData;
    }

    /**
     * Copies the given map, so later changes to the caller's map do not show here. A null map
     * throws NullPointerException from the HashMap constructor.
     */
    public void setVariablesData(Map<String, ?> variables) {
        this.variablesData = new HashMap<String, Object>(variables);
    }

    public JSONObject getDeviceMetricsData() {
        return deviceMetricsData;
    }

    /**
     * The JSON objects are kept by reference, not copied.
     */
    public void setDeviceMetricsData(JSONObject deviceMetricsData) {
        this.deviceMetricsData = deviceMetricsData;
    }

    public JSONObject getGeoMetricsData() {
        return geoMetricsData;
    }

    public void setGeoMetricsData(JSONObject geoMetricsData) {
        this.geoMetricsData = geoMetricsData;
    }

    public JSONObject getProfileData() {
        return profileData;
    }

    public void setProfileData(JSONObject profileData) {
        this.profileData = profileData;
    }
}
