/*
 * Runs the SDK as a sticky Android service that builds and owns the sensing, push, rule, counting,
 * analytics and activity modules, and keeps a static handle to itself so static callers can reach
 * them. Apps call startContext, which saves the config flags to preferences, marks a dev run as
 * active and starts the service. onStartCommand then either launches registration or, once the
 * device is registered, builds the modules through initModules. The debug state is read from
 * preferences and pushed to every module and logger, while static fields cache the device and
 * Android ids and share the application context between static and instance methods. stopContext,
 * onDestroy and stopIfIdle tear the modules down through stopAll, and handlePhoneRestartState
 * restarts the service from the saved config when a run was active.
 */
package velverix.activitysdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import velverix.analytics.EventTracker;
import velverix.analytics.Initializer;
import velverix.context.sensing.SensingManager;
import velverix.context.counthandler.CountHandler;
import velverix.context.rules.ContextDb;
import velverix.context.utility.PreferenceStore;
import velverix.context.utility.SdkUtils;
import velverix.context.wifi.ActivityTracker;
import velverix.common.network.DebugLog;
import velverix.ruleengine.campaign.RuleEngine;
import velverix.ruleengine.pushmanager.PushManager;

public class Api extends Service {
	/**
	 * Mirrors the last debug state given to applyDebugState.
	 */
	public static boolean DEBUG = false;
	/**
	 * Shared by static and instance methods; onCreate, onStartCommand, startContext and
	 * stopContext all overwrite it.
	 */
	private static Context appContext = null;
	/**
	 * Static handle through which getInstance and the module getters reach the modules; stopAll
	 * clears it as its last step.
	 */
	private static Api instance = null;
	private SensingManager sensingManager = null;
	private PushManager pushManager = null;
	private RuleEngine ruleEngine = null;
	private CountHandler countHandler = null;
	private EventTracker eventTracker = null;
	private ActivityTracker activityTracker = null;
	private static String logTag = Api.class.getSimpleName();
	/**
	 * Starts true and is cleared by onStartCommand; stopContext, stopAll and getInstance set it
	 * again when they build a detached instance.
	 */
	public static boolean isApiServiceStopped = true;
	public static String deviceIdVal = "";
	public static String androidIdVal = "";
	static boolean limitedTracking = false;
	public static boolean isPlayServiceWorking = true;
	public static boolean isLimitedTrackingFound = false;

	public static String getDeviceId(Context context) {
		// Lookup order is the memory cache, then the stored "sdkDeviceId" preference, then
		// DeviceIdFetcher. The result is whatever deviceIdVal holds once execute returns, so it
		// can still be the initial empty string if the fetcher has not set it.
		if (deviceIdVal == null || deviceIdVal.length() <= 0) {
			String value = PreferenceStore.getString("sdkDeviceId", context);
			if (value != null && value.length() > 0) {
				deviceIdVal = value;
			} else {
				new DeviceIdFetcher(context).execute();
			}
		}
		return deviceIdVal;

	}

	public static String getAndroidId(Context context) {
		// Uses the same cache-then-preference order as getDeviceId, but the fallback reads
		// Settings.Secure ANDROID_ID directly. A failed read is swallowed, and the id is persisted
		// only when non-empty, so the next call tries the system setting again.
		if (androidIdVal == null || androidIdVal.length() <= 0) {
			String value = PreferenceStore.getString("sdkAndroidId", context);
			if (value != null && value.length() > 0) {
				androidIdVal = value;
			} else {
				try {
					if (androidIdVal == null || androidIdVal.length() <= 0) {
						androidIdVal = Settings.Secure.getString(
								context.getContentResolver(),
								Settings.Secure.ANDROID_ID);
					}

				} catch (Exception e) {
				}
				if (androidIdVal != null && androidIdVal.length() > 0)
					PreferenceStore.putString("sdkAndroidId", androidIdVal,
							context);
			}
		}
		return androidIdVal;
	}

