/*
 * Gives host apps a static facade over the SDK: service status, device and Android ids, manifest
 * keys, a snapshot of the current context, and a typed key-value store of custom variables. Custom
 * variables live in the "AnalyticsCustomData" preferences file. Writes go through
 * putCustomVariable and removals through removeCustomVariable; both notify PushManager when
 * something changes and then send a voting event to the sensing manager through Api.dispatchEvent.
 * Alias, child id, referrer, installer and small icon are stored as custom variables under fixed
 * keys. Most methods swallow exceptions and fall back to empty strings, null or a partly filled
 * result instead of throwing.
 */
package velverix.activitysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import velverix.analytics.DeviceInfoCollector;
import velverix.analytics.EventSender;
import velverix.analytics.EventTracker;
import velverix.common.constants.Category;
import velverix.context.rules.CacheRecord;
import velverix.context.rules.SdkConfig;
import velverix.context.rules.ContextDb;
import velverix.context.utility.PreferenceStore;
import velverix.ruleengine.pushmanager.PushManager;

public class ContextSdk {

	/**
	 * Used only by the instance getters; the static methods take their context as a parameter.
	 */
	Context context = null;

	public ContextSdk(Context context) {
		this.context = context;
	}

	public static boolean isVelverixSensing(Context context) {

		boolean res = false;
		try {
			// Any failure while querying running services reports false.
			if (Api.isServiceRunning(Api.class.getName(), context)) {
				res = true;
			}
		} catch (Exception e) {
		}

		return res;
	}
	public static void openPlayServiceUpdate(Context context){
		// Play services checks are turned off even when context is null and no store page opens.
		PushManager.playServiceCheckEnabled = false; 
		try {
    		if (context != null){
    			Intent marketActivity = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
    			// FLAG_ACTIVITY_NEW_TASK lets the store page start from a non-Activity context
    			// such as a service or the application context.
    			marketActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			context.startActivity(marketActivity);
    		}
		} catch (Exception e) {
		}
	}
	public static String getSdkVersion() {
		return "SDK_v1.1.27";
	}

	public static void setDeviceId(Context context, String newDeviceId) {

		// Null or empty ids are ignored.
		if (newDeviceId != null && newDeviceId.length() > 0) {
			String savedDeviceId = PreferenceStore.getString(
					"sdkDeviceId", context);
			boolean isSame = false;
			if (savedDeviceId != null && savedDeviceId.length() > 0) {
				// The comparison ignores case, so a stored "AB12" and a new "ab12" count as the
				// same and nothing happens. Only a different id updates the cache, the preference
				// and the install defaults, and reruns registration.
				if (newDeviceId.equalsIgnoreCase(savedDeviceId)) {
					isSame = true;
				}

			}
			if (!isSame) {
				Api.deviceIdVal = newDeviceId;
				PreferenceStore.putString("sdkDeviceId", newDeviceId,
						context);
				Api.setDefaultInstallRef(context);
				new RegistrationTask(false, context).execute();
			}
		}
	}

	public String getDeviceId() {
		String result = "";
		try {

			// Any exception from the lookup leaves the empty string.
			result = Api.getDeviceId(context);
		} catch (Exception e) {
		}

		return result;
	}

	public String getAndroidId() {
		String result = "";
		try {

			result = Api.getAndroidId(context);
		} catch (Exception e) {
		}

		return result;
	}

	public String getAppKey() {
		String appKey = "";

		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle meta = appInfo.metaData;
			// A missing meta-data bundle throws NullPointerException and leaves ""; a bundle
			// without this key makes getString return null, so callers can get either.
			appKey = meta.getString("com.velverix.analytics.appkey");

		} catch (NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		return appKey;
	}

	public String getApiKey() {
		String apiKey = "";

		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle meta = appInfo.metaData;
			// Same fallbacks as getAppKey.
			apiKey = meta.getString("com.velverix.analytics.apikey");

		} catch (NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		return apiKey;
	}

	public String getAppId() {
		String appId = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle meta = appInfo.metaData;
			appId = meta.getString("com.velverix.analytics.appid");

		} catch (NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		return appId;
	}

