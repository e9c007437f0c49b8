/*
 * Hosts the about screen: it inflates a layout with a toolbar, styles that toolbar, then places an
 * AboutFragment into the main_frag container under the tag "about_frag". The Up arrow closes the
 * activity.
 */
package com.miderio.rate_this;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.fragment_layout_no_drawer);
		setupActionBar();
		// Using replace rather than add means a recreated activity ends with one about fragment in
		// the container instead of stacking copies.
		FragmentTransaction t = this.getFragmentManager().beginTransaction();
        Fragment f = new AboutFragment();
        t.replace(R.id.main_frag, f, "about_frag");
        t.commit();


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up button pressed: close this screen.
			this.finish();
			handled = true;
			break;

		default:
			handled = false;
		}
		return handled;
	}

	private void setupActionBar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		// The action bar's own title is blanked because the visible title is the separate
		// toolbarTitle TextView below, drawn with the typeface from TypeFace.get.
		getSupportActionBar().setTitle("");
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		TextView toolBarTV = (TextView) findViewById(R.id.toolbarTitle);
		toolBarTV.setTypeface(TypeFace.get(this, "bpreplay"));
		toolBarTV.setText("About MyndCast");
	}
}
