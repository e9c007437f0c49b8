/*
 * Fetches the user's score and rank from profile_stats.php off the main thread, saves them through
 * PrefActivity and then refreshes the profile widget on the main thread.
 */
package com.miderio.rate_this;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class ProfileWidgetSetupTask extends AsyncTask<String, String, Void> {
    private final Context mContext;
    private String result;

    public ProfileWidgetSetupTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... strings) {
        Map<String, String> map = new HashMap<>();

        // The map is empty, so only getData's own fields, such as user_id, are sent.
        result = MyndCast.getData("profile_stats.php", map, mContext);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(result);

            int userScore = jsonData.getInt("score");
            String userRank = jsonData.getString("rank");
            PrefActivity.setLoggedInUserScore(mContext, userScore);
            PrefActivity.setLoggedInUserRank(mContext, userRank);
            MainFragmentActivity.updatedProfileWidget(mContext, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
