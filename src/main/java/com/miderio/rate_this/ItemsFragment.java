/*
 * Shows the items of one category, loaded from a server and sorted by the choice in a spinner. The
 * spinner listener sets a sort key and starts ItemTask, which fetches JSON in the background,
 * parses it with Gson and puts a fresh adapter over the static list; swipe-to-refresh runs the
 * same task. Tapping a row writes the item's name and id to shared preferences and asks the host
 * activity to open rating. The floating button opens an insert dialog with server-backed
 * autocomplete, and the context menu lets a name be edited. The static update methods change rows
 * by position, so an ItemTask must have finished first.
 */
package com.miderio.rate_this;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class ItemsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "ItemsFragment";
    /**
     * Progress header looked up from the activity's layout, not this fragment's view. It is shown
     * only for loads that are not started by a swipe.
     */
    private LinearLayout pDialog;

    /**
     * Set by onRefresh so that ItemTask skips the progress header and later stops the swipe
     * spinner. ItemTask clears it after every load, even when the fragment is detached.
     */
    private boolean fromRefresh = false;
    /**
     * newItem is the name typed for insertion and is read later by InsertTask. insertString is the
     * latest autocomplete query and is read by InsertSearchTask when that task runs.
     */
    private String newItem, insertString;
    /**
     * Static, so it is shared by every instance. ItemTask replaces it on each load, and the static
     * row-update methods index into it by position.
     */
    private static List<Item> list;
    private RecyclerView rv;
    private SwipeRefreshLayout swipeLayout;
    private String catTitle;
    private AutoCompleteTextView etInsertAutoComplete;
    /**
     * Static like list and rebuilt over it on each load; notifyDataSetChanged on it redraws
     * in-place row edits.
     */
    private static ItemAdapter adapter;
    /**
     * Server sort key set by the spinner listener and read by ItemTask as its sortType parameter.
     */
    private String sortType;
    /**
     * Each preference file holds a single key named after the file; every write clears the file
     * first.
     */
    private static SharedPreferences itemIdPref, itemNamePref, catNamePref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built without attaching it to the container; the fast scroller and swipe
        // layout are wired here, while the list itself is set up later in setUpListView.
        View view = inflater.inflate(R.layout.items, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) view.findViewById(R.id.fast_scroller);

        // Connect the recycler to the scroller (to let the scroller scroll the list)
        fastScroller.setRecyclerView(recyclerView);

        // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Pulling down calls onRefresh on this fragment.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.primary);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through the activity because this runs after the activity's layout,
        // including this fragment's view, exists.
        pDialog = (LinearLayout) getActivity().findViewById(R.id.linlaHeaderProgress);

        itemIdPref = getActivity().getSharedPreferences("itemIdPref", getActivity().MODE_PRIVATE);
        itemNamePref = getActivity().getSharedPreferences("itemNamePref", getActivity().MODE_PRIVATE);
        catNamePref = getActivity().getSharedPreferences("catNamePref", getActivity().MODE_PRIVATE);
        // The category is read once here; the insert dialog reads it again on each click.
        catTitle = catNamePref.getString("catNamePref", "");

        Spinner sortItems = (Spinner) getActivity().findViewById(R.id.spinnerAllItems);
        String[] strings = getResources().getStringArray(R.array.all_items_sort);
        final SpinnerSortAdapter sAdapter = new SpinnerSortAdapter(getActivity(), R.layout.spinner_text, strings);
        sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortItems.setAdapter(sAdapter);
        // The listener is attached before the selection is set, so the chosen position reaches
        // MyOnItemSelectedListener. That listener starts the load; nothing else in this method
        // fetches items.
        sortItems.setOnItemSelectedListener(new MyOnItemSelectedListener());
        // A stored sort of -1 falls back to the first entry; otherwise the last sort chosen
        // through the spinner is restored.
        if (MyndCast.itemSort == -1) {
            sortItems.setSelection(0);
        } else {
            sortItems.setSelection(MyndCast.itemSort);
        }

        // On the first call the static adapter may still be null; ItemTask puts a real one in
        // place when its load finishes.
        setUpListView();

        FloatingActionButton fabBtn = (FloatingActionButton) getActivity().findViewById(R.id.fabBtnAddItem);
        // The button is only hidden for logged-out users, and its click handler checks the login
        // state again.
        if (!PrefActivity.getUserLoggedInStatus(getActivity())) {
            fabBtn.setVisibility(View.GONE);
        }
        fabBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrefActivity.getUserLoggedInStatus(getActivity())) {
                    // Re-read on each click so the dialog title and InsertTask use the current
                    // preference value.
                    catTitle = catNamePref.getString("catNamePref", "");
                    final AppCompatDialog dialog = new AppCompatDialog(getActivity());
                    dialog.setContentView(R.layout.dialog_insert_item);
                    dialog.setTitle("MyndCast");
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // Copies the window's attributes so only width and height change; they are
                    // applied after show().
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.show();
                    dialog.getWindow().setAttributes(lp);

                    TextView tvCatInsert = (TextView) dialog.findViewById(R.id.tvInsertCat);
                    tvCatInsert.setTypeface(TypeFace.get(getActivity(), "roboto_light"));
                    tvCatInsert.setText("Add new item to " + catTitle);

                    etInsertAutoComplete = (AutoCompleteTextView) dialog.findViewById(R.id.etInsertItemAutoComplete);
                    // A threshold of 3 matches the length check below, so both the search and the
                    // dropdown start at the third character.
                    etInsertAutoComplete.setThreshold(3);
                    etInsertAutoComplete.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Each change to text of three or more characters starts its own
                            // InsertSearchTask. For example, typing "teas" starts one task for
                            // "tea" and another for "teas".
                            if (s.length() > 2) {
                                insertString = s.toString();
                                new InsertSearchTask().execute();
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    Button bInsert = (Button) dialog.findViewById(R.id.bInsert);
                    bInsert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            newItem = etInsertAutoComplete.getText().toString();
                            // Only the exact empty string is rejected; a name made of spaces is
                            // sent.
                            if (newItem.equals("")) {
                                Toast.makeText(getActivity(), "Please add something first.", Toast.LENGTH_SHORT).show();
                            } else {
                                // The name is stored before the insert; InsertTask writes it again
                                // on success, together with the category and the new id.
                                SharedPreferences.Editor editor = itemNamePref.edit();
                                editor.clear();
                                editor.putString("itemNamePref", newItem);
                                editor.apply();

                                // InsertTask reads newItem and catTitle from the fragment, so
                                // these must be set before execute().
                                new InsertTask().execute();
                                dialog.dismiss();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), "Please Login First", Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    // Started from the fragment so the login result comes back to this fragment;
                    // the options menu is rebuilt to reflect the login state.
                    ItemsFragment.this.startActivityForResult(i, 0);
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }
            }
        });

        // Keeps this instance, and its fields such as sortType and catTitle, across configuration
        // changes.
        setRetainInstance(true);
    }

    void setUpListView() {
        // The same recycler view found in onCreateView, found again through the activity; a new
        // click listener is added on each call.
        rv = (RecyclerView) getActivity().findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);
        rv.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int pos) {
                        // Taps are ignored while the list is empty.
                        if (list.size() > 0) {
                            FragmentManager fma = getActivity().getFragmentManager();
                            // Calls popBackStack once for each entry counted on the activity's
                            // framework fragment manager.
                            for (int i = 0; i < fma.getBackStackEntryCount(); i++) {
                                fma.popBackStack();
                            }

                            // The name and id of the tapped row are written before openRateReview,
                            // which receives the row position.
                            SharedPreferences.Editor editor = itemNamePref.edit();
                            editor.clear();
                            editor.putString("itemNamePref", list.get(pos).item);
                            editor.apply();
                            SharedPreferences.Editor editor2 = itemIdPref.edit();
                            editor2.clear();
                            editor2.putString("itemIdPref", String.valueOf(list.get(pos).item_id));
                            editor2.apply();

                            // Static flag set on the shared MyndCast class each time a row is
                            // opened.
                            MyndCast.itemRowPositionSet = true;

                            ((MainFragmentActivity) getActivity()).openRateReview(pos);
                        }
                    }
                })
        );
    }

    @Override
    public void onRefresh() {
        fromRefresh = true;
        new ItemTask().execute();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position is carried in the menu item's order, so the menu must be built with the
        // position as the order. Only group 1, id 1 (edit) is handled here.
        final int position = item.getOrder();
        boolean bool = false;
        if(item.getGroupId() == 1) {
            switch (item.getItemId()) {
                case 1:
                    final AppCompatDialog dialog = new AppCompatDialog(getActivity());
                    dialog.setContentView(R.layout.dialog_edit_text);
                    dialog.setTitle("Edit Item Name");
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.show();
                    dialog.getWindow().setAttributes(lp);

                    final EditText etEdit = (EditText) dialog.findViewById(R.id.etEditReview);
                    // Pre-fills the dialog with the current name of the row at that position.
                    etEdit.setText(list.get(position).item);

                    Button bInsert = (Button) dialog.findViewById(R.id.bInsert);
                    bInsert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newName = etEdit.getText().toString();
                            if (newName.equals("")) {
                                Toast.makeText(getActivity(), "Please add something first.", Toast.LENGTH_SHORT).show();
                            } else {
                                // The id is read when the button is pressed, so a reload between
                                // opening the menu and pressing Insert changes which item the
                                // position points to.
                                long itemId = list.get(position).item_id;
                                new EditYourItem(itemId, newName, catTitle, position).execute();
                                dialog.dismiss();
                            }
                        }
                    });
                    bool = true;
                    break;
            }
        }
        // Returns true only when the edit entry was handled; anything else returns false.
        return bool;
    }

    /**
     * Marks a row as rated and stores its average as text, for example avg 4.5 gives rate "4.5".
     * It needs list and adapter from a finished ItemTask and a position within the list.
     */
    public static void updateRowForRating(int pos, double avg) {
        Item item = list.get(pos);
        item.wasRated = "1";
        item.rate = String.valueOf(avg);
        adapter.notifyDataSetChanged();
    }

    public static void updateRowForReview(int pos) {
        Item item = list.get(pos);
        // The review count is stored as text, so it is parsed, incremented and written back, for
        // example "7" becomes "8". Text that is not a number throws NumberFormatException.
        int newCount = Integer.valueOf(item.reviewTotal) + 1;
        item.reviewTotal = String.valueOf(newCount);
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads the item list for the current category and sort key, then replaces the adapter. The
     * same task is used for the spinner and for swipe refresh.
     */
    private class ItemTask extends AsyncTask<String, String, Void> {
        /**
         * Stays null if the JSON cannot be parsed, and that null then becomes the shared list.
         */
        private List<Item> loaded;

        @Override
        protected void onPreExecute() {
            // The header is not shown for swipe refreshes, because the swipe layout shows its own
            // spinner.
            if ((!fromRefresh) && (getActivity() != null)) {
                pDialog.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("category", catTitle);
            map.put("sortType", sortType);
            // Sends the category, the sort key and includeFeatured=true as request parameters.
            map.put("includeFeatured", "true");
            String result = MyndCast.getData("items_sorting-lists.php", map, getActivity());
            Gson gson = new Gson();
            Type collectionType = new TypeToken<List<Item>>(){}.getType();
            try {
                // Gson maps the JSON array onto Item objects through the TypeToken for List<Item>.
                loaded = gson.fromJson(result, collectionType);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (getActivity() != null) {
                // The old adapter is removed before the shared list is swapped, and a new adapter
                // is built over the new list.
                rv.setAdapter(null);
                list = loaded;
                adapter = new ItemAdapter(getActivity(), list);
                rv.setAdapter(adapter);
                ActivityCompat.invalidateOptionsMenu(getActivity());
                setHasOptionsMenu(true);
                // Only a refresh stops the swipe spinner, and the header is hidden in both cases.
                if (fromRefresh) {
                    swipeLayout.setRefreshing(false);
                }
                pDialog.setVisibility(View.GONE);
            }

            // Cleared outside the activity check so the next load shows the header again.
            fromRefresh = false;
        }
    }

    /**
     * Renames one item on the server. If the rename succeeds, it also changes the row at the given
     * position.
     */
    private class EditYourItem extends AsyncTask<String, String, Void> {
        private long itemId;
        private String result, newName, category;
        private int position;
        public EditYourItem(long itemId, String newName, String category, int pos) {
            this.newName = newName;
            this.itemId = itemId;
            this.category = category;
            this.position = pos;
        }
        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("newName", newName);
            map.put("category", category);
            map.put("itemId", String.valueOf(itemId));
            // The result is read on the main thread in onPostExecute.
            result = MyndCast.getData("items_edit-name.php", map, getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Nothing is shown or changed once the fragment is detached.
            if (getActivity() == null) {
                return;
            }
            try {
                JSONObject jsonData = new JSONObject(result);
                String editResult = jsonData.getString("result");
                // Both branches show the server's result text, but only a result other than
                // "Already Used" renames the local row.
                if (editResult.equals("Already Used")) {
                    Toast.makeText(getActivity(), editResult, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), editResult, Toast.LENGTH_SHORT).show();
                    if (getActivity() != null) {
                        // Uses the position captured when the menu was opened, so the row changed
                        // is whatever sits there in the current list.
                        Item i = list.get(position);
                        i.item = newName;
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "There was an error in editing.", Toast.LENGTH_SHORT).show();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds newItem to the current category on the server. On success it awards points, stores the
     * new item's name, category and id, and offers to rate it.
     */
    private class InsertTask extends AsyncTask<String, String, Void> {
        private String result;
        /**
         * The dialog is built when the task is constructed, which happens on the main thread in
         * the Insert click handler.
         */
        private ProgressDialog pd = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            if (getActivity() == null || pd == null) {
                return;
            }
            pd.setTitle("Adding...");
            pd.setMessage("Adding " + newItem + " to MyndCast.");
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("newItem", newItem);
            map.put("category", catTitle);
            result = MyndCast.getData("items_add-new.php", map, getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The JSON is parsed only when MyndCast.getJSONMessage accepts the result; otherwise
            // the task only dismisses the dialog.
            boolean success = MyndCast.getJSONMessage(result, getActivity());
            if (success) {
                try {
                    JSONObject jsonData = new JSONObject(result);
                    String insertResult = jsonData.getString("result");
                    if (insertResult.equals("Already Used")) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), insertResult, Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        String itemId = jsonData.getString("item_id");
                        // A successful insert adds 3 to the stored user score, shows a points
                        // toast and refreshes the profile widget.
                        PrefActivity.setLoggedInUserScore(getActivity(),
                                PrefActivity.getLoggedInUserScore(getActivity()) + 3);
                        MainFragmentActivity.displayPointsToast(3, getActivity());
                        MainFragmentActivity.updatedProfileWidget(getActivity(), true);

                        // The stored preferences now describe the new item, so the rating screen
                        // opened below reads its name, category and id.
                        SharedPreferences.Editor editor = itemNamePref.edit();
                        editor.clear();
                        editor.putString("itemNamePref", newItem);
                        editor.apply();
                        SharedPreferences.Editor editor2 = catNamePref.edit();
                        editor2.clear();
                        editor2.putString("catNamePref", catTitle);
                        editor2.apply();
                        SharedPreferences.Editor editor3 = itemIdPref.edit();
                        editor3.clear();
                        editor3.putString("itemIdPref", itemId);
                        editor3.apply();

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();
                                        ((MainFragmentActivity) getActivity()).openRateReview(-99);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Would you like to rate " + newItem + "?")
                                .setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener).show();
                    }
                } catch (JSONException e) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "There was an error inserting.", Toast.LENGTH_SHORT).show();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Dismissed on every path, including failed or rejected inserts.
            if (getActivity() != null && pd != null) {
                pd.dismiss();
            }
        }
    }

    /**
     * Fetches existing items that match the typed text and shows them as autocomplete suggestions.
     */
    private class InsertSearchTask extends AsyncTask<String, String, Void>{
        private String result;
        /**
         * Captured when the task is created, and it hides the fragment's catTitle inside this
         * task.
         */
        final String catTitle = catNamePref.getString("catNamePref", "");

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("category", catTitle);
            map.put("query", insertString);
            result = MyndCast.getData("search_items_to_insert.php", map, getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            List<String> itemList = new ArrayList<String>();
            try {
                // A parse failure keeps whatever suggestions were added before it. For example,
                // [{"item":"Tea"}] gives the single suggestion "Used: Tea".
                JSONArray jArray = new JSONArray(result);
                for (int i=0; i < jArray.length(); i++){
                    String item = jArray.getJSONObject(i).getString("item");
                    itemList.add("Used: " + item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (getActivity() != null) {
                final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_dropdown_list, itemList);
                // Sets the suggestions on the field, which refers to the field of the most
                // recently opened insert dialog.
                etInsertAutoComplete.setAdapter(dataAdapter);
            }
        }
    }

    /**
     * Maps spinner positions 0 to 3 onto server sort keys; any other position does nothing. For
     * example, position 2 stores itemSort 2, sets sortType "Name" and starts a load.
     */
    private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos == 0) {
                rv.setAdapter(null);
                // Stored on MyndCast so onActivityCreated can restore the same selection next
                // time.
                MyndCast.itemSort = 0;
                sortType = "Discussed";
                new ItemTask().execute();
            }
            if (pos == 1) {
                rv.setAdapter(null);
                MyndCast.itemSort = 1;
                sortType = "Popular";
                new ItemTask().execute();
            }
            if (pos == 2) {
                rv.setAdapter(null);
                MyndCast.itemSort = 2;
                sortType = "Name";
                new ItemTask().execute();
            }
            if (pos == 3) {
                rv.setAdapter(null);
                MyndCast.itemSort = 3;
                sortType = "New";
                new ItemTask().execute();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