	public ContextData getCurrentContext() {
		ContextData data = new ContextData();
		try {

			ContextDb db = ContextDb.getInstance(context);
			List<CacheRecord> recordList = db.getRecords(
					SdkConfig.ELocationCachedTbl, 0L, "");
			// Every location record overwrites the same fields, so the last one that parses wins;
			// malformed records are skipped.
			for (CacheRecord r : recordList) {
				try {

					JSONObject locObject = new JSONObject(r.getData());
					data.setLocationTime(r.getTime());
					data.setLocationType(locObject.getString("type"));
					data.setLocationConfidence(locObject.getString("conf"));
					data.setLocationProvider(locObject.getString("provider"));

				} catch (Exception ex) {
				}
			}

			List<CacheRecord> eventList = db.getRecords(
					SdkConfig.EEventsFrequentTbl, 0L, "");
			if (eventList != null && eventList.size() > 0) {
				try {
					// Only the first record of the events, geo and profile tables is used.
					data.setEventData(eventList.get(0).getData());

				} catch (Exception ex) {
				}
			}

			SharedPreferences preference = context.getSharedPreferences(
					"AnalyticsCustomData", Context.MODE_PRIVATE);
			// Variables come from the same preferences file that the custom variable methods write
			// to.
			data.setVariablesData(preference.getAll());
			data.setDeviceMetricsData(DeviceInfoCollector.getDeviceJson(context));

			List<CacheRecord> geoMetricList = db.getRecords(
					SdkConfig.EGeoFrequentTbl, 0L, "");
			if (geoMetricList != null && geoMetricList.size() > 0) {
				try {
					JSONObject geoObject = new JSONObject(geoMetricList
							.get(0).getData());
					data.setGeoMetricsData(geoObject);

				} catch (Exception ex) {
				}
			}

			List<CacheRecord> userProfileList = db.getRecords(
					SdkConfig.EUserProfileTbl, 0L, "");
			if (userProfileList != null && userProfileList.size() > 0) {
				// Unlike the other tables, a bad profile record is not caught here. It jumps to
				// the outer catch, and since this is the last step, the fields set earlier are
				// still returned.
				JSONObject profileObject = new JSONObject(userProfileList
						.get(0).getData());
				data.setProfileData(profileObject);
			}

		} catch (Exception ex) {

		}
		return data;
	}

	// Api 14
	public static void openSession(Activity activity) {
		// On newer platforms this method does nothing.
		if (VERSION.SDK_INT < VERSION_CODES.ICE_CREAM_SANDWICH) {

			try {
				Api.getInstance().getEventTracker()
						.trackScreen(activity.getClass().getName());
			} catch (Exception ex) {
			}
		}
	}

