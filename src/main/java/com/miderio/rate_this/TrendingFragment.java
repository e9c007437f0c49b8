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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the trending reviews. The list reloads on swipe-to-refresh, and tapping a row stores the
 * item for the rate screen.
 */
public class TrendingFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * These are static so the static update methods can reach them without an instance. Every
	 * instance shares them, and each finished load replaces both.
	 */
	private static List<Review> list;
	private static SpotlightReviewAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
	private LinearLayout pDialog;
	private SharedPreferences itemNamePref, itemIdPref;
	/**
	 * Chooses which progress indicator a task shows and clears. onRefresh sets it, and each
	 * finished task resets it.
	 */
	private boolean fromRefresh = false;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.tab_trending, container, false);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.primary);
        return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pDialog = (LinearLayout) getActivity().findViewById(
				R.id.linlaHeaderProgress2);

		itemNamePref = getActivity().getSharedPreferences(
				"itemNamePref", Context.MODE_PRIVATE);
		itemIdPref = getActivity().getSharedPreferences(
				"itemIdPref", Context.MODE_PRIVATE);

		ListView listView = getListView();
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				// When the last load returned an empty list, a click does nothing.
				if (list.size() > 0) {

					SharedPreferences.Editor editor1 = itemNamePref.edit();
					// Clearing first leaves each preference file holding only the key for the item
					// just tapped.
					editor1.clear();
					editor1.putString("itemNamePref", list.get(pos).item);
					editor1.apply();
					SharedPreferences.Editor editor2 = itemIdPref
							.edit();
					editor2.clear();
					editor2.putString("itemIdPref",
							String.valueOf(adapter.getItemId(pos)));
					editor2.apply();

					((MainFragmentActivity) getActivity()).openRateReview(0);

				}

			}
		});

        new TrendingTask().execute();

	}

    /**
     * Called when the user swipes from top to bottom
     */
    @Override
    public void onRefresh() {
        fromRefresh = true;
        new TrendingTask().execute();
    }

    /**
     * Retrieves the trending items AsyncTask for TrendingFragment Tab
     */
	private class TrendingTask extends AsyncTask<String, String, Void> {

		private String result = "";
		private List<Review> loaded;

		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
                if (!fromRefresh) {
                    pDialog.setVisibility(View.VISIBLE);
                }
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			Map<String, String> map = new HashMap<>();
			result = MyndCast
					.getData("featured_trending_only.php", map, getActivity());

			Gson gson = new Gson();
			Type collectionType = new TypeToken<List<Review>>() {
			}.getType();
			// Parsed on the background thread; onPostExecute replaces the shared list with it when
			// it builds the new adapter.
			loaded = gson.fromJson(result, collectionType);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			if (getActivity() != null) {
				if (!fromRefresh) {
                    pDialog.setVisibility(View.GONE);
                } else {
                    swipeLayout.setRefreshing(false);
                }

				list = loaded;
				adapter = new SpotlightReviewAdapter(getActivity(), list,
						"trending");
				setListAdapter(adapter);
			}
            // This is reset even when the fragment is detached, so the next non-refresh load shows
            // the full progress view again.
            fromRefresh = false;
		}

	}

	/**Updates the reivew text of adapter item with position "position" with "review"
	 *
	 * @param position - position in the adapter
	 * @param review - new review text
	 */
	public static void updateReview(int position, String review) {
		// position must be a valid adapter index. The Review is edited in place and the list
		// redrawn.
		Review r = adapter.getItem(position);
		r.review = review;
		adapter.notifyDataSetChanged();
	}

	// drops the row of a deleted review
	public static void removeReview(int position) {
		adapter.remove(adapter.getItem(position));
	}

	/**Updates the number of comments of the adapter item with position "position"
	 *
	 * @param position - position in the adapter
	 * @param chatCount - new chat (comment) count
	 */
	public static void updateComments(int position, long chatCount) {
		Review r = adapter.getItem(position);
		r.chatCount = chatCount;
		adapter.notifyDataSetChanged();
	}

	/**Sets up the new vote count for the adapter item with position "position".
	 *
	 * @param position - position
	 * @param voteCount - new vote count
	 * @param wasVoted - new voted flag
	 */
	public static void updateVoteInAdapter(int position, long voteCount,
			int wasVoted) {
		Review r = adapter.getItem(position);
		r.good = voteCount;
		r.wasVoted = wasVoted;
		adapter.notifyDataSetChanged();
	}

}
