/*
 * Shows one user's profile and lets the user send that person a short message. onCreate reads the
 * user name and id from the launching intent, passes them as arguments to a ProfileFragment placed
 * in the main container, and sets up a toolbar with up navigation. The mail menu item is visible
 * only when the logged-in user id is 1. Choosing it while logged in opens a dialog, and its send
 * button stores the typed text in a field and starts a background task. That task posts the
 * message, the sender's name and the recipient's name as a form to a fixed URL, then reports the
 * result in a toast. Up and back both pop the fragment back stack before leaving the activity.
 */
package com.miderio.rate_this.profile;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miderio.rate_this.PrefActivity;
import com.miderio.rate_this.R;
import com.miderio.rate_this.TypeFace;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ProfileActivity extends AppCompatActivity{

	/**
	 * Set in onCreate and read by the up and back handlers, so neither handler may run before
	 * onCreate.
	 */
	private FragmentManager fm;
	/**
	 * Written by the dialog's send click on the main thread and read later by BriefMessageTask on
	 * its worker thread, so it holds the most recently sent text.
	 */
	private String briefMessage;
	/**
	 * Used as the dialog header text and as the recipient in the posted form.
	 */
	private String userName;
	private static final int CAMERA_REQUEST = 9162;
	private static final String TAG = "ProfileActivity";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_layout_no_drawer);
		
		fm = getSupportFragmentManager();

		Bundle extras = getIntent().getExtras();
		// Assumes the intent carries extras; if it has none, extras is null and this line throws.
		// UserFragment supplies both keys.
		userName	     = extras.getString("userprofile");    
		// Falls back to 0 when the id extra is absent.
		long userId   = extras.getLong("userIdprofile", 0);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);		
		// The built-in title is blanked because the styled toolbarTitle TextView shows the text
		// instead.
		getSupportActionBar().setTitle("");
		getSupportActionBar().setElevation(0);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);					
		TextView toolBarTV = (TextView) findViewById(R.id.toolbarTitle);
		toolBarTV.setTypeface(TypeFace.get(this, "bpreplay"));
		toolBarTV.setText("Profile");
		
		Bundle args = new Bundle();
		args.putString("userprofile",   userName);
		args.putLong("userIdprofile", userId);

		// populate the fragment with initial profile info from the UserFragment click
		FragmentTransaction t = fm.beginTransaction();				
		ListFragment f = new ProfileFragment();
		t.replace(R.id.main_frag, f, "prof_act"); 
		// The arguments are attached before commit, so the fragment already has them when the
		// transaction runs.
		f.setArguments(args);
		t.commit();	
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {	
		MenuItem mail = menu.findItem(R.id.mail);		
		// Visibility depends only on the logged-in user id; any id other than 1 hides the mail
		// item.
		if (PrefActivity.getLoggedInUserId(this) == 1) {
			mail.setVisible(true);
		} else {
			mail.setVisible(false);
		}    
	    return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The initial replace is not added to the back stack, so with no later entries the
			// count is 0 and the activity finishes.
			if (fm.getBackStackEntryCount() > 0) {	
				fm.popBackStack();
			} else {
				finish();
			}
			return true;

		case R.id.mail:
			
			// Login is checked again at tap time, because the menu item's visibility depends only
			// on the user id.
			if (PrefActivity.getUserLoggedInStatus(this)) {
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.profile_message_dialog);
				dialog.setTitle("Messaging");
				dialog.show();

				TextView tvBMHeader = (TextView) dialog.findViewById(R.id.tvMessageHeader);
				tvBMHeader.setText("Send " + userName + " a quick thought!");
				tvBMHeader.setTypeface(TypeFace.get(this, "roboto_light"));

				final EditText etMessage = (EditText) dialog.findViewById(R.id.etBriefMessage);

				Button bSendBriefMessage = (Button) dialog.findViewById(R.id.bSendBriefMessage);
				bSendBriefMessage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						briefMessage = etMessage.getText().toString();							
						// An empty field shows a toast and keeps the dialog open, while
						// whitespace-only text is sent. The task reads briefMessage when it runs,
						// so the field is assigned before execute.
						if (briefMessage.equals(""))
						{
							Toast.makeText(ProfileActivity.this, "Please add something first.", Toast.LENGTH_SHORT).show();							
						} else {	
							new BriefMessageTask().execute();
							dialog.dismiss();
						}
					}
				});						
			} else {				
				Toast.makeText(this, "You must log in first", Toast.LENGTH_SHORT).show();
			}		
						
			return true;
	
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
    public void onBackPressed() {       
        if (fm.getBackStackEntryCount() > 0) {	
		fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

	private class BriefMessageTask extends AsyncTask<String, String, Void> {
		/**
		 * Stays false if any exception is thrown or the response code is not 200, so the toast
		 * then reports failure.
		 */
		private boolean sent;

		@Override
		protected Void doInBackground(String... params) {
			String url_select = "https://www.rating-app.example/includes_mc_php/profile_send-brief-message.php";
			try {
				URL url = new URL(url_select);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setUseCaches(false);
				conn.setAllowUserInteraction(false);

				conn.setRequestMethod("POST");

				conn.setDoOutput(true);
				conn.setRequestProperty("Content-length", "0");
				
				String charset = "UTF-8";	
				// The body is an URL-encoded form; for example, the message "hi there" becomes
				// "message=hi+there".
				String s = "message=" + URLEncoder.encode(briefMessage, charset);				
				s += "&message_from_user=" + URLEncoder.encode(PrefActivity.getLoggedInUserName(ProfileActivity.this), charset);
				s += "&message_to_user=" + URLEncoder.encode(userName, charset);
				// After encoding, the body is pure ASCII, so this byte count matches what the
				// PrintWriter writes.
				conn.setFixedLengthStreamingMode(s.getBytes().length);

				PrintWriter out = new PrintWriter(conn.getOutputStream());
				out.print(s);
				out.close();
				// getResponseCode completes the request and waits for the status; only 200 counts
				// as sent.
				sent = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			} catch (Exception e) {  
				// Failures are only logged, and onPostExecute still runs and shows the failure
				// toast.
				e.printStackTrace(); 
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			Toast.makeText(ProfileActivity.this, sent ? "Message sent!" : "The message could not be sent.", Toast.LENGTH_SHORT).show();
		}

	}
}