	public static void closeSession(Activity activity) {
		// Records the same screen event as openSession, also only on older platforms.
		if (VERSION.SDK_INT < VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				Api.getInstance().getEventTracker()
						.trackScreen(activity.getClass().getName());
			} catch (Exception ex) {
			}
		}
	}

	public static void setAlias(String aliasValue, Context context) {
		try {
			setCustomVariable("_alias", aliasValue, context);

		} catch (Exception e) {
		}

	}

	public static String getAlias(Context context) {
		String result = "";
		try {
			result = (String) getCustomVariable("_alias", context);
			// A missing alias becomes "", unlike getReferrer and getInstaller, which can return
			// null.
			if (result == null)
				result = "";
		} catch (Exception e) {
		}
		return result;
	}

	public static void setChildId(String childIdValue, Context context) {
		try {
			setCustomVariable("_childId", childIdValue, context);
		} catch (Exception e) {
		}

	}

	public static String getChildId(Context context) {
		String result = "";
		try {
			result = (String) getCustomVariable("_childId", context);
			if (result == null) {
				result = "";
			}
		} catch (Exception e) {
		}
		return result;
	}

	/*
	 * Method Name: setReferrer Intent: It's use to track referral
	 * source Param: Referrer
	 */

	public static void setReferrer(String referrerValue, Context context) {
		try {
			// Overwrites any referrer, including the "self" default that Api.setDefaultInstallRef
			// writes.
			setCustomVariable("_ref", referrerValue, context);

		} catch (Exception e) {
		}

	}

	/*
	 * Method Name: getReferrer Intent: Called to retrieve referral value Param:
	 * Context : Current activity
	 */
	public static String getReferrer(Context context) {
		String result = "";
		try {
			// A stored non-String value makes the cast throw, leaving "" in result; a missing key
			// gives null.
			result = (String) getCustomVariable("_ref", context);
		} catch (Exception e) {
		}
		return result;
	}

	/*
	 * Method Name: setInstaller Intent: It's use to track InstallerValue
	 * Param: Installer
	 */

	public static void setInstaller(String installerValue, Context context) {
		try {
			// Replaces the default that Api.setDefaultInstallRef writes only when no installer is
			// stored.
			ContextSdk.setCustomVariable("_installer", installerValue, context);
		} catch (Exception e) {
		}
	}

	/*
	 * Method Name: getInstaller Intent: Called to retrieve installer value
	 * Param: Context : Current activity
	 */

	public static String getInstaller(Context context) {
		String result = "";
		try {
			result = (String) getCustomVariable("_installer", context);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * The typed overloads limit values to the five types putCustomVariable can write.
	 */
	public static void setCustomVariable(String key, Integer value,
			Context context) {

		try {
			putCustomVariable(key, value, context);
		} catch (Exception e) {
		}
	}

	public static void setCustomVariable(String key, Float value, Context context) {
		try {
			putCustomVariable(key, value, context);
		} catch (Exception e) {
		}
	}

	public static void setCustomVariable(String key, Long value, Context context) {
		try {
			putCustomVariable(key, value, context);
		} catch (Exception e) {
		}
	}

	public static void setCustomVariable(String key, String value,
			Context context) {
		try {
			putCustomVariable(key, value, context);
		} catch (Exception e) {
		}
	}

	public static void setCustomVariable(String key, Boolean value,
			Context context) {
		try {
			putCustomVariable(key, value, context);
		} catch (Exception e) {
		}
	}

	private static void putCustomVariable(String key, Object value,
			Context context) {

		SharedPreferences preference = context
				.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		boolean isNewRule = false;
		boolean isUpdateRule = false;

		try {
			// A value of the same type is updated in place. A value of another type is removed and
			// then rewritten in the same editor, so a key stored as Integer 5 and set to String
			// "5" ends as the String.
			if (preference.contains(key)) {
				for (Map.Entry<String, ?> entry : preference.getAll().entrySet()) {
					if (entry.getKey().equals(key)) {
						if (value.getClass().getName()
								.equals(entry.getValue().getClass().getName())) {
							isUpdateRule = true;
						} else {
							// the stored value has another type
							editor.remove(key);
							isUpdateRule = true;
						}
						break;
					}
				}
			} else {
				isNewRule = true;
			}
		} catch (Exception e) {
		}

		// A null value writes nothing: value.getClass() throws in one of the two tries and is
		// swallowed, leaving any stored value untouched.
		try {
			if (isNewRule || isUpdateRule) {

				String valFlag = value.getClass().getName();
				if (valFlag.equals(String.class.getName())) {
					editor.putString(key, (String) value);
				} else if (valFlag.equals(Integer.class.getName())) {
					editor.putInt(key, (Integer) value);
				} else if (valFlag.equals(Float.class.getName())) {
					editor.putFloat(key, (Float) value);
				} else if (valFlag.equals(Long.class.getName())) {
					editor.putLong(key, (Long) value);
				} else if (valFlag.equals(Boolean.class.getName())) {
					editor.putBoolean(key, (Boolean) value);
				}
				// commit writes synchronously, so the value is on disk before
				// notifyVariablesChanged runs.
				editor.commit();
				
				PushManager.notifyVariablesChanged(context);

			}
		} catch (Exception e) {
		}

		try {
			// Runs even when nothing was written, and Api.getInstance builds a detached Api when
			// no service instance exists.
			Api.getInstance().dispatchEvent("votingmgr_already_voted",	"votingmgr_voting_type",Category.VARIABLES.toString());
		} catch (NullPointerException npe) {
		} catch (Exception e) {
		}
	}

	public static Object getCustomVariable(String key, Context context) {
		Object o = null;
		try {
			SharedPreferences p = context.getSharedPreferences(
					"AnalyticsCustomData", Context.MODE_PRIVATE);
			if (p.contains(key)) {
				for (Map.Entry<String, ?> entry : p.getAll().entrySet()) {
					if (entry.getKey().equals(key)) {
						// Only the six listed boxed types are returned; any other stored type,
						// such as a string set, yields null.
						String valFlag = entry.getValue().getClass().getName();
						if (valFlag.equals(String.class.getName())) {
							o = entry.getValue();
						} else if (valFlag.equals(Integer.class.getName())) {
							o = entry.getValue();
						} else if (valFlag.equals(Float.class.getName())) {
							o = entry.getValue();
						} else if (valFlag.equals(Long.class.getName())) {
							o = entry.getValue();
						} else if (valFlag.equals(Double.class.getName())) {
							o = entry.getValue();
						} else if (valFlag.equals(Boolean.class.getName())) {
							o = entry.getValue();
						}
						break;
					}
				}

			}
		} catch (Exception e) {
		}

		return o;
	}

	public static void removeCustomVariable(String key, Context context) {
		try {
			SharedPreferences preference = context.getSharedPreferences(
					"AnalyticsCustomData", Context.MODE_PRIVATE);
			// Notification happens only when the key existed; apply writes to disk in the
			// background.
			if (preference.contains(key)) {
				SharedPreferences.Editor editor = preference.edit();
				editor.remove(key);
				editor.apply();
				
				PushManager.notifyVariablesChanged(context);

			}
		} catch (Exception e) {
		}
		try {
			// The voting event is sent whether or not a key was removed.
			Api.getInstance().dispatchEvent("votingmgr_already_voted",	"votingmgr_voting_type",Category.VARIABLES.toString());
		} catch (NullPointerException npe) {
		} catch (Exception e) {
		}
	}

	public static void tagEvent(String event, Map data) {
		try {

			EventTracker eventTracker = Api.getInstance().getEventTracker();
			// Without a tracker, the event goes straight to EventSender when a device id is known,
			// and to TagEventTask otherwise.
			if (eventTracker != null) {
				eventTracker.tagEvent(event, data);
			} else {
				Context context = ContextApplication.appContext;
				String did = Api.getDeviceId(context);
				if (did != null && did.length() > 0) {
					EventTracker.initialize(context);
					EventSender.getInstance(context).recordEvent(event, data, 1, 1.0);
				} else {
					new TagEventTask().execute(context, event, data);
				}
			}

		} catch (Exception e) {
		}

	}

	public static void setSmallIcon(String imageResourceName, Context context) {
		try {
			// Stored as a custom variable, so it also notifies PushManager and dispatches the
			// voting event.
			setCustomVariable("notificationSmallIcon", imageResourceName,
					context);

		} catch (Exception e) {
		}

	}

}
