/*
 * Builds the about list from the about preference XML and wires four of its entries to actions.
 * They open the PrivacyPolicy activity, compose a feedback email through an app chooser, view a
 * web page, and show a license dialog. Each listener returns true to mark the click as handled.
 */
package com.miderio.rate_this;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;

public class AboutFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		addPreferencesFromResource(R.xml.about);

		// findPreference returns null when a key is absent from the XML, so these keys must match
		// the resource exactly or the listener call that follows throws.
		Preference privacy = findPreference("privacy_policy");
		privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {

				Intent intent = new Intent(getActivity(), PrivacyPolicy.class);
				startActivity(intent);

				return true;
			}

		});

		Preference contact = findPreference("Contact");
		contact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {

				// Create the intent
				Intent mailintent = new Intent(Intent.ACTION_SEND);
				mailintent.setType("plain/text");

				// Fill it with Data
				mailintent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "feedback@appmaker.example" });
				mailintent.putExtra(Intent.EXTRA_SUBJECT, "MyndCast for Android");

				// Let the user pick a mail app
				startActivity(Intent.createChooser(mailintent,
						"Send feedback with... "));

				return true;
			}

		});

		Preference devSite = findPreference("dev_site");
		devSite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.appmaker.example/android-apps/"));
				startActivity(browserIntent);
				return true;
			}

		});
		
		Preference openSource = findPreference("OpenSource");
		openSource.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference arg0) {
			 final Dialog dialog = new Dialog(getActivity());
			 dialog.setContentView(R.layout.open_source);
			 dialog.setTitle("License Agreement");
			 dialog.show();
			 // The button is looked up after setContentView, since the dialog's findViewById
			 // searches the inflated open_source layout. The dialog is final so the inner listener
			 // can dismiss it.
			 Button dismiss = (Button) dialog.findViewById(R.id.bOpenSource);
			 dismiss.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
				 dialog.dismiss();
				 }
				 });
				return true;
			}
			
		});

	}

}
