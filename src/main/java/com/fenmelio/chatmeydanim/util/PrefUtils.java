/*
 * Keeps the login state, user identity and balance, push registration status, app version,
 * selected language, a GUID and an unsent interaction id in the default SharedPreferences of the
 * given Context. Each value has a setter that writes one key and commits at once, and a getter
 * that reads the same key with a fixed fallback when nothing is stored. The methods keep no
 * in-memory state and meet only through the key constants at the end of the class, so a getter
 * sees what its setter last committed.
 */
package com.fenmelio.chatmeydanim.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils
{
	/**
	 *  Save and get unsent interaction activity.
	 */
	public static void setUnsentInteractionActivity(Context context, String interactionId)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes before returning, so a getter called right after sees the new id;
		// passing null removes the key, and the getter then returns null again.
		sp.edit().putString(UNSENT_INTERACTION_ACTIVITY, interactionId).commit();
	}

	public static String getUnsentInteractionActivity(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// null means no unsent interaction id is stored, either never set or cleared.
		return sp.getString(UNSENT_INTERACTION_ACTIVITY, null);
	}
	/**
	 *  Mark push registiration id sent boolean value.
	 */
	public static void markAsPushRegIdSent(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Sets the same flag that markAsPushRegIdUnSent clears; the last call wins.
		sp.edit().putBoolean(IS_PUSH_TOKEN_SENT, true).commit();
	}

	public static void markAsPushRegIdUnSent(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(IS_PUSH_TOKEN_SENT, false).commit();
	}

	public static boolean isPushRegIdSent(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads false when neither mark method has ever run, so a fresh install counts as not
		// sent.
		return sp.getBoolean(IS_PUSH_TOKEN_SENT, false);
	}
	/**
	 *  Save and get application version.
	 */
	public static void setAppVersion(Context context, int appVersion)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt(APP_VERSION, appVersion).commit();
	}

	public static int getAppVersion(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Integer.MIN_VALUE comes back when no version was ever stored, which lets a first run be
		// told apart from any stored version.
		return sp.getInt(APP_VERSION, Integer.MIN_VALUE);
	}
	/**
	 *  Save and get push registiration id with simple get and set methods.
	 */
	public static void setPushRegistirationId(Context context, String registirationId)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(PUSH_REGISTIRATION_ID, registirationId).commit();
	}

	public static String getPushRegistirationId(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Unlike the other string getters this falls back to an empty string, not null, so a
		// missing id shows up as isEmpty().
		return sp.getString(PUSH_REGISTIRATION_ID, "");
	}
	/**
	 *  Mark if user logged in use this methods
	 */
	public static void markAsLogin(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(IS_LOGIN, true).commit();
	}

	public static void markAsLogout(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Only clears the login flag; user name, id, external id, password and balance stay stored
		// until their setters overwrite them.
		sp.edit().putBoolean(IS_LOGIN, false).commit();
	}

	public static boolean isLogin(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(IS_LOGIN, false);
	}

	/**
	 *  Save and get CM user name with simple get and set methods.
	 */
	public static void setUserName(Context context, String userName)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(USER_NAME, userName).commit();
	}

	public static String getUserName(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// null until setUserName has run.
		return sp.getString(USER_NAME, null);
	}

	/**
	 *  Save and get CM user id with simple get and set methods.
	 */
	public static void setCmUserId(Context context, long cmUserId)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putLong(CM_USER_ID, cmUserId).commit();
	}

	public static long getCmUserId(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// 0 is returned when no user id was stored.
		return sp.getLong(CM_USER_ID, 0);
	}

	/**
	 *  Save and get CM user external id with simple get and set methods.
	 */
	public static void setCmUserExternalId(Context context, String cmUserExternalId)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(CM_USER_EXTERNAL_ID, cmUserExternalId).commit();
	}

	public static String getCmUserExternalId(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(CM_USER_EXTERNAL_ID, null);
	}

	/**
	 *  Save and get CM user password with simple get and set methods.
	 */
	public static void setUserPassword(Context context, String userPassword)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(USER_PASSWORD, userPassword).commit();
	}

	public static String getUserPassword(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(USER_PASSWORD, null);
	}

	/**
	 * Save and get selected language in app,
	 * falling back to the given default language.
	*/
	public static void setSelectedLanguage(Context context, String language)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(SELECTED_LANGUAGE, language).commit();
	}

	public static String getSelectedLanguage(Context context, String defaultLanguage)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The fallback is the caller's defaultLanguage and is not written back; with nothing
		// stored, getSelectedLanguage(context, "en") returns "en" on every call until
		// setSelectedLanguage runs.
		return sp.getString(SELECTED_LANGUAGE, defaultLanguage);
	}

	/**
	 *  Save and get CM user balance with simple get and set methods.
	 */
	public static void setUserBalance(Context context, int userBalance)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putInt(USER_BALANCE, userBalance).commit();
	}

	public static int getUserBalance(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// 0 when no balance was stored, the same as a stored zero balance.
		return sp.getInt(USER_BALANCE, 0);
	}

	/**
	 *  Get guid
	 */
	public static String getGuid(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// null until setGuid stores one; nothing in this class creates a GUID.
		return sp.getString(GUID, null);
	}

	/**
	 *  SaveGUID
	 */
	public static void setGuid(Context context, String guid)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(GUID, guid).commit();
	}

	/**
	 * Key names in the shared default preferences file; changing a value orphans data saved under
	 * the old key, and two constants with the same value would overwrite each other's data.
	 */
	private static final String GUID = "pref_guid";
	private static final String SELECTED_LANGUAGE = "pref_selected_languge";
	private static final String IS_LOGIN = "is_login";
	private static final String APP_VERSION = "app_version";
	private static final String PUSH_REGISTIRATION_ID = "registiration_id";
	private static final String IS_PUSH_TOKEN_SENT = "is_push_token_sent";
	private static final String UNSENT_INTERACTION_ACTIVITY = "unsent_interaction_activity";
	private static final String USER_NAME = "user_name";
	private static final String CM_USER_ID = "cm_user_id";
	private static final String CM_USER_EXTERNAL_ID = "cm_user_external_id";
	private static final String USER_PASSWORD = "user_password";
	private static final String USER_BALANCE = "user_balance";

}
