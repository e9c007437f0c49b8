/*
 * Shows a profile page: a stats header above the list of items the user has added.
 * onActivityCreated picks the user id from the arguments or the logged-in user, adds the header,
 * looks up the header's text views, then starts two background tasks that read the shared userId.
 * StatsSetupTask fills the ratings, reviews and item-count texts from profile_stats.php.
 * MyItemsTask parses profile_user-items.php into Items with Gson and hands them to a new
 * UserItemsAdapter. Each task shows its own progress layout while it runs and hides it when done.
 */
package com.miderio.rate_this.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miderio.rate_this.Item;
import com.miderio.rate_this.MyndCast;
import com.miderio.rate_this.PrefActivity;
import com.miderio.rate_this.R;
import com.miderio.rate_this.TypeFace;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserItemsFragment extends ListFragment {

    /**
     * Header texts that StatsSetupTask fills.
     */
    private TextView tvTalk, tvRatingsCount, tvItemsCount;

    /**
     * Written by MyItemsTask in the background and read in its onPostExecute.
     */
    private List<Item> list;

    /**
     * Set before either task starts, and sent to the server by both.
     */
    private long userId;
    /**
     * Progress layout for the stats header, toggled by StatsSetupTask.
     */
    private LinearLayout pDialogHeader;
    /**
     * Progress layout for the item list, toggled by MyItemsTask.
     */
    private LinearLayout pDialog;
    private ListView listView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.profile_my_items, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pDialog = (LinearLayout) getActivity().findViewById(R.id.linlaHeaderProgress);

        Bundle extras = getArguments();

        // Show the profile passed in the arguments, otherwise the logged-in user's own
        if (extras != null) {
            // Reads the profile id from the argument key "userIdprofile".
            userId = extras.getLong("userIdprofile");
        } else {
            userId = PrefActivity.getLoggedInUserId(getActivity());
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.profile_stats_header, listView, false);

        listView = getListView();
        // Passing false makes the header not selectable, so taps on it are not list clicks.
        listView.addHeaderView(header, null, false);

        listView.setTextFilterEnabled(true);
        listView.setDivider(null);

        pDialogHeader = (LinearLayout) getActivity().findViewById(R.id.linlaHeaderProgressHeader);

        tvTalk = (TextView) getActivity().findViewById(R.id.tvProfileFavTalk);
        tvRatingsCount = (TextView) getActivity().findViewById(R.id.tvRatingsCount);
        tvItemsCount = (TextView) getActivity().findViewById(R.id.tvProfileItemCount);

        TextView TVTitle = (TextView) getActivity().findViewById(R.id.tvMyItemTitle);
        TVTitle.setTypeface(TypeFace.get(getActivity(), "roboto_light"));
        tvTalk.setTypeface(TypeFace.get(getActivity(), "roboto_light"));
        tvRatingsCount.setTypeface(TypeFace.get(getActivity(), "roboto_light"));
        tvItemsCount.setTypeface(TypeFace.get(getActivity(), "roboto_light"));

        // Stats and items load through separate requests, and each task hides only its own
        // progress view.
        new StatsSetupTask().execute();
        new MyItemsTask().execute();

        registerForContextMenu(getListView());

    }

    class MyItemsTask extends AsyncTask<String, String, Void> {

        private String result;

        protected void onPreExecute() {
            pDialog.setVisibility(View.VISIBLE);
        }

        protected Void doInBackground(String... uri) {

            Map<String, String> parameters = new HashMap<>();
            // The user id is sent as a decimal string.
            parameters.put("profile_user_id", String.valueOf(userId));

            result = MyndCast.getData("profile_user-items.php", parameters, getActivity());

            try {

                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic List<Item> type that Gson
                // needs at runtime.
                Type collectionType = new TypeToken<List<Item>>() {
                }.getType();

                // If parsing throws, list stays null. The adapter treats null as an empty list.
                list = gson.fromJson(result, collectionType);
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        protected void onPostExecute(Void v) {
            // The fragment may be detached when the reply arrives; the adapter needs a context, so
            // nothing is set then and the progress view stays.
            if (getActivity() != null) {
                UserItemsAdapter adapter = new UserItemsAdapter(getActivity(), list);
                setListAdapter(adapter);

                pDialog.setVisibility(View.GONE);
            }

        }
    }

    class StatsSetupTask extends AsyncTask<String, String, Void> {

        private String result;

        protected void onPreExecute() {
            pDialogHeader.setVisibility(View.VISIBLE);
        }

        protected Void doInBackground(String... uri) {

            Map<String, String> parameters = new HashMap<>();
            parameters.put("profile_user_id", String.valueOf(userId));

            // Keeps the raw reply for parsing on the UI thread in onPostExecute.
            result = MyndCast.getData("profile_stats.php", parameters, getActivity());

            return null;
        }

        protected void onPostExecute(Void v) {
            try {

                // All five keys are required. Bad JSON or any missing key throws, is caught, and
                // leaves the texts as the layout defines them.
                final JSONObject jsonData = new JSONObject(result);

                String favCategory = jsonData.getString("rate");
                String favTalk = jsonData.getString("talk");
                String countItems = jsonData.getString("countItems");
                String totalRating = jsonData.getString("countRatings");
                String totalReview = jsonData.getString("countReviews");

                // Counts are compared as strings: "0" or "1" omits the number, while "12" gives
                // "12 ratings.  Prefers rating X."
                if (totalRating.equals("1") || totalRating.equals("0")) {
                    tvRatingsCount.setText("Prefers rating " + favCategory + ".");
                } else {
                    tvRatingsCount.setText(totalRating + " ratings.  Prefers rating " + favCategory + ".");
                }
                if (totalReview.equals("1") || totalReview.equals("0")) {
                    tvTalk.setText("Prefers discussing " + favTalk + ".");
                } else {
                    tvTalk.setText(totalReview + " reviews.  Prefers discussing " + favTalk + ".");
                }

                // Only "1" is singular, so "0" reads "Has added 0 items."
                if (countItems.equals("1")) {
                    tvItemsCount.setText("Has added " + countItems + " item.");
                } else {
                    tvItemsCount.setText("Has added " + countItems + " items.");
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            // Hides the header's progress view even after a parse failure, but only while the
            // fragment is still attached.
            if (getActivity() != null) {
                pDialogHeader.setVisibility(View.GONE);
            }
        }
    }
}
