/*
 * Keeps app configuration in a private SharedPreferences file: endpoint URLs, a block switch, a
 * video-disable switch with its message, and startup and upgrade flags with their messages. Each
 * getter reads one key with a built-in default and logs the value at debug level. Each setter
 * logs, writes one key and commits with apply(). The SharedPreferences is looked up on the first
 * call and cached in a static field, so later calls ignore their Context. Nothing here fetches
 * configuration; values only change through the setters.
 */
package tv.soldevik.solo.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import tv.soldevik.solo.utils.Utils;

/**
 * Remote Configuration manager. Stores all settings and configuration with which users load
 * remote app config file
 * */
public class RemoteConfigManager {

	/**
	 * The file name is the same as PreferenceManager's, so both classes read and write one store.
	 * A key added here must not collide with the keys used there.
	 */
	public static String PREFERENCES_NAME = "com.boost.solo.PREFERENCES";

	private static SharedPreferences preferences;

	/**
	 * Only reads the cache. Every caller assigns the result back to preferences, and that
	 * assignment is what fills the cache after the first call.
	 */
	private static SharedPreferences getPreferences(Context context) {
		if (preferences != null) {
			return preferences;
		}

		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	
	/** Gets backend URL to get update of app config file*/
	public static String getRemoteConfigUrl(Context context) {
		preferences = getPreferences(context);
		// The stored value is only a base. The app version from Utils.getAppVersion and
		// "/app_config.json" are appended with no separator before the version, so the base must
		// end in "/". For a base ending in "/" and version string V, the result is base + V +
		// "/app_config.json".
		String remoteUrl = preferences.getString("KEY_REMOTE_CONFIG_URL", "http://config.vendor.example/android/") + Utils.getAppVersion(context) + "/app_config.json";
		
		Log.d("RemoteConfigManager", "getRemoteConfigURL: " + remoteUrl);
		return remoteUrl;
	}

	/** Sets the base of the app config URL; the app version and "/app_config.json" follow it */
	public static void setRemoteConfigUrl(Context context, String remoteConfigURL) {
		Log.d("RemoteConfigManager", "setRemoteConfigUrl: " + remoteConfigURL);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// A null URL removes the key, because SharedPreferences treats a null string as a removal,
		// and getRemoteConfigUrl then goes back to its default base. A value without a trailing
		// "/" runs the version into its last path segment.
		editor.putString("KEY_REMOTE_CONFIG_URL", remoteConfigURL);
		// apply() updates the in-memory values at once and writes to disk asynchronously. A getter
		// called right after this one sees the new value even before it is persisted.
		editor.apply();
	}

	/** Gets backend URL for video uploads */
	public static String getUploadUrl(Context context) {
		preferences = getPreferences(context);
		
		// Returned as stored, with no version or suffix appended, unlike getRemoteConfigUrl.
		String uploadUrl = preferences.getString("KEY_UPLOAD_URL", "http://media.vendor.example:8080/svs/0.0.1/video_upload/");
		Log.d("RemoteConfigManager", "getUploadURL: " + uploadUrl);
		return uploadUrl;
	}
	
	public static void setUploadUrl(Context context, String uploadURL) {
		Log.d("RemoteConfigManager", "setVideoUploadURL: " + uploadURL);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Storing null removes the key, so getUploadUrl falls back to its built-in default.
		editor.putString("KEY_UPLOAD_URL", uploadURL);

		editor.apply();
	}
	
	public static String getDownloadUrl(Context context) {
		preferences = getPreferences(context);
		 // Read and logged the same way as the upload URL, under its own key and default; nothing
		 // is appended.
		 String downloadUrl = preferences.getString("KEY_DOWNLOAD_URL", "http://media.vendor.example:8080/svs/0.0.1/segmentation/");
		 Log.d("RemoteConfigManager", "getVideoDownloadURL: " + downloadUrl);
		 return downloadUrl;
	}

	/** Set download URL for app*/
	public static void setDownloadUrl(Context context, String downloadURL) {
		Log.d("RemoteConfigManager", "setVideoDownloadURL: " + downloadURL);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("KEY_DOWNLOAD_URL", downloadURL);
		editor.apply();
	}

	/** Gets info if to block app */
	public static boolean isBlockApp(Context context) {
		preferences = getPreferences(context);
		// Defaults to false, so a device that has never stored a config is not blocked.
		return preferences.getBoolean("KEY_BLOCK_APP", false);
	}

	/** Sets is app blocked */
	public static void setBlockApp(Context context,	boolean blockApp) {
		Log.d("RemoteConfigManager", "setConfigBlockApp: " + blockApp);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("KEY_BLOCK_APP", blockApp);
		editor.apply();
	}

	/** Gets if to show startup message */
	public static boolean isShowStartupMessage(Context context) {
		preferences = getPreferences(context);
		// Defaults to false. The message text is a separate key read by getStartupMessage, so the
		// flag and the text are set independently.
		return preferences.getBoolean("KEY_SHOW_STARTUP_MESSAGE", false);
	}

	/** Sets if to show startup message */
	public static void setShowStartupMessage(Context context, boolean showStartUPMessage) {
		Log.d("RemoteConfigManager", "setConfigShowStartupMessage: " + showStartUPMessage);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("KEY_SHOW_STARTUP_MESSAGE", showStartUPMessage);
		editor.apply();
	}
	
	/** Gets startup message to display */
	public static String getStartupMessage(Context context) {
		preferences = getPreferences(context);
		String defWarningMessage = "";
		// Read without regard to isShowStartupMessage, so a stored message is returned even while
		// that flag is false.
		String startUpMessage = preferences.getString("KEY_STARTUP_MESSAGE", defWarningMessage);
		Log.d("RemoteConfigManager", "getStartUpMessage: " + startUpMessage);
		return startUpMessage;
	}

	/** Sets message for app that user can see upon start*/
	public static void setStartupMessage(Context context, String startUPMessage) {
		Log.d("RemoteConfigManager", "setStartUpMessage: " + startUPMessage);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("KEY_STARTUP_MESSAGE", startUPMessage);

		editor.apply();
	}

	/** Gets feedback url to send feedback from user */
	public static String getFeedbackUrl(Context context) {
		preferences = getPreferences(context);
		// Fallback used until setFeedbackUrl stores a value; passing null to that setter restores
		// it.
		String defFeedbackURL = "http://vendor.example/app/feedback/";
		String feedbackURL = preferences.getString("KEY_FEEDBACK_URL", defFeedbackURL);
		Log.d("RemoteConfigManager", "getFeedBackUrl: " + feedbackURL);
		return feedbackURL;
	}

	/** Sets url to send feedback */
	public static void setFeedbackUrl(Context context, String feedbackURL) {
		Log.d("RemoteConfigManager", "setFeedbackUrl: " + feedbackURL);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("KEY_FEEDBACK_URL", feedbackURL);
		editor.apply();
	}

	/** Gets if to disable video recording functionality */
	public static boolean isDisableVideo(Context context) {
		preferences = getPreferences(context);
		// Defaults to false, so recording stays enabled when nothing is stored. The text for the
		// disabled case comes from getDisableVideoMessage.
		return preferences.getBoolean("KEY_DISABLE_VIDEO", false);
	}

	/** Sets state to disable video recording functionality */
	public static void setDisableVideo(Context context, boolean disableVideo) {
		Log.d("RemoteConfigManager", "setDisableVideo: " + disableVideo);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("KEY_DISABLE_VIDEO", disableVideo);
		editor.apply();
	}
	
	public static String getDisableVideoMessage(Context context) {
		preferences = getPreferences(context);
		// Fallback text returned until setDisableVideoMessage stores one.
		String defMessage = "Sorry, we are under extreme load, video is disabled";
		String videoDisabledMessage = preferences.getString("KEY_DISABLE_VIDEO_MESSAGE", defMessage);
		Log.d("RemoteConfigManager", "getDisableVideoMessage: " + videoDisabledMessage);
		return videoDisabledMessage;
	}

	/** Sets message to be dispayed to user when video is disabled*/
	public static void setDisableVideoMessage(Context context, String disableVideoMessage) {
		Log.d("RemoteConfigManager", "setDisableVideoMessage: " + disableVideoMessage);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("KEY_DISABLE_VIDEO_MESSAGE", disableVideoMessage);
		editor.apply();
	}

	/** Gets information to display upgrade message */
	public static boolean isShowUpgradeMessage(Context context) {
		preferences = getPreferences(context);
		// Defaults to false. It is paired with getUpgradeMessage the same way the startup flag is
		// paired with its message, and the two keys are independent.
		return preferences.getBoolean("KEY_SHOW_UPGRADE_MESSAGE", false);
	}

	/** Sets information to display upgrade message */
	public static void setShowUpgradeMessage(Context context, boolean showUpgradeMessage) {
		Log.d("RemoteConfigManager", "setConfigShowUpgradeMessage: " + showUpgradeMessage);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("KEY_SHOW_UPGRADE_MESSAGE", showUpgradeMessage);
		editor.apply();
	}
	
	
	/** Gets message for upgrade */
	public static String getUpgradeMessage(Context context) {
		preferences = getPreferences(context);
		String defUpgradeMessage = "";
		String upgradeMessage = preferences.getString("KEY_UPGRADE_MESSAGE", defUpgradeMessage);
		Log.d("RemoteConfigManager", "UpgradeMessage: " + upgradeMessage);
		return upgradeMessage;
	}

	/** Sets message for upgrade app */
	public static void setUpgradeMessage(Context context, String upgradeMessage) {
		Log.d("RemoteConfigManager", "setUpgradeMessage: " + upgradeMessage);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("KEY_UPGRADE_MESSAGE", upgradeMessage);
		editor.apply();
	}

	/** Sets app report url */
	public static void setAppReportUrl(Context context, String appReportURL) {
		Log.d("RemoteConfigManager", "setAppReportUrl: " + appReportURL);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Written under its own key in the shared file, like the other setters, after logging the
		// value.
		editor.putString("KEY_APP_REPORT_URL", appReportURL);
		editor.apply();
	}

	
	/** Gets terms and conditions url */
	public static String getTermsUrl(Context context) {
		preferences = getPreferences(context);
		// Fallback used until setTermsUrl stores a value; passing null to that setter restores it.
		String defTermsUrl = "http://vendor.example/tos/";
		String termsUrl = preferences.getString("KEY_TERMS_URL", defTermsUrl);
		Log.d("RemoteConfigManager", "getTermsUrl: " + termsUrl);
		return termsUrl;
	}

	/** Sets terms and conditions url */
	public static void setTermsUrl(Context context, String termsURL) {
		Log.d("RemoteConfigManager", "setTermsUrl: " + termsURL);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("KEY_TERMS_URL", termsURL);
		editor.apply();
	}

	/** Gets privacy url */
	public static String getPrivacyUrl(Context context) {
		preferences = getPreferences(context);
		// Fallback used until setPrivacyUrl stores a value; passing null to that setter restores
		// it.
		String defPrivacyUrl = "http://vendor.example/privacy/";
		String privacyUrl = preferences.getString("KEY_PRIVACY_URL", defPrivacyUrl);
		Log.d("RemoteConfigManager", "getPrivacyUrl: " + privacyUrl);
		return privacyUrl;
	}

	/** Sets privacy url */
	public static void setPrivacyUrl(Context context, String privacyURL) {
		Log.d("RemoteConfigManager", "setPrivacyUrl: " + privacyURL);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("KEY_PRIVACY_URL", privacyURL);
		editor.apply();
	}

	/** Gets about url */
	public static String getAboutUrl(Context context) {
		preferences = getPreferences(context);
		// The default refers to an HTML file packaged in the app's assets, not to a server
		// address. It is returned until something writes KEY_ABOUT_URL into the shared file.
		String defAboutURL = "file:///android_asset/aboutus.html";
		String aboutURL = preferences.getString("KEY_ABOUT_URL", defAboutURL);
		Log.d("RemoteConfigManager", "getAboutURL: " + aboutURL);
		return aboutURL;
	}

	/** Gets the base URL of downloadable backgrounds (photo/ and video/ below it) */
	public static String getBackgroundsUrl(Context context) {
		preferences = getPreferences(context);
		String defBackgroundsUrl = "http://media.vendor.example:8080/backgrounds/";
		// Returned as stored, without any appended path, like getUploadUrl.
		String backgroundsUrl = preferences.getString("KEY_BACKGROUNDS_URL", defBackgroundsUrl);
		Log.d("RemoteConfigManager", "getBackgroundsUrl: " + backgroundsUrl);
		return backgroundsUrl;
	}

	/** Sets the base URL of downloadable backgrounds */
	public static void setBackgroundsUrl(Context context, String backgroundsURL) {
		Log.d("RemoteConfigManager", "setBackgroundsUrl: " + backgroundsURL);
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("KEY_BACKGROUNDS_URL", backgroundsURL);
		editor.apply();
	}

}
