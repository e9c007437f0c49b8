/*
 * Registration screen that collects a username, an email, two password entries and a hometown. It
 * checks that all five are filled and that the password has at least six characters, then runs
 * RegTask. RegTask posts the fields to register_user.php through MyndCast.getData and reads a
 * numeric code from the reply's message field. Code 1 starts a login with the same credentials and
 * closes the screen, and codes 2 to 6 each show an error toast. The entered values pass from the
 * click handler to the task through instance fields.
 */
package com.miderio.rate_this;

import android.content.Intent;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * The click handler writes these and RegTask reads them on its worker thread; message is reset
     * at the start of each result.
     */
    private String username, email, password, passwordConfirm, hometown, message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is blanked because the custom toolbarTitle TextView shows the
        // heading.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView toolBarTV = (TextView)findViewById(R.id.toolbarTitle);
        toolBarTV.setTypeface(TypeFace.get(RegisterActivity.this,
                MyndCast.BPREPLAY));
        toolBarTV.setText(R.string.Register_Account);

        TextView regUser = (TextView)findViewById(R.id.tvRegUser);
        TextView regEmail = (TextView)findViewById(R.id.tvRegEmail);
        TextView regPass = (TextView)findViewById(R.id.tvRegPass);
        TextView regPass2 = (TextView)findViewById(R.id.tvRegPasswordConfirm);
        TextView regHome = (TextView)findViewById(R.id.tvRegHometown);
        TextView regPrivacy = (TextView)findViewById(R.id.tvRegPPDialog);
        regUser.setTypeface(TypeFace.get(RegisterActivity.this, MyndCast.ROBOTO_LIGHT));
        regEmail.setTypeface(TypeFace.get(RegisterActivity.this, MyndCast.ROBOTO_LIGHT));
        regPass.setTypeface(TypeFace.get(RegisterActivity.this, MyndCast.ROBOTO_LIGHT));
        regPass2.setTypeface(TypeFace.get(RegisterActivity.this, MyndCast.ROBOTO_LIGHT));
        regHome.setTypeface(TypeFace.get(RegisterActivity.this, MyndCast.ROBOTO_LIGHT));
        regPrivacy.setTypeface(TypeFace.get(RegisterActivity.this, MyndCast.ROBOTO_LIGHT));

        // Declared final so the anonymous click listener below can read them.
        final EditText etUserName, etEmail, etPasswordOne, etPasswordTwo, etHometown;
        etUserName = (EditText) findViewById(R.id.etRegUsername);
        etEmail = (EditText) findViewById(R.id.etRegEmail);
        etPasswordOne = (EditText) findViewById(R.id.etRegPasswordOne);
        etPasswordTwo = (EditText) findViewById(R.id.etRegPasswordTwo);
        etHometown = (EditText) findViewById(R.id.etHometown);

        Button bPrivacyPolicy = (Button) findViewById(R.id.bPrivacyPolicy);
        bPrivacyPolicy.setTypeface(TypeFace.get(RegisterActivity.this, MyndCast.ROBOTO_LIGHT));
        bPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this,
                        PrivacyPolicy.class);
                startActivity(intent);
            }
        });

        Button bRegisterNow = (Button) findViewById(R.id.bRegisterNow);
        bRegisterNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so each RegTask sends what was on screen when
                // the button was pressed.
                username = etUserName.getText().toString();
                email = etEmail.getText().toString();
                password = etPasswordOne.getText().toString();
                passwordConfirm = etPasswordTwo.getText().toString();
                hometown = etHometown.getText().toString();

                // Nothing is trimmed, so a field holding only spaces counts as filled.
                if (!username.equals("") && !email.equals("") &&
                        !password.equals("") && !passwordConfirm.equals("") &&
                        !hometown.equals("")) {
                    // Only the length is checked here: "abc12" shows the toast and "abc123" starts
                    // the task. Matching of the two entries is left to the reply's code 3.
                    if (password.length() >= 6) {
                        new RegTask().execute();
                    } else {
                        Toast.makeText(getBaseContext(),
                                "Password must be at least 6 char's long.",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Please fill in top 5 fields",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inner class, so it reads the outer activity's fields and context directly.
     */
    class RegTask extends AsyncTask<String, String, Void> {
        private String result;

        @Override
        protected Void doInBackground(String... urls) {
            String myDeviceModel = Build.MODEL;

            Map<String, String> map = new HashMap<>();
            map.put("username", username);
            map.put("email", email);
            map.put("password", password);
            map.put("passwordConfirm", passwordConfirm);
            map.put("hometown", hometown);
            map.put("device", myDeviceModel);

            // getData returns null when offline and an empty string when the request fails.
            result = MyndCast.getData("register_user.php", map,
                    RegisterActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            message = null;
            // Null here means getData found no network.
            if (result == null) {
                Toast.makeText(getBaseContext(), "No network detected!  Try again later.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject jsonObject;
                // An empty or non-JSON reply throws JSONException, which shows a toast and leaves
                // message null, so the method returns below.
                jsonObject = new JSONObject(result);

                message = jsonObject.getString("message");

            } catch (JSONException e1) {
                e1.printStackTrace();
                Toast.makeText(getBaseContext(), "There was a problem registering.",
                        Toast.LENGTH_LONG).show();
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            if (message == null) {
                return;
            }

            // Code 1 starts LoginActivity.LoginCheckTask with the username and password just
            // registered, then closes this screen at once. A code outside 1 to 6 shows nothing.
            if (message.equals("1")) {
                new LoginActivity.LoginCheckTask(RegisterActivity.this,
                        false, username, password).execute();
                Toast.makeText(getBaseContext(), "Setting up account...",
                        Toast.LENGTH_SHORT).show();
                RegisterActivity.this.finish();
            } else if (message.equals("2")) {
                Toast.makeText(getBaseContext(), "There was an error, please try again.",
                        Toast.LENGTH_LONG).show();
            } else if (message.equals("3")) {
                Toast.makeText(getBaseContext(), "Your passwords do not match.",
                        Toast.LENGTH_LONG).show();
            } else if (message.equals("4")) {
                Toast.makeText(getBaseContext(), "That username already exists.",
                        Toast.LENGTH_LONG).show();
            } else if (message.equals("5")) {
                Toast.makeText(getBaseContext(), "That email address is already being used.",
                        Toast.LENGTH_LONG).show();
            } else if (message.equals("6")) {
                Toast.makeText(getBaseContext(), "That email address is not valid, silly.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
