/*
 * Static helpers that read and write the logged-in user's name, id, login status, score and rank
 * in the app's default SharedPreferences. Each setter uses apply(), which updates the in-memory
 * values at once and writes to disk in the background, so a getter called right after a setter
 * sees the new value. MyndCast.getData reads the stored id to decide whether to send user_id.
 */
package com.miderio.rate_this;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefActivity {

    static final String PREF_LOGGEDIN_USER_USERNAME = "logged_in_username";
    static final String PREF_LOGGEDIN_USER_USERID = "logged_in_id";
    static final String PREF_USER_LOGGEDIN_STATUS = "logged_in_status";
    /**
     * This is the preference key the score is stored under, not a default score.
     */
    static final String PREF_USER_SCORE = "0";
    static final String PREF_USER_RANK = "RANK";

    public static SharedPreferences getSharedPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void setLoggedInUserName(Context ctx, String userName) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_LOGGEDIN_USER_USERNAME, userName);
        editor.apply();
    }

    public static String getLoggedInUserName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_LOGGEDIN_USER_USERNAME, "");
    }

    public static void setLoggedInUserScore(Context ctx, int userScore) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putInt(PREF_USER_SCORE, userScore);
        editor.apply();
    }

    public static int getLoggedInUserScore(Context ctx) {
        return getSharedPreferences(ctx).getInt(PREF_USER_SCORE, 0);
    }

    public static void setLoggedInUserRank(Context ctx, String userRank) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_USER_RANK, userRank);
        editor.apply();
    }

    /**
     * The id is stored as a string, and getLoggedInUserId parses it back.
     */
    public static void setLoggedInUserId(Context ctx, long userId) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_LOGGEDIN_USER_USERID, String.valueOf(userId));
        editor.apply();
    }

    /**
     * A missing or empty entry returns 0, which getData treats as not logged in; a stored "42"
     * returns 42.
     */
    public static long getLoggedInUserId(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_LOGGEDIN_USER_USERID, "").equals("") ?
                0 : Long.parseLong(getSharedPreferences(ctx).getString(PREF_LOGGEDIN_USER_USERID, ""));
    }

    public static void setUserLoggedInStatus(Context ctx, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_USER_LOGGEDIN_STATUS, status);
        editor.apply();
    }

    public static boolean getUserLoggedInStatus(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(PREF_USER_LOGGEDIN_STATUS, false);
    }

    /**
     * clear() on the same editor removes every key in the default preferences file, including app
     * settings, not only the five login keys.
     */
    public static void clearLoggedInUserName(Context ctx) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.remove(PREF_LOGGEDIN_USER_USERNAME);
        editor.remove(PREF_LOGGEDIN_USER_USERID);
        editor.remove(PREF_USER_LOGGEDIN_STATUS);
        editor.remove(PREF_USER_SCORE);
        editor.remove(PREF_USER_RANK);
        editor.clear();
        editor.apply();
    }

}
