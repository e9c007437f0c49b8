/*
 * Shows the privacy policy text from the privacy layout in the light Roboto face, with an Up arrow
 * in the action bar that closes the screen.
 */
package com.miderio.rate_this;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

public class PrivacyPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle("Privacy Policy");

        TextView tvPolicy = (TextView) findViewById(R.id.tvPrivacyPolicyWords);
        tvPolicy.setTypeface(TypeFace.get(PrivacyPolicy.this, MyndCast.ROBOTO_LIGHT));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up only finishes this activity, so the user returns to whichever screen opened it,
            // such as registration.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
