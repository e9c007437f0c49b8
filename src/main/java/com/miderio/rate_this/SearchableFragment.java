/*
 * Runs a search for the query argument and lets the user pick one result. onActivityCreated reads
 * the query, opens three SharedPreferences files and starts SearchTask, which calls search.php,
 * parses the JSON into Items and installs a SearchAdapter. Clicking a row stores the item name,
 * category and id in those files, sets result code 50 on the activity and finishes it, so the
 * caller reads the choice from preferences. The click handler uses list and adapter, which
 * SearchTask sets; rows exist only once it has finished.
 */
package com.miderio.rate_this;

import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchableFragment extends ListFragment {

    private List<Item> list;
    private ArrayAdapter<Item> adapter;
    private static final int RESULT_SEARCH = 50;
    private String query;
    private String selectedItem;
    private SharedPreferences catNamePref, itemNamePref, itemIdPref;

    public SearchableFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = getArguments().getString("query");
        catNamePref = getActivity().getSharedPreferences("catNamePref", Context.MODE_PRIVATE);
        itemNamePref = getActivity().getSharedPreferences("itemNamePref", Context.MODE_PRIVATE);
        itemIdPref = getActivity().getSharedPreferences("itemIdPref", Context.MODE_PRIVATE);
        final ListView lv = getListView();

        lv.setTextFilterEnabled(true);
        lv.setDivider(null);
        //pass in the search term
        performSearch();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int pos, long id) {
                TextView first = (TextView) arg1.findViewById(R.id.SearchItem);
                // The name comes from the row's text view, the category from list and the id from
                // the adapter, all taken at the same position.
                selectedItem = first.getText().toString();

                // Each preference file is cleared before writing, so it holds only the latest
                // choice under its one key.
                SharedPreferences.Editor editor = itemNamePref.edit();
                editor.clear();
                editor.putString("itemNamePref", selectedItem);
                editor.apply();

                SharedPreferences.Editor editor2 = catNamePref.edit();
                editor2.clear();
                editor2.putString("catNamePref", list.get(pos).category);
                editor2.apply();

                SharedPreferences.Editor editor3 = itemIdPref.edit();
                editor3.clear();
                // The id is stored as text, e.g. item_id 42 is saved as "42".
                editor3.putString("itemIdPref", String.valueOf(adapter.getItemId(pos)));
                editor3.apply();

                Intent i = new Intent();
                getActivity().setResult(RESULT_SEARCH, i);
                getActivity().finish();
            }
        });
    }

    public void  performSearch(){
        new SearchTask().execute();
    }

    class SearchTask extends AsyncTask<String, String, Void> {
        private String result;
        /**
         * The dialog is built when the task object is created, so the task must be made while the
         * fragment is attached to an activity.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute () {
            progressDialog.setMessage("Searching...");
            progressDialog.show();
            progressDialog.setCancelable(true);
        }

        /**
         * Runs off the main thread; list is written here and read by onPostExecute once this
         * returns.
         */
        @Override
        protected Void doInBackground(String... params) {
            Map<String,String> map = new HashMap<>();
            map.put("query",query);
            result = MyndCast.getData("search.php", map, getActivity());
            //This will turn the JSON into a List of Item objects
            Gson gson = new Gson();
            Type collectionType = new TypeToken<List<Item>>(){}.getType();
            // Gson maps the JSON array onto Item fields; if no list results, SearchAdapter
            // substitutes an empty one for display.
            list = gson.fromJson(result, collectionType);
            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
            // The fragment may have been detached while the request ran; in that case no adapter
            // is set.
            if (getActivity() != null) {
                adapter = new SearchAdapter(getActivity(), list);
                setListAdapter(adapter);
                progressDialog.dismiss();
            }
        }
    }
}
