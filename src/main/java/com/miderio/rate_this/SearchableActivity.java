/*
 * Shows search results: it sets up a toolbar with an up button and the title Search Results, then
 * reads the query extra from the launching Intent and passes it as the query argument to a new
 * SearchableFragment placed in main_frag. The up button finishes the activity; other menu items
 * get the default handling.
 */
package com.miderio.rate_this;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

public class SearchableActivity extends AppCompatActivity {

    private static final String TAG = "SearchableActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout_no_drawer);

        // Appbar stuff
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView toolBarTV = (TextView) findViewById(R.id.toolbarTitle);
        toolBarTV.setTypeface(TypeFace.get(this, "bpreplay"));
        toolBarTV.setText("Search Results");

        // The launching Intent must carry extras, since getExtras() is dereferenced directly; a
        // missing query key gives an empty string.
        String query = getIntent().getExtras().getString("query", "");

        Bundle args = new Bundle();
        args.putString("query", query);
        Log.d(TAG, "query: " + query);
        FragmentTransaction t = getFragmentManager().beginTransaction();
        ListFragment f = new SearchableFragment();
        f.setArguments(args);
        t.replace(R.id.main_frag, f);
        t.commit();
    }

    // listener for up button in actionbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
