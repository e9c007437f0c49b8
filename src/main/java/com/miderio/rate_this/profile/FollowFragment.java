/*
 * Lists the users linked to one profile, either its fans or those it follows. The fragment
 * arguments choose the list type and the user id. FollowFragment's task fetches the list from the
 * server in the background, parses it with Gson and then binds a UserAdapter. A shared progress
 * header in the activity is shown while loading. Tapping a row opens that user's profile.
 */
package com.miderio.rate_this.profile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.miderio.rate_this.MyndCast;
import com.miderio.rate_this.R;
import com.miderio.rate_this.TypeFace;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FollowFragment extends ListFragment {
	
	private String pageType;
	private UserAdapter adapter;
	private List<User> list;
	private long user_id;
	private LinearLayout pDialog; 
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.profile_follow_user, container, false);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The progress header belongs to the activity's layout, not the fragment's.
		pDialog = (LinearLayout) getActivity().findViewById(R.id.linlaHeaderProgress);
		
		// The arguments must include "follow" and "userIdprofile", and a missing "follow" makes
		// the equals call throw.
		Bundle extras = getArguments();
		pageType = extras.getString("follow");
		user_id = extras.getLong("userIdprofile");
		
		TextView tvTitle = (TextView) getActivity().findViewById(R.id.tvFollowUserTitle);
		tvTitle.setTypeface(TypeFace.get(getActivity(), "roboto_light"));
		
		// Only "fans" and "watching" set a title; any other value leaves the title unchanged.
		if (pageType.equals("fans")) {
			tvTitle.setText("Fans");
		} else if (pageType.equals("watching")) {
			tvTitle.setText("Following");
		}

		ListView listView = getListView();
		listView.setTextFilterEnabled(true);
		listView.setDivider(null);

        // Until the task finishes, adapter is null, but there are no rows to tap before then.
        new FollowTypeTask().execute();


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {

				// The user is read from the adapter, so the row tapped matches what is shown.
				User u = adapter.getItem(pos);
		
				Intent i = new Intent(getActivity(),
						ProfileActivity.class);
				i.putExtra("userprofile", u.username);
				i.putExtra("userIdprofile", u.user_id);
				startActivity(i);

			}
		});
	}
	
	private class FollowTypeTask extends AsyncTask<String, String, Void> {
		
		private String result;

		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				pDialog.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected Void doInBackground(String...params) {

            Map<String,String> map = new HashMap<>();
			map.put("profile_user_id", String.valueOf(user_id));
			map.put("pageType", pageType);
            // Sends the profile id and list type, for example "fans", and keeps the raw JSON
            // reply.
            result = MyndCast.getData("profile_get-people-list.php", map,
					getActivity());

			Gson gson = new Gson();
			Type collectionType = new TypeToken<List<User>>() {
			}.getType();
			try {
				// On a JsonSyntaxException, the list keeps its previous value, which is null on
				// the first load.
				list = gson.fromJson(result, collectionType);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			

			// If the fragment has lost its activity, nothing is bound and the progress header is
			// left unchanged.
			if (getActivity() != null) {
				adapter = new UserAdapter(getActivity(), list);
				setListAdapter(adapter);
                // The options menu is rebuilt now that the list has loaded, and the fragment
                // reports that it has menu items.
                ActivityCompat.invalidateOptionsMenu(getActivity());
                FollowFragment.this.setHasOptionsMenu(true);

				pDialog.setVisibility(View.GONE);
			}
		}

	}

}
