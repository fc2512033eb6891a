/*
 * Stores per-activity tip flags and an intro flag in a private SharedPreferences file. Both flags
 * read as true until they are set. Every accessor stores the SharedPreferences it gets into a
 * static field, so from the second call on, the Context argument is no longer used.
 */
package tv.soldevik.solo.managers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

	public static String PREFERENCES_NAME = "com.boost.solo.PREFERENCES";

	private static SharedPreferences preferences;

	private static SharedPreferences getPreferences(Context context) {
		if (preferences != null) {
			return preferences;
		}

		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void setShowTips(Context context, String activityName,
			boolean showTips) {

		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// The activity name is appended directly to the key prefix. For example, "Main" gives key
		// KEY_SHOW_TIPSMain, so each activity keeps its own flag.
		editor.putBoolean("KEY_SHOW_TIPS" + activityName, showTips);
		editor.apply();
	}

	public static boolean getShowTips(Context context, String activityName) {
		preferences = getPreferences(context);
		return preferences.getBoolean("KEY_SHOW_TIPS" + activityName, true);
	}

	public static void setShowIntro(Context context, boolean showIntro) {
		preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("KEY_SHOW_INTRO", showIntro);
		editor.apply();
	}

	public static boolean getShowIntro(Context context) {
		preferences = getPreferences(context);
		return preferences.getBoolean("KEY_SHOW_INTRO", true);
	}

}
