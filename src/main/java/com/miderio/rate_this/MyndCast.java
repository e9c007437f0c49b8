/*
 * Holds process-wide static state and the app's network helpers. The static fields (event list,
 * list-position flags, notify flag, login preferences) are shared by every screen, and logInState
 * stays null until onCreate has run. getData sends a form-encoded POST to a script under
 * SERVER_PREFIX, adding the logged-in user id and app and device details to the caller's
 * parameters, and returns the reply body as a string. getJSONMessage reads a reply of the form
 * {success, message}, shows the message as a toast and returns the success flag.
 */
package com.miderio.rate_this;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyndCast extends Application {

    //BASE URL
    public static final String SERVER_PREFIX = "https://www.ratings.example/includes_rate/app_scripts/";
    public static final String PROFILE_PIC_URL = "http://www.ratings.example/includes_rate/profile_pics/";
    private static final String TAG = "MyndCast.java";
    /**
     * Shared event list; NotificationDeleteReceiver swaps in a new empty list when its broadcast
     * arrives.
     */
    public static ArrayList<String> events = new ArrayList<>();
    /**
     * Only itemSort gets -1 here; itemRowPosition starts at 0, the int default.
     */
    public static int itemRowPosition, itemSort = -1;
    public static boolean itemRowPositionSet = false, profileItemRowPositionSet = false, notify = true;
    public static final String ROBOTO_LIGHT = "roboto_light";
    public static final String ROBOTO_LIGHT_ITALIC = "roboto_light_italic";
    public static final String ROBOTO_REGULAR = "roboto_regular";
    public static final String BPREPLAY = "bpreplay";
    public static final String BEBAS_NEUE = "bebas_neue-webfont";
    public static final String ROBOTO_THIN = "roboto_thin";
    public static final int LEVEL_UP = 75;

    /**
     * Null until onCreate below has run; it then refers to the private "LoginState" preferences
     * file.
     */
    public static SharedPreferences logInState;

    /**
     * Both setters change only the in-memory flag and return its new value; nothing is written to
     * preferences.
     */
    public static boolean setNotifyOn() {
        notify = true;
        return notify;
    }

    public static boolean setNotifyOff() {
        notify = false;
        return notify;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        itemSort = -1;

        String PREFS_NAME = "LoginState";
        logInState = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With readAgain false, the defaults from R.xml.preferences are written only once, so
        // values the user changes later are kept.
        PreferenceManager.setDefaultValues(MyndCast.this, R.xml.preferences, false);
        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notify", true);
    }

    public static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network the lookup yields null, which counts as offline.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Returns null when a context is given and the device is offline, and an empty string when the
     * context is null or the request throws. Otherwise it returns the reply lines joined without
     * line breaks.
     */
    public static String getData(String filename, Map<String, String> params,
                                 Context mContext) {
        URL url;
        HttpURLConnection conn;
        String result = "";

        if (mContext != null && !isNetworkAvailable(mContext)) {
            result = null;
        } else {

            String charset = "UTF-8";
            String param = "";

            // A stored id above 0 means a user is logged in, so it is sent; id 0, meaning nothing
            // is stored, sends no user_id.
            if (mContext != null &&
                    PrefActivity.getLoggedInUserId(mContext) > 0) {
                param += "&user_id=" + PrefActivity.getLoggedInUserId(mContext);
            } else if (mContext == null) {
                Log.d(TAG, "Context is null");
                return "";
            }

            PackageInfo pInfo = null;
            String version = "", osVersion = "", device = "";
            int verCode = -1;
            // If the package lookup fails, version, osVersion and device stay empty and verCode
            // stays -1, and the request is still sent.
            try {
                pInfo = mContext.getPackageManager().getPackageInfo( mContext.getPackageName(), 0);
                version = pInfo.versionName;
                verCode = pInfo.versionCode;
                osVersion = Build.VERSION.RELEASE + " (" +
                        Build.VERSION.SDK_INT + ")";
                device = Build.DEVICE + " (" + Build.MODEL + ")";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The body starts with "&"; for user 7 it begins
            // "&user_id=7&version=...&versionCode=...&device=...&osVersion=..." before the
            // caller's params.
            param += "&version=" + version;
            param += "&versionCode=" + verCode;
            param += "&device=" + device;
            param += "&osVersion=" + osVersion;

            // Only the keys are logged, the values may hold passwords
            Log.d(TAG, "getData(): " + params.keySet().toString());

            Iterator it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                try {
                    // Only the values are URL-encoded: an entry {"name": "a b"} appends
                    // "&name=a+b".
                    param += "&" + pair.getKey() + "=" + URLEncoder.encode(pair.getValue().toString(), charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Removing each entry empties the caller's map, so the same map cannot be reused
                // for a second call.
                it.remove();
            }

            try {
                url = new URL(SERVER_PREFIX + filename);
                conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);

                conn.setRequestMethod("POST");

                conn.setDoOutput(true);
                conn.setRequestProperty("Content-length", "0");
                // Fixed-length streaming needs the exact byte count of the body, which is taken
                // here from param's bytes.
                conn.setFixedLengthStreamingMode(param.getBytes().length);

                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(param);
                out.close();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String inputLine;
                // readLine drops line terminators, so a multi-line reply comes back as one joined
                // line.
                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine);
                }
                in.close();

                result = sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(TAG, "getData(): RESULT: "+result);

        }
        return result;
    }

    /**
     * Returns false without parsing when offline (after a toast) or when the response is empty. It
     * also returns false when the reply has no success key or is not valid JSON. mContext and
     * response must be non-null, because the network check calls into mContext and length() is
     * read from response.
     */
    public static boolean getJSONMessage(String response, Context mContext) {
        Log.d(TAG, "getJSONMessage" + response);
        boolean success = true;
        if (!isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, "No network detected!  Try again later.",
                    Toast.LENGTH_SHORT).show();
            success = false;
        } else {
            if (response.length() == 0) {
                Log.i(TAG, "No JSON Response found.");
                success = false;
            } else {
                JSONObject jsonData;

                try {
                    jsonData = new JSONObject(response);
                    if (jsonData.has("success")) {
                        success = jsonData.getBoolean("success");
                        // A message is shown only when it is present and non-empty, whatever the
                        // success value is.
                        if (jsonData.has("message")) {
                            String message = jsonData.getString("message");
                            if (mContext != null && message.length() > 0) {
                                Toast.makeText(mContext, message,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        if (mContext != null) {
                            Toast.makeText(mContext, "No valid response from the " +
                                    "server :(", Toast.LENGTH_SHORT).show();
                        }
                        success = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }
        return success;
    }
}
