/*
 * Loads the featured reviews from featured_explore.php in ExploreTask, parses them with Gson and
 * shows them through a SpotlightReviewAdapter. The list and adapter are static and replaced on
 * each load, so the static update methods patch rows by adapter position and redraw.
 * Pull-to-refresh reruns the same task; fromRefresh decides whether the progress panel or the
 * swipe spinner is shown and hidden. A row tap stores the item's name and id in two preference
 * files before asking the activity to open the rate screen.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Explore tab's featured reviews list with pull-to-refresh; tapping a row opens the rate
 * screen for that item.
 */
public class ExploreFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Static so the update* methods can patch rows from outside. They work only after an
     * ExploreTask has set `adapter`, and their position must index its list.
     */
    private static List<Review> list;
    /**
     * Rebuilt by each ExploreTask, so the update methods act on the most recently loaded data.
     */
    private static SpotlightReviewAdapter adapter;
    private LinearLayout pDialog;
    private SharedPreferences itemNamePref, itemIdPref;
    private SwipeRefreshLayout swipeLayout;
    /**
     * True while a pull-to-refresh load runs, so the task hides the swipe spinner instead of the
     * progress panel.
     */
    private boolean fromRefresh = false;

    public ExploreFragment() {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab_explore, container, false);
        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.primary);
       
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // progress dialog
        pDialog = (LinearLayout)getActivity().findViewById(R.id.linlaHeaderProgress3);

        // Two preference files, each holding one key of the same name, pass the tapped item's name
        // and id on to the rate screen.
        itemNamePref = getActivity().getSharedPreferences("itemNamePref", Context.MODE_PRIVATE);
        itemIdPref = getActivity().getSharedPreferences("itemIdPref", Context.MODE_PRIVATE);
        
        ListView listView = getListView();
        
        listView.setDivider(null);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	  @Override
        	  public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
        		  
        		  	// Taps while the list is empty are ignored.
        		  	if(list.size() > 0){
           			
        		  		SharedPreferences.Editor editor = itemNamePref.edit();
        		  		// clear() drops any other keys, so each file holds only the latest
        		  		// selection.
        		  		editor.clear();
        		  		editor.putString("itemNamePref", list.get(pos).item);   
        		  		editor.apply();

        		  		SharedPreferences.Editor editor2 = itemIdPref.edit();
        		  		editor2.clear();
        		  		// The id comes from the adapter's getItemId for the same position rather
        		  		// than from the Review itself.
        		  		editor2.putString("itemIdPref", String.valueOf(adapter.getItemId(pos)));
        		  		editor2.apply();

        		  		((MainFragmentActivity) getActivity()).openRateReview(0);
        		  	}
        	  }
          }); 

        new ExploreTask().execute();
    }

    // update review in adapter
    public static void updateReview(int position, String review){
        // position indexes the adapter's items; the Review is changed in place and the list is
        // then redrawn.
        Review r = adapter.getItem(position);
        r.review = review;
        adapter.notifyDataSetChanged();
    }

    // drops the row of a deleted review
    public static void removeReview(int position) {
        // The item at the adapter position is looked up first, then removed by object.
        adapter.remove(adapter.getItem(position));
    }

    // update comment count in adapter
    public static void updateComments(int position, long chatCount){
        Review r = adapter.getItem(position);
        r.chatCount = chatCount;
        adapter.notifyDataSetChanged();
    }

    // update up-vote in adapter
    public static void updateVoteInAdapter(int position, long voteCount, int wasVoted){
        // Both the count and the 0/1 vote flag are written so the row shows the new icon state.
        Review r = adapter.getItem(position);
        r.good = voteCount;
        r.wasVoted = wasVoted;
        
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
    	// Marks the load as a refresh before starting it, so onPreExecute skips the progress
    	// panel.
    	fromRefresh = true;
        new ExploreTask().execute();
    }

    public class ExploreTask extends AsyncTask<String, String,Void> {
        private String result="";
        /**
         * The parsed result is held here and assigned to the shared list only on the UI thread in
         * onPostExecute.
         */
        private List<Review> loaded;

        @Override 
        protected void onPreExecute(){
        	if(getActivity()!=null && !fromRefresh)
        		pDialog.setVisibility(View.VISIBLE);
        } 

        @Override
        protected Void doInBackground(String... arg0) {

            Map<String,String> map =new HashMap<String, String>(); 
            // The request carries an empty map; the response is parsed as a JSON array of Review.
            this.result=MyndCast.getData("featured_explore.php", map, getActivity());
            
            Gson gson = new Gson();                
            Type collectionType = new TypeToken<List<Review>>() {}.getType();                
            loaded = gson.fromJson(this.result, collectionType);

            return null;
        }
        @Override
        protected void onPostExecute(Void v){
        	
            // If the fragment is detached, the loaded reviews are discarded and list and adapter
            // keep their earlier values.
            if(getActivity() != null){
            	
            	if(!fromRefresh) pDialog.setVisibility(View.GONE);
            	else swipeLayout.setRefreshing(false);

                list = loaded;
                adapter = new SpotlightReviewAdapter(getActivity(), list, "explore");
                setListAdapter(adapter);
            }

            // Reset outside the check so the next non-refresh load shows the progress panel again.
            fromRefresh = false;
        }
    }
}