	public static boolean getIsLimitedTracking(Context context) {
		new LimitedTrackingChecker(context).execute();
		// Returns limitedTracking as it stands once the checker's execute call returns.
		return limitedTracking;
	}

	public void onCreate() {
		try {
			appContext = this.getApplicationContext();
			instance = this;
		} catch (Exception e) {
		}

	}

	public int onStartCommand(Intent intent, int flag, int startId) {
		try {
			appContext = this.getApplicationContext();
			instance = this;
			// The debug flag reaches the static loggers before registerOrStart, so logging during
			// registration already follows it.
			boolean isDebugAllowed = PreferenceStore.getBoolean(
					"debugallowedstate", appContext);
			DebugLog.setEnabled(isDebugAllowed);
			SdkUtils.setEnabled(isDebugAllowed);
			ContextDb.setDebug(isDebugAllowed);
			isApiServiceStopped = false;
			registerOrStart();
		} catch (Exception ex) {
		}
		// START_STICKY asks Android to recreate the service after its process is killed;
		// exceptions above are swallowed, so this is still returned.
		return START_STICKY;
	}

	public void initModules() {
		// Sensing, push and count modules are built once and kept across calls, while the rule
		// engine, event tracker and activity tracker below are replaced on every call.
		if (sensingManager == null) {
			sensingManager = new SensingManager(appContext);
		}

		if (pushManager == null) {
			pushManager = PushManager.getInstance(appContext);
			pushManager.setDebug(false);
			pushManager.setTestMode(false);
			pushManager.start();
		}

		if (countHandler == null) {
			countHandler = new CountHandler(appContext);
			// Reading the device id here fills the static cache, or starts fetching it, before the
			// count handler starts.
			Api.getDeviceId(appContext);
			countHandler.setDebug(false);
			countHandler.start();
		}

		boolean isDebugAllowedState = PreferenceStore.getBoolean(
				"debugallowedstate", appContext);
		ruleEngine = new RuleEngine(appContext);
		eventTracker = new EventTracker(appContext);

		// The stored analytics flag decides whether the fresh tracker runs; when it is false the
		// tracker is explicitly stopped.
		if (PreferenceStore.getBoolean("analyticsallowedstate",
				appContext)) {
			eventTracker.setDebug(isDebugAllowedState);
			eventTracker.start();
		} else {
			eventTracker.setDebug(isDebugAllowedState);
			eventTracker.stop();
		}
		activityTracker = new ActivityTracker(appContext);
		// Must stay last: applyDebugState calls setDebug on all six modules and would throw on any
		// that is still null.
		applyDebugState(isDebugAllowedState);
	}

	public void registerOrStart() {
		boolean isRegisterationDone = PreferenceStore.getBoolean("deviceFirstRegister",
				appContext);

		// Until "deviceFirstRegister" is set, registration runs instead of initModules, so no
		// modules exist on a first start.
		if (!isRegisterationDone) {
			new RegistrationTask(appContext, this).execute();
		} else {
			initModules();
		}
	}

	public static boolean isDeviceRegistered(Context context) {
		return PreferenceStore.getBoolean("deviceFirstRegister", context);
	}

	/**
	 * Overrides the fixed false debug settings that initModules gives the push and count modules.
	 */
	private void applyDebugState(boolean isDebug) {
		DEBUG = isDebug;
		sensingManager.setDebug(isDebug);
		pushManager.setDebug(isDebug);
		ruleEngine.setDebug(isDebug);
		countHandler.setDebug(isDebug);
		eventTracker.setDebug(isDebug);
		activityTracker.setDebug(isDebug);
		DebugLog.setEnabled(isDebug);
		SdkUtils.setEnabled(isDebug);
		ContextDb.setDebug(isDebug);

	}

