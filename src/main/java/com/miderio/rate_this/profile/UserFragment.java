/*
 * Shows a searchable list of users. On start it loads the top users, and typing in the search box
 * runs a user search once the text is longer than one character, while shorter text reloads the
 * top users. Both tasks fetch JSON through MyndCast.getData, parse it into a List of User with
 * Gson, and in onPostExecute replace the adapter only if the fragment still has an activity.
 * Tapping a row opens ProfileActivity with that user's name and id. The progress header is shown
 * and hidden only by the top users load.
 */
package com.miderio.rate_this.profile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.miderio.rate_this.MyndCast;
import com.miderio.rate_this.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserFragment extends ListFragment {
	
	private UserAdapter adapter;
	private String userSearchString;	
	/**
	 * Static, so it is shared by every instance; reassigned in each onActivityCreated and toggled
	 * by TopUsersListTask.
	 */
	private static LinearLayout pDialog; 
	/**
	 * Static, written by TopUsersListTask on its worker thread and read in its onPostExecute.
	 * InsertSearchTask uses its own field of the same name instead.
	 */
	private static List<User> list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.users, container, false);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// The progress header and the search box are looked up in the activity's views, not the
		// fragment's, so the host layout must contain these ids.
		pDialog = (LinearLayout) getActivity().findViewById(R.id.linlaHeaderProgress5); 
		
		ListView listView = getListView();	
		listView.setTextFilterEnabled(true);	
		listView.setDivider(null);			
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int pos, long id) {				

				// The adapter belongs to the most recently finished task, so a click maps to the
				// list currently shown.
				User u = adapter.getItem(pos);
				
				// open the selected user's profile
				Intent i = new Intent(getActivity(), ProfileActivity.class);
				// These keys must match the ones ProfileActivity reads.
				i.putExtra("userprofile", u.username);
				i.putExtra("userIdprofile", u.user_id);
				startActivity(i);
			}
		});	
		
		final EditText searchET =  (EditText) getActivity().findViewById(R.id.actvSearchForUser);
		
		searchET.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
	
			public void afterTextChanged(Editable s) {
	
				// For example, "ab" searches, while "a" or an empty box reloads the top users.
				// Every keystroke starts a new task, and none is cancelled, so the last one to
				// finish decides what is shown.
				if(s.toString().length() > 1)
				{
					userSearchString = s.toString();
					new InsertSearchTask().execute();			
				} else 
				{
					new TopUsersListTask().execute();
				}					
			}	
		});
		
		userSearchString = searchET.getText().toString();
		// Initial load; the top users request sends no parameters.
		new TopUsersListTask().execute();
	}	

	private class TopUsersListTask  extends AsyncTask<String, String, Void> {

		private String result;

		@Override
		protected void onPreExecute() {
			// Runs on the main thread; the header is hidden again only if the activity is still
			// attached when the task ends.
			pDialog.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(String... params) {

			Map<String, String> map = new HashMap<String, String>();				

			result = MyndCast.getData("topusers.php", map, getActivity());
			
			Gson gson = new Gson();
			Type collectionType = new TypeToken<List<User>>(){}.getType();
			try {
				// If parsing fails, list keeps whatever an earlier load left in it.
				list = gson.fromJson(result, collectionType);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
		
		// Skipped when the fragment has no activity, which also leaves the progress header as it
		// was.
		if(getActivity() != null){	
		adapter = new UserAdapter(getActivity(), list); 		
			setListAdapter(adapter);
			pDialog.setVisibility(View.GONE);	}
		
		}
	}
	
	private class InsertSearchTask extends AsyncTask<String, String, Void> {
		private String result; 	
		/**
		 * This field hides the static list, so search results never replace the cached top users.
		 */
		private List<User> list;

		@Override
		protected Void doInBackground(String... params) {
			
			Map<String, String> map = new HashMap<String, String>();				
			// userSearchString is read when the task runs, so a later keystroke may already have
			// changed it.
			map.put("query", userSearchString);

			result = MyndCast.getData("search_for_users.php", map, getActivity());
			Gson gson = new Gson();
			Type collectionType = new TypeToken<List<User>>(){}.getType();
			try {
				// A failed parse leaves list null, which UserAdapter shows as an empty list.
				list = gson.fromJson(result, collectionType);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {	
			// Searches do not touch the progress header.
			if(getActivity() != null) {
				adapter = new UserAdapter(getActivity(), list);
				setListAdapter(adapter);
			}
		}
	}
}
