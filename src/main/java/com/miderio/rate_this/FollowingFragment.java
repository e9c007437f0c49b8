/*
 * Shows the reviews of things the logged-in user follows in a swipe-to-refresh list, and falls
 * back to a ratings-blitz item list when that result is empty. The views, the list and the adapter
 * sit in static fields that the two static AsyncTask classes and the static update methods share.
 * onActivityCreated and onRefresh each start a FollowingTask, whose onPostExecute either installs
 * a SpotlightReviewAdapter or chains a BlitzTask. The fromRefresh flag tells each task whether to
 * drive the header progress bar or the swipe spinner.
 */
package com.miderio.rate_this;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miderio.rate_this.profile.BlitzRatingAdapter;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FollowingFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

	protected static LinearLayout l;
	/**
	 * Holds the last FollowingTask result; it stays null or empty while the blitz fallback is
	 * shown.
	 */
	private static List<Review> list;
	/**
	 * Set only when FollowingTask loads a non-empty list, so the static update methods need such a
	 * load to have finished first.
	 */
	private static SpotlightReviewAdapter adapter;
	private static LinearLayout pDialog;
	private SharedPreferences itemIdPref;
	private SharedPreferences catNamePref;
	private SharedPreferences itemNamePref;

	private static ListView listView;
	private static SwipeRefreshLayout swipeLayout;

	/**
	 * True while a swipe refresh runs; tasks then skip the progress bar and stop the swipe spinner
	 * instead, and they clear the flag when done.
	 */
	private static boolean fromRefresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view;
		view = inflater.inflate(R.layout.tab_activity, container, false);

		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

		swipeLayout.setOnRefreshListener(this);

		// set pallet colors
		swipeLayout.setColorSchemeResources(R.color.primary);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pDialog = (LinearLayout) getActivity().findViewById(
				R.id.linlaHeaderProgress);

		// Start false so the first load below shows the progress bar.
		fromRefresh = false;

		catNamePref = getActivity().getSharedPreferences("catNamePref", Context.MODE_PRIVATE);
		itemNamePref = getActivity().getSharedPreferences("itemNamePref", Context.MODE_PRIVATE);
		itemIdPref = getActivity().getSharedPreferences("itemIdPref", Context.MODE_PRIVATE);

		// list is empty
		TextView tvEmpty = (TextView) getActivity().findViewById(R.id.tvEmpty);
		tvEmpty.setTypeface(TypeFace.get(getActivity(), "bpreplay"));

		// open the review for the item clicked
		listView = getListView();
		listView.setEmptyView(getActivity().findViewById(android.R.id.empty));
		listView.getEmptyView().setVisibility(View.GONE);
		listView.setDivider(null);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long arg3) {

				// set chat details
				if (list != null && list.size() > 0) { // if not empty
					// Each of the three preference files is cleared, then gets one key holding the
					// tapped review's category, item name or item id as a string, before the
					// review screen opens for that position. While the blitz list is showing, list
					// is the null or empty following result, so the guard above makes taps do
					// nothing.
					SharedPreferences.Editor editor1 = catNamePref.edit();
					editor1.clear();
					editor1.putString("catNamePref", list.get(pos).category);
					editor1.apply();

					SharedPreferences.Editor editor2 = itemNamePref.edit();
					editor2.clear();
					editor2.putString("itemNamePref", list.get(pos).item);
					editor2.apply();

					SharedPreferences.Editor editor3 = itemIdPref.edit();
					editor3.clear();
					editor3.putString("itemIdPref",
							String.valueOf(list.get(pos).item_id));
					editor3.apply();

					((MainFragmentActivity) getActivity()).openRateReview(pos);
				}
			}
		});

		new FollowingTask(getActivity()).execute();

	}

	// replaces the review text at the given position
	public static void updateReview(int position, String completeReview) {
		// position indexes the review adapter, the same pos the click handler passes on; the row
		// is changed in place and then redrawn.
		Review r = adapter.getItem(position);
		r.review = completeReview;
		adapter.notifyDataSetChanged();
	}

	// drops the row of a deleted review
	public static void removeReview(int position) {
		adapter.remove(adapter.getItem(position));
	}

	// updates the comment count at the given position
	public static void updateComments(int position, long chatCount) {
		Review r = adapter.getItem(position);
		r.chatCount = chatCount;
		adapter.notifyDataSetChanged();
	}

	// updates the vote count and vote state at the given position
	public static void updateVoteInAdapter(int position, long voteCount,
			int wasVoted) {
		Review r = adapter.getItem(position);
		r.good = voteCount;
		r.wasVoted = wasVoted;

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// Set before the task starts so its onPreExecute leaves the progress bar hidden while the
		// swipe spinner shows.
		fromRefresh = true;
		new FollowingTask(getActivity()).execute();
	}

	public static class BlitzTask extends AsyncTask<String, String, Void> {
		private final Context mContext;
		private String result;
		private List<Item> itemList;
		private BlitzRatingAdapter blitzAdapter;

		public BlitzTask(Context context) {
			mContext = context;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			// show progress bar unless refreshing
			if (mContext != null && !fromRefresh) {
				pDialog.setVisibility(View.VISIBLE);
			}
		}

		protected Void doInBackground(String... arg0) {
			// fill up parameters for php script
			Map<String, String> map = new HashMap<String, String>();

			// No parameters are sent; the response is parsed into a list of Item off the UI
			// thread.
			result = MyndCast.getData("ratings_blitz.php", map, mContext);

			Gson gson = new Gson();
			Type collectionType = new TypeToken<List<Item>>() {
			}.getType();
			itemList = gson.fromJson(result, collectionType);

			return null;
		}

		protected void onPostExecute(Void result) {

			if (mContext != null) {
				if (!fromRefresh) {
					pDialog.setVisibility(View.GONE);
				} else {
					swipeLayout.setRefreshing(false);
				}

				blitzAdapter = new BlitzRatingAdapter(mContext, itemList);
				listView.setAdapter(blitzAdapter);

			}

			// Cleared even when mContext is null, so the next load starts in non-refresh mode.
			fromRefresh = false;

		}
	}

	public static class FollowingTask extends AsyncTask<String, String, Void> {
		private final Context mContext;
		private String result;
		private long userId;
		private List<Review> loaded;

		public FollowingTask(Context context) {
			mContext = context;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			if (mContext != null && !fromRefresh) {
				pDialog.setVisibility(View.VISIBLE);
			}

			// Read on the UI thread before the request; a logged-out user is sent as user_id "-1".
			if (PrefActivity.getUserLoggedInStatus(mContext)) {
				userId = PrefActivity.getLoggedInUserId(mContext);
			} else {
				userId = -1;
			}
		}

		protected Void doInBackground(String... arg0) {
			// fill up parameters for php script
			Map<String, String> map = new HashMap<String, String>();
			map.put("user_id", String.valueOf(userId));

			result = MyndCast.getData("featured_watching.php", map, mContext);

			Gson gson = new Gson();
			Type collectionType = new TypeToken<List<Review>>() {
			}.getType();
			loaded = gson.fromJson(result, collectionType);

			return null;
		}

		protected void onPostExecute(Void result) {

			if (mContext != null) {
				if (!fromRefresh) {
					pDialog.setVisibility(View.GONE);
				} else {
					swipeLayout.setRefreshing(false);
				}

				list = loaded;
				if (list != null && list.size() != 0) {
					adapter = new SpotlightReviewAdapter(mContext, list, "following");
					listView.setAdapter(adapter);
				} else { // nothing followed, show the ratings blitz instead
					// execute() runs BlitzTask's onPreExecute at once, before fromRefresh is reset
					// below, so during a refresh the fallback load doesn't show the progress bar.
					new BlitzTask(mContext).execute();

				}

			}

			fromRefresh = false;

		}
	}

}
