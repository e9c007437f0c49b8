/*
 * Shows a ranked list of items whose order the user picks with a sort spinner. Each spinner choice
 * sets sortType and starts a TopTask, which posts it for the list, parses the reply with Gson on a
 * background thread, and on the main thread replaces the static list and the adapter and hides the
 * progress layout. Tapping a row clears the back stack, writes the row's category, item name and
 * item id into three preference files, and asks MainFragmentActivity to open the rating screen.
 * onActivityCreated finds the progress layout and opens the preferences before it sets the
 * spinner, because a selection starts a load at once.
 */
package com.miderio.rate_this;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopItemFragment extends ListFragment {

	protected TopItemAdapter adapter;
	/**
	 * Static, so it is shared by all instances. Each finished load replaces it together with the
	 * adapter, and the click listener reads it.
	 */
	private static List<TopItem> list;
	/**
	 * Written by the spinner listener just before a task starts, and read by that task on its
	 * background thread.
	 */
	protected String sortType;
	protected ListView listView;
	protected Spinner sort;
	/**
	 * Found in the hosting Activity's layout, not the fragment's own view.
	 */
	private LinearLayout pDialog;

	protected static SharedPreferences catNamePref;
	protected static SharedPreferences itemNamePref;
	protected static SharedPreferences itemIdPref;

	protected String[] strings;
	protected SpinnerSortAdapter sAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		return inflater
				.inflate(R.layout.fragment_top_items, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must run before the spinner is set up below, because the first selection starts a
		// TopTask whose onPreExecute shows this layout.
		pDialog = (LinearLayout) getActivity().findViewById(R.id.linlaHeaderProgress);

		catNamePref = getActivity().getSharedPreferences("catNamePref", Context.MODE_PRIVATE);
		itemNamePref = getActivity().getSharedPreferences("itemNamePref", Context.MODE_PRIVATE);
		itemIdPref = getActivity().getSharedPreferences("itemIdPref", Context.MODE_PRIVATE);

		listView = getListView();
		listView.setDivider(null);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
			                        long id) {

				// Nothing happens when the loaded list is empty.
				if(list.size() > 0) {
					FragmentManager fm = getActivity().getFragmentManager();
					// popBackStack only queues a pop, so the count read on each pass does not
					// change during the loop and one pop is queued per entry.
					for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
						fm.popBackStack();
					}

					SharedPreferences.Editor catEditor = catNamePref.edit();
					// clear() before put leaves each preference file holding only this one key.
					catEditor.clear();
					catEditor.putString("catNamePref", list.get(pos).category);
					catEditor.apply();

					SharedPreferences.Editor itemNameEditor = itemNamePref.edit();
					itemNameEditor.clear();
					itemNameEditor.putString("itemNamePref", list.get(pos).item);
					itemNameEditor.apply();

					SharedPreferences.Editor itemIdEditor = itemIdPref.edit();
					itemIdEditor.clear();
					// The id comes from the adapter's getItemId, which is the item's item_id
					// rather than the row position.
					itemIdEditor.putString("itemIdPref", String.valueOf(adapter.getItemId(pos)));
					itemIdEditor.apply();

					((MainFragmentActivity) getActivity()).openRateReview(-99);
				}
			}
		});

		sort = (Spinner) getActivity().findViewById(R.id.spinner2);
		strings = getActivity().getResources().getStringArray(R.array.sorting_items);
		sAdapter = new SpinnerSortAdapter(getActivity(), R.layout.spinner_text, strings);
		sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sort.setAdapter(sAdapter);
		sort.setOnItemSelectedListener(new MyOnItemSelectedListener());
		sort.setSelection(0);
	}

	class TopTask extends AsyncTask<String, String, Void> {
		private String result;
		private List<TopItem> loaded;

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the request, so the progress layout is visible while
			// the data loads.
			pDialog.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(String... params) {
			Map<String, String> postData = new HashMap<String, String>();
			postData.put("sortType", sortType);
			// Runs on a background thread, and sortType is sent as it was when the task started.
			result = MyndCast.getData("top_items_sorting-lists.php", postData, getActivity());

			Gson gson = new Gson();
			Type collectionType = new TypeToken<List<TopItem>>(){}.getType();
			// Gson returns null for an empty response, which shows as an empty list.
			loaded = gson.fromJson(result, collectionType);

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			// When the fragment is no longer attached, the result is dropped and the list is left
			// as it was.
			if(getActivity() != null) {
			list = loaded;
			// A null result becomes an empty list inside TopItemAdapter, while the static list
			// keeps the null.
			adapter = new TopItemAdapter(getActivity(), list);
				setListAdapter(adapter);

			pDialog.setVisibility(View.GONE);
			}
		}
	}

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Positions map to sort keys: 0 "Discussed", 1 "Top", 2 "Popular", 3 "Hated", 4 "New".
			// Any other position starts no load. Each selection starts its own task, and whichever
			// task finishes last sets the list.
			if (pos == 0) {
				sortType = "Discussed";
				new TopTask().execute();
			}
			if (pos == 1) {
				sortType = "Top";
				new TopTask().execute();
			}
			if (pos == 2) {
				sortType = "Popular";
				new TopTask().execute();
			}
			if (pos == 3) {
				sortType = "Hated";
				new TopTask().execute();
			}
			if (pos == 4) {
				sortType = "New";
				new TopTask().execute();
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
}
