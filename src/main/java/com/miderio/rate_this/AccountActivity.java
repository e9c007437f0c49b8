/*
 * Lets the signed-in user change username, password, email and hometown, deactivate the account,
 * and toggle email notifications. Each button handler reads its EditText into a field of the
 * activity and validates it. It then starts an AsyncTask that reads that field in doInBackground,
 * posts it to settings.php through MyndCast.getData, and reports the reply in onPostExecute. The
 * fields are the only channel between a click and its task, so each must be set before execute()
 * is called. Username changes and deactivation first ask for confirmation in an AlertDialog.
 */
package com.miderio.rate_this;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {
	
	/**
	 * These fields are inputs shared with the background tasks. Each is written by a click handler
	 * on the UI thread just before the matching task starts, and read in that task's
	 * doInBackground.
	 */
	private String UpdateUsername;
	private String Pass;
	private String ConfirmPass;
	private String NewEmail;
	private String NewHometown;
	/**
	 * The notification setting is sent as the string "1" for on or "0" for off.
	 */
	private String NToggle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard closed when the screen opens, even though the layout holds several
		// EditTexts.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.settings);
		setupActionBar();
		
		Button UpdateUsernameButton = (Button) findViewById(R.id.adminUsername);
		final Button UpdatePassword = (Button) findViewById(R.id.adminPass);
		final Button UpdateEmail = (Button) findViewById(R.id.adminEmail);
		final Button DeleteProfile = (Button) findViewById(R.id.adminDelete);
        final Button UpdateHometown = (Button) findViewById(R.id.adminHometown);
        ToggleButton tb = (ToggleButton) findViewById(R.id.toggleButtonNotify);
        // The toggle starts from the global MyndCast.notify flag. It is set before the listener is
        // attached, so no request is sent for the initial state.
        if (MyndCast.notify){
        	tb.setChecked(true);
        }
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The branch tests the global flag rather than isChecked and flips it. For
				// example, with notify true it calls setNotifyOff, sets NToggle to "0" and sends
				// that to the server.
				if (MyndCast.notify){
					MyndCast.setNotifyOff();
					Toast.makeText(AccountActivity.this, "Email Notifications Off", Toast.LENGTH_SHORT).show();
		        	NToggle = "0";
		        	new NotifyToggle().execute();	        
		        } else {
		        	MyndCast.setNotifyOn();
		        	Toast.makeText(AccountActivity.this, "Email Notifications On", Toast.LENGTH_SHORT).show();
		        	NToggle = "1";
		        	new NotifyToggle().execute();	        	
		        	}

			}

			});
        final EditText HometownField = (EditText) findViewById(R.id.etAdminHometown);
		final EditText UserNameField = (EditText) findViewById(R.id.etAdminUserName);
		final EditText PasswordField = (EditText) findViewById(R.id.etAdminPass);
		final EditText ConfirmPasswordField = (EditText) findViewById(R.id.etAdminConfirmPass);
		final EditText EmailField = (EditText) findViewById(R.id.etAdminEmail);
		
        
		UpdateUsernameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The name is stored in the field rather than a local because AdminUpdateUsername
				// reads it later, when the task runs.
				UpdateUsername = UserNameField.getText().toString();
				if (!UpdateUsername.equals("")) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							AccountActivity.this);

					alertbox.setMessage("Are you sure you want to change your username? If someone else chooses the same name, you may not be able to get it back!");

					alertbox.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

									// The task starts only from OK, after the user confirms.
									// Clearing the EditText afterwards does not affect the
									// request, because the text was already copied into
									// UpdateUsername.
									new AdminUpdateUsername().execute();
									UserNameField.setText("");

									InputMethodManager imm = (InputMethodManager) getSystemService(
											INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											UserNameField.getWindowToken(), 0);

								}

							});

					// Cancelling sends nothing and leaves the typed name in the field.
					alertbox.setNegativeButton("Nevermind",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					alertbox.show();

				} else {
					Toast.makeText(AccountActivity.this, "Please Enter a new Username First",
							Toast.LENGTH_SHORT).show();
				}

			}

		});

		UpdatePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Both values go into fields because AdminPasswordTask sends the password and its
				// confirmation.
				Pass = PasswordField.getText().toString();
				ConfirmPass = ConfirmPasswordField.getText().toString();

				// Checks run in order: both fields filled, then equal, then at least 6 characters.
				// For example, "abc12" typed twice passes the first two checks and fails only the
				// length check, showing the 6-character message.
				if (!Pass.equals("")
						&& !ConfirmPass.equals("")) {
					if (Pass.equals(ConfirmPass)) {
						if (Pass.length() >= 6) {
						new AdminPasswordTask().execute();
						// This toast appears as soon as the task starts; the server's own reply is
						// shown separately when the task's onPostExecute runs.
						Toast.makeText(AccountActivity.this, "Password Updated",
								Toast.LENGTH_SHORT).show();
						PasswordField.setText("");
						ConfirmPasswordField.setText("");
						
						InputMethodManager imm = (InputMethodManager) getSystemService(
								INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								UserNameField.getWindowToken(), 0);
						} else {
							Toast.makeText(AccountActivity.this, "Your Password needs to be at least 6 char's.",
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(AccountActivity.this, "Your Passwords Do Not Match.",
								Toast.LENGTH_SHORT).show();
									}
				} else {
					Toast.makeText(AccountActivity.this, "Please Do Not Leave Password Fields Blank",
							Toast.LENGTH_SHORT).show();
				}

			}

		});

		UpdateEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only emptiness is checked before the address is sent. An empty field shows a
				// prompt and starts no task.
				NewEmail = EmailField.getText().toString();
				if (!NewEmail.equals("")) {
				new AdminEmailTask().execute();
				Toast.makeText(AccountActivity.this, "Email Changed",
						Toast.LENGTH_LONG).show();
				EmailField.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						EmailField.getWindowToken(), 0);
				} else
				Toast.makeText(AccountActivity.this, "Please Enter an Email First",
						Toast.LENGTH_LONG).show();
			}
		});
		
		UpdateHometown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// As with email, only emptiness is checked. A non-empty value is sent, and the
				// field is cleared and the keyboard hidden.
				NewHometown = HometownField.getText().toString();
				if (!NewHometown.equals("")) {
				new AdminHometowntask().execute();
				Toast.makeText(AccountActivity.this, "Hometown Updated",
						Toast.LENGTH_LONG).show();
				HometownField.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						HometownField.getWindowToken(), 0);
				} else {
					Toast.makeText(AccountActivity.this, "Please Enter a Place First",
							Toast.LENGTH_LONG).show();
				}

			}

		});
		
				DeleteProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					// Deactivation needs no typed input; the dialog is the only guard before the
					// request is sent.
					AlertDialog.Builder alertbox = new AlertDialog.Builder(AccountActivity.this);

					alertbox.setMessage("Are you sure you want to deactivate your account? If you proceed, all of your history that you leave behind will remain, but you will no longer be able to log in with this username.  You may contact the admins to reopen the account.");

					alertbox.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface arg0,
										int arg1) {

									// finish() is called right after the task starts, so the user
									// leaves this screen without waiting for the server's answer.
									new AdminDeleteProfileTask().execute();
									Toast.makeText(AccountActivity.this, "Profile will be deleted After Logging Out",
											Toast.LENGTH_LONG).show();
									finish();
									
								}
										
							});

					alertbox.setNegativeButton("Nevermind",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					alertbox.show();
				}
		});
	}
	
	private void setupActionBar() {
		// getSupportActionBar returns null when the theme supplies no action bar, hence the check
		// before configuring it.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("User Account");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up button pressed: close this screen.
			finish();
			handled = true;
			break;

		default:
			// Items other than Up go to the superclass so its default menu handling still applies.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

		
	/**
	 * Sends the new username under the key updateUsername. Unlike the other tasks, it interprets
	 * the server's JSON "message" code itself instead of passing the reply to getJSONMessage.
	 */
	private class AdminUpdateUsername extends AsyncTask<String, String, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background work finishes.
		 */
		String result = "";

		@Override
		protected Void doInBackground(String... params) {

			Map<String, String> map = new HashMap<String, String>();
			map.put("updateUsername", UpdateUsername);
			result = MyndCast.getData("settings.php", map, AccountActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			String message = "";
			// If the reply is not valid JSON or lacks "message", a generic toast is shown and
			// message stays "". That value matches no case below, so nothing more happens.
			try {
				message = new JSONObject(result).getString("message");
			} catch (JSONException e) {
				Toast.makeText(AccountActivity.this, "There was a problem!", Toast.LENGTH_SHORT)
						.show();

			} catch (ParseException e) {
				e.printStackTrace();
			}

			// The codes mean: "1" for success, "2" for a generic error and "3" for a name already
			// taken. Any other value is ignored.
			switch (message) {
			case ("1"):
				// On success the new name is also saved locally through PrefActivity, so the rest
				// of the app shows the changed username.
				PrefActivity.setLoggedInUserName(AccountActivity.this, UpdateUsername);
				Toast.makeText(AccountActivity.this, "Your Account Has Been Changed!",
						Toast.LENGTH_SHORT).show();
				break;
			case ("2"):
				Toast.makeText(
						AccountActivity.this,
						"There was an error, please try again!",
						Toast.LENGTH_SHORT).show();
				break;
			case ("3"):
				Toast.makeText(AccountActivity.this, "That Username already exists!",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
	/**
	 * Sends the password and its confirmation under newPassword and confirmPassword;
	 * MyndCast.getJSONMessage shows the reply.
	 */
	private class AdminPasswordTask extends AsyncTask<String, String, Void> {
		private String result;

		@Override
		protected Void doInBackground(String... params) {

			Map<String, String> map = new HashMap<String, String>();
			map.put("newPassword", Pass);
			map.put("confirmPassword", ConfirmPass);
			result = MyndCast.getData("settings.php", map, AccountActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			MyndCast.getJSONMessage(result, AccountActivity.this);
		}
	}
	
	/**
	 * Sends the new address under newEmail; the reply is shown by getJSONMessage.
	 */
	private class AdminEmailTask extends AsyncTask<String, String, Void> {
		private String result;

		@Override
		protected Void doInBackground(String... params) {

			Map<String, String> map = new HashMap<String, String>();
			map.put("newEmail", NewEmail);
			result = MyndCast.getData("settings.php", map, AccountActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {			
			MyndCast.getJSONMessage(result, AccountActivity.this);
		}
	}
	
	/**
	 * Sends the new hometown under newHometown; the reply is shown by getJSONMessage.
	 */
	private class AdminHometowntask extends AsyncTask<String, String, Void> {
		private String result;

		@Override
		protected Void doInBackground(String... params) {

			Map<String, String> map = new HashMap<String, String>();
			map.put("newHometown", NewHometown);
			result = MyndCast.getData("settings.php", map, AccountActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			MyndCast.getJSONMessage(result, AccountActivity.this);
		}
	}

	/**
	 * Sends deleteAccount=true. No user-entered value is needed, so no activity field is read.
	 */
	private class AdminDeleteProfileTask extends AsyncTask<String, String, Void> {
		private String result;

		@Override
		protected Void doInBackground(String... params) {

			Map<String, String> map = new HashMap<String, String>();
			map.put("deleteAccount", "true");
			result = MyndCast.getData("settings.php", map, AccountActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			MyndCast.getJSONMessage(result, AccountActivity.this);
		}

	}
	
	/**
	 * Sends the NToggle value under nToggle. The local MyndCast flag was already flipped in the
	 * toggle listener before this task starts.
	 */
	private class NotifyToggle extends AsyncTask<String, String, Void> {
		String result = "";

		@Override
		protected Void doInBackground(String... params) {

			Map<String, String> map = new HashMap<String, String>();
			map.put("nToggle", NToggle);
			result = MyndCast.getData("settings.php", map, AccountActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			MyndCast.getJSONMessage(result, AccountActivity.this);
		}

	}


}