	public static boolean isServiceRunning(String serviceName, Context context) {
		boolean isRunning = false;
		String packageName = context.getApplicationContext()
				.getPackageName();

		ActivityManager manager = (ActivityManager) context
				.getSystemService(ACTIVITY_SERVICE);
		// Both the class name and the package must match, so a same-named service of another app
		// is not counted; Integer.MAX_VALUE puts no cap on the list size.
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceName.equals(service.service.getClassName())
					&& packageName.equals(service.service.getPackageName())) {
				isRunning = true;
				break;
			}
		}

		return isRunning;
	}

	private static void saveConfig(SdkConfig config, Context context) {
		// getSdkConfigInfo reads back these same four keys, so saving and loading round-trip the
		// config.
		PreferenceStore.putBoolean("analyticsallowedstate",
				config.getAnalyticsTrackingStateAllowed(), context);
		PreferenceStore.putBoolean("ruleallowedstate",
				config.getRuleEngineEventAllowedState(), context);
		PreferenceStore.putBoolean("debugallowedstate",
				config.getDebuggingStateAllowed(), context);
		PreferenceStore.putString("gcmsenderid",
				config.getGcmSenderId(), context);

	}

	public static SdkConfig getSdkConfigInfo(Context context) {
		// Missing preferences come back as PreferenceStore's defaults; handlePhoneRestartState
		// feeds this result to startContext.
		SdkConfig sdkConfigInfo = new SdkConfig();

		sdkConfigInfo.setAnalyticsTrackingAllowedState(PreferenceStore.getBoolean(
				"analyticsallowedstate", context));

		sdkConfigInfo.setRuleEngineEventStateAllowed(PreferenceStore.getBoolean(
				"ruleallowedstate", context));

		sdkConfigInfo.setDebuggingStateAllowed(PreferenceStore.getBoolean(
				"debugallowedstate", context));

		sdkConfigInfo.setGcmSenderId(PreferenceStore.getString(
				"gcmsenderid", context));
		return sdkConfigInfo;
	}

	public static void startContext(Context context, SdkConfig config) {
		appContext = context;
		// With a null config, the flags saved by an earlier start stay in effect.
		if (config != null) {
			saveConfig(config, context);
		}
		Initializer.init(context);

		context.startService(new Intent(context, Api.class));

		setDefaultInstallRef(context);

		// Marks a run as active, so isIdle reports busy and handlePhoneRestartState will restart
		// the service.
		PreferenceStore.putBoolean("isDevRunActive", true, context);
	}

	public static void setDefaultInstallRef(Context context) {
		// Each default has its own try, so a failure on the referrer does not skip the installer.
		try {
			String installRef = (String) ContextSdk.getCustomVariable("_ref", context);
			// An existing referrer is kept; only an empty or missing one becomes "self".
			if (installRef == null || installRef.length() <= 0) {
				ContextSdk.setCustomVariable("_ref",
						"self", context);
			}
		} catch (Exception e) {
		}
		try {
			String installer = (String) ContextSdk.getCustomVariable("_installer", context);
			// don't change an installer that is already set
			if (installer == null || installer.length() <= 0) {
				String installerPackage = context.getPackageManager()
						.getInstallerPackageName(context.getPackageName());
				// When the package manager reports no installer package, "self" is stored instead.
				if (installerPackage == null || installerPackage.length() <= 0) {
					ContextSdk.setCustomVariable("_installer",
							"self", context);
				} else {
					ContextSdk.setCustomVariable("_installer",
							installerPackage, context);
				}
			}
		} catch (Exception e) {
		}
	}

	// without a running service a detached instance is created and marked as stopped
	public static Api getInstance() {
		if (instance == null) {
			instance = new Api();
			// onStartCommand clears isApiServiceStopped, so the next line sets it back to true to
			// mark this instance as not a running service.
			instance.onStartCommand(null, 0, 0);
			isApiServiceStopped = true;
		} else {
			// An existing instance is taken to be a running service.
			isApiServiceStopped = false;
		}
		return instance;
	}

	public SensingManager getSensingManager() {
		// Each getter reads through the static instance rather than this, so any Api object
		// returns the current instance's modules and throws if instance is null.
		return instance.sensingManager;
	}

	public PushManager getPushManager() {
		return instance.pushManager;
	}

	public RuleEngine getRuleEngine() {
		return instance.ruleEngine;
	}

	public CountHandler getCountHandler() {
		return instance.countHandler;
	}

	public EventTracker getEventTracker() {

		return instance.eventTracker;
	}

	public ActivityTracker getActivityTracker() {
		return instance.activityTracker;
	}

	public boolean isIdle() {
		boolean isIdle = false;
		boolean isDemoCacheFull = PreferenceStore.getBoolean("isDemoCacheFull",
				appContext);
		boolean isRulesActive = PreferenceStore.getBoolean("isRulesActive",
				appContext);
		boolean isDevRunActive = PreferenceStore.getBoolean("isDevRunActive",
				appContext);

		// The service is idle only when all three flags are false; a dev run, active rules or a
		// full demo cache each keeps it busy.
		if (!isDevRunActive && !isRulesActive && !isDemoCacheFull)
			isIdle = true;
		else
			isIdle = false;
		return isIdle;
	}

	public static void stopContext(Context context) {
		isApiServiceStopped = true;
		appContext = context;
		// Clearing isDevRunActive first keeps handlePhoneRestartState from restarting the service;
		// with a null context, only the stopped flag changes.
		if (appContext != null) {
			PreferenceStore.putBoolean("isDevRunActive", false,
					appContext);
			getInstance().stopAll();
		}

	}

	public static void handlePhoneRestartState(Context context) {
		boolean isDevRunActive = PreferenceStore.getBoolean("isDevRunActive",
				context);
		// Restarts only when a run was active and the service is not already up, using the config
		// saved by the earlier start.
		if (isDevRunActive && !isServiceRunning(Api.class.getName(), context)) {
			SdkConfig config = Api.getSdkConfigInfo(context);
			Api.startContext(context, config);
		}
	}

	private void stopIfIdle() {
		if (instance != null) {
			isApiServiceStopped = true;
			// Modules survive destruction whenever isIdle reports any active flag.
			if (getInstance().isIdle()) {
				stopAll();
			}
		}

	}

	/**
	 * Each stop has its own try so one failure does not skip the rest. instance is cleared last
	 * because the getInstance calls above need it.
	 * Those calls clear isApiServiceStopped, so it is set again at the end.
	 */
	private void stopAll() {
		try {
			getInstance().getEventTracker().stop();
		} catch (Exception ex) {
		}
		try {
			getInstance().getSensingManager().stop();
		} catch (Exception ex) {
		}
		try {
			getInstance().getActivityTracker().stop();
		} catch (Exception ex) {
		}
		try {
			getInstance().getPushManager().stop();
		} catch (Exception ex) {
		}
		try {
			getInstance().getCountHandler().stop();
		} catch (Exception ex) {
		}
		try {
			getInstance().getRuleEngine().stop();
		} catch (Exception ex) {
		}
		stopSelf();
		instance = null;
		isApiServiceStopped = true;
	}

	public void onDestroy() {
		stopIfIdle();
	}

	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service can only be started.
		return null;
	}

	public void dispatchEvent(String moduleName, String eventName, String eventData) {
		// Routing is by moduleName, ignoring case; unmatched names do nothing, and a null
		// moduleName throws.
		if (moduleName.equalsIgnoreCase("votingmgr_start_voting")) {
			getSensingManager().startVoting(eventData);
		} else if (moduleName.equalsIgnoreCase("votingmgr_already_voted")) {
			getSensingManager().onAlreadyVoted(eventData);

		} else if (moduleName.equalsIgnoreCase("rulemgr_context_change_event")) {
			getRuleEngine().onContextChange(eventData);
		}

	}
}
