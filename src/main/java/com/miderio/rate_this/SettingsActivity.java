/*
 * Hosts SettingsFragment, tagged settings_frag, in main_frag below a toolbar titled Settings with
 * an up button. The up button finishes the activity; any other menu item is reported as not
 * handled here.
 */
package com.miderio.rate_this;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout_no_drawer);

        setupActionBar();

        FragmentTransaction t = getFragmentManager().beginTransaction();
        Fragment f = new SettingsFragment();
        t.replace(R.id.main_frag, f, "settings_frag");
        t.commit();
    }

    // listener for up button in actionbar
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                // Returning false lets the framework offer the item to the activity's fragments.
                return false;
        }
    }

    /**
     * Blanks the default title and shows the custom toolbar text view instead, in the bpreplay
     * typeface, with no elevation under the bar.
     */
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView toolBarTV = (TextView) findViewById(R.id.toolbarTitle);
        toolBarTV.setTypeface(TypeFace.get(this, "bpreplay"));
        toolBarTV.setText("Settings");
    }
}
