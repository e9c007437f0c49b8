package com.miderio.rate_this;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the device for push messages once and tells the server its registration id, which
 * is kept in the "GCM" preferences until it is cleared at log out.
 */
public class GCM {

    private static final String TAG = "GCM";
    private static final String PREFS_NAME = "GCM";
    private static final String PROPERTY_REG_ID = "registration_id";
    // the id of the app's push sender
    private static final String SENDER_ID = "rate_this";

    private final Context mContext;

    public GCM(Context context) {
        mContext = context.getApplicationContext();
        if (getRegistrationId(mContext).equals("")) {
            new RegisterTask().execute();
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getRegistrationId(Context context) {
        return getPrefs(context).getString(PROPERTY_REG_ID, "");
    }

    public void clearRegistrationId(Context context) {
        getPrefs(context).edit().remove(PROPERTY_REG_ID).apply();
    }

    /**
     * Asks the server to stop pushing to this device for userId. The id is read now, as the
     * caller clears it right after.
     */
    public void unRegister(long userId) {
        final Map<String, String> map = new HashMap<>();
        map.put("unregister", "true");
        map.put("regId", getRegistrationId(mContext));
        map.put("user_id", String.valueOf(userId));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MyndCast.getData("gcm_register.php", map, mContext);
                return null;
            }
        }.execute();
    }

    private class RegisterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                String regId = GoogleCloudMessaging.getInstance(mContext).register(SENDER_ID);
                getPrefs(mContext).edit().putString(PROPERTY_REG_ID, regId).apply();

                Map<String, String> map = new HashMap<>();
                map.put("regId", regId);
                MyndCast.getData("gcm_register.php", map, mContext);
            } catch (Exception e) {
                Log.e(TAG, "register failed", e);
            }
            return null;
        }
    }
}
