/*
 * Runs the login screen and offers three routes: a username and password that LoginCheckTask
 * checks through MyndCast.getData, a Google sign-in whose account details GooglePlusSignInTask
 * posts to a login script, and an email dialog whose address EmailLogin posts so the login can be
 * mailed out. Both sign-in tasks parse a JSON reply with success, username, user_id and score
 * fields. On success they store the user through PrefActivity, construct a GCM and close the
 * screen. A checkbox keeps the typed username in the "UsernameCheckBox" preferences file so
 * onCreate can refill it next time. The static loginActivityInstance, set in onCreate, lets the
 * static LoginCheckTask set the result of this screen and finish it.
 */
package com.miderio.rate_this;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks so the Google sign-in button can route to onClick, and for connection
 * failures because enableAutoManage registers this activity as its failure listener.
 */
public class LoginActivity extends AppCompatActivity implements  View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener
{

    //Login Check
    private String username;
    /**
     * Both fields are read from the text fields on each login tap and handed to LoginCheckTask;
     * username is also read when the checkbox is ticked.
     */
    private String password;

    //Checkbox to save user login
    private SharedPreferences saveUsername;

    private static final String TAG = "LoginActivity";
    /**
     * Request code that onActivityResult uses to pick out the Google sign-in reply.
     */
    private static final int RC_SIGN_IN = 0;

    //Google sign-in client
    private GoogleApiClient mGoogleApiClient;

    //Forgot Login
    private String emailOfUser;

    /**
     * Holds the most recent LoginActivity created, so LoginCheckTask can set its result and finish
     * it without being an inner class.
     */
    private static Activity loginActivityInstance = null;

    /**
     * Used both as the request code for RegisterActivity and as the result code LoginCheckTask
     * sets after a successful login.
     */
    private static final int RESULT_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Assigned before any listener can start a LoginCheckTask, so the task finds this instance
        // when it completes.
        loginActivityInstance = this;
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // The title stays empty because the custom toolbarTitle TextView below shows the heading
        // in its own typeface.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView toolBarTV = findViewById(R.id.toolbarTitle);
        toolBarTV.setTypeface(TypeFace.get(this,"bpreplay") );
        toolBarTV.setText(R.string.login_to_myndcast );

        // Requesting email and profile makes the account carry the email, display name and photo
        // URL that GooglePlusSignInTask sends.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and sends
        // unresolved connection failures to onConnectionFailed on this activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        findViewById(R.id.sign_in_button).setOnClickListener(this);

        final EditText etEmail = findViewById(R.id.loginUsername);
        final EditText etPassword = findViewById(R.id.loginPassword);
        TextView loginUsername = findViewById(R.id.tvLoginUsername);
        TextView loginPassword = findViewById(R.id.tvLoginPassword);
        loginPassword.setTypeface(TypeFace.get(this, "roboto_light"));
        loginUsername.setTypeface(TypeFace.get(this, "roboto_light"));

        Button bRegister = findViewById(R.id.btnLinkToRegisterScreen);
        bRegister.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
                // RESULT_LOGIN is passed as the request code for the registration screen.
                startActivityForResult(i, RESULT_LOGIN);
                finish();
            }
        });

        final TextView bDisconnect = findViewById(R.id.tvDisconnectAccount);
        bDisconnect.setTypeface(TypeFace.get(this, "roboto_light"));
        bDisconnect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                revokeGplusAccess();
            }
        });
        if(mGoogleApiClient!=null && mGoogleApiClient.isConnected())
        {
            bDisconnect.setVisibility(View.VISIBLE);
        }
        bDisconnect.setVisibility(View.VISIBLE);

        Button bEmailInfo = findViewById(R.id.btnEmailLogin);
        bEmailInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Dialog dialog = new Dialog(LoginActivity.this);
                dialog.setContentView(R.layout.forgotlogin);
                dialog.setTitle("Enter Email Address");
                dialog.show();

                final EditText etInsert = dialog.findViewById(R.id.etAddEmail);
                Button bInsert = dialog.findViewById(R.id.bSendLogin);
                bInsert.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Stored in a field rather than a local because EmailLogin reads
                        // emailOfUser on its background thread.
                        emailOfUser = etInsert.getText().toString();

                        if(emailOfUser.equals(""))
                        {
                            Toast.makeText(getBaseContext(), "Please add something first.", Toast.LENGTH_SHORT).show();
                        }else if(!emailOfUser.contains("@")||!emailOfUser.contains("."))
                        {
                            Toast.makeText(getBaseContext(), "Not a valid email address.", Toast.LENGTH_SHORT).show();
                        }else
                        {
                            // The dialog closes and the toast shows at once; the task reports no
                            // outcome, so the user sees the same message whether or not the
                            // request succeeds.
                            new EmailLogin().execute();
                            dialog.dismiss();
                            Toast.makeText(getBaseContext(), "Your Login is being emailed to you!", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            }
        });


        CheckBox cb = findViewById(R.id.cBox);
        // If the stored value is "sam", the username field is filled with "sam" and the box starts
        // ticked; an empty stored value leaves both untouched.
        saveUsername = getSharedPreferences("UsernameCheckBox", Context.MODE_PRIVATE);
        String PrefUser;
        PrefUser = saveUsername.getString("UsernameCheckBox","");
        if(!PrefUser.equals(""))
        {
            etEmail.setText(PrefUser);
            cb.setChecked(true);
        }
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    // Takes the field's text at the moment of ticking; later edits are saved only
                    // when the login button is pressed.
                    username = etEmail.getText().toString();

                    SharedPreferences.Editor editor1 = saveUsername.edit();
                    // Clearing first leaves the preferences file holding just this one key.
                    editor1.clear();
                    editor1.putString("UsernameCheckBox",username);
                    editor1.apply();
                }
                if (isChecked == false)
                {
                    // Unticking removes the saved username entirely, so the next launch starts
                    // with an empty field.
                    SharedPreferences.Editor editor1 = saveUsername.edit();
                    editor1.clear();
                    editor1.apply();
                }
            }
        });
        Button BLogin = findViewById(R.id.btnLogin);
        BLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                username = etEmail.getText().toString();
                password = etPassword.getText().toString();
                if(cb.isChecked())
                {
                    // Keeps the stored username in step with the one actually submitted while the
                    // box stays ticked.
                    saveUsername.edit().putString("UsernameCheckBox",username).apply();
                }

                // Passing this activity as the context lets the task show its progress dialog over
                // this screen.
                new LoginCheckTask(LoginActivity.this,username,password).execute();

            }
        });
    }

    /**
     * Connection failures are ignored here; the disconnect path reports a missing connection on
     * its own.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onClick(View v)
    {
        // Only the Google sign-in button is routed here; the other buttons have their own
        // anonymous listeners.
        switch (v.getId()) {
            case R.id.sign_in_button:
                signIn();
                break;
        }
    }

    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, such as RESULT_LOGIN, reach only the superclass.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * A failed or cancelled Google sign-in shows a toast; a success goes on to the server login.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // The task's constructor reads the account on the UI thread, before any background
            // work starts.
            new GooglePlusSignInTask(LoginActivity.this, result).execute();
        } else {
            Toast.makeText(getBaseContext(),"There was a problem signing into your Google account!",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Revoking is attempted only while the client is connected; the callback then shows a message
     * and closes the screen.
     */
    private void revokeGplusAccess()
    {
        // revoke access to google account
        if (mGoogleApiClient.isConnected()) {
            Log.i("AUTH_DEBUG", "Attempting to revoke access...");
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    Log.d(TAG, status.toString());
                    Toast.makeText(getBaseContext(), "Google Account Disconnected.  You may sign back in without losing any previous user data.  Goodbye.", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        } else
        {
            Toast.makeText(getBaseContext(), "You need to be connected first.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            //Home button at top left
            case android.R.id.home:
                // Handles the up arrow enabled in onCreate by closing the screen.
                finish();
                return true;

            //every other button on this menu
            default:
                // Returning false lets other handlers process items this screen does not know.
                return false;
        }
    }

    /**
     * Declared as an inner class so onPostExecute can use LoginActivity.this to open the main
     * screen and finish this one. Its constructor copies everything it needs from the Google
     * account so the background step only builds and sends the request.
     */
    public class GooglePlusSignInTask extends AsyncTask<String, String, Void>
    {
        private final Context mContext;
        private final String gPlusProfilePicPath;
        private final String gId;
        private final String username;
        private final String password;
        private StringBuilder result;
        private final String gEmail;

        public GooglePlusSignInTask(Context c, GoogleSignInResult result)
        {
            GoogleSignInAccount acct = result.getSignInAccount();
            // A missing photo URL becomes an empty string so URLEncoder.encode always gets a
            // non-null value.
            gPlusProfilePicPath = acct.getPhotoUrl() == null ? "" : acct.getPhotoUrl().toString();
            mContext = c;
            username = acct.getDisplayName();
            gEmail = acct.getEmail();
            // Google accounts send this fixed string in place of a password typed by the user.
            password = "--gplus-unset";
            gId = acct.getId();
        }
        @Override
        protected Void doInBackground(String... params)
        {
            URL url;
            String url_select = "https://ratings.example/includes_rate/app_scripts/login.php";

            // myDeviceModel stays null when Build.MODEL is null.
            String myDeviceModel = null;
            if(Build.MODEL!=null)
            {
                myDeviceModel = Build.MODEL;
            }

            try {
                url = new URL(url_select);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-length", "0");
                String charset = "UTF-8";

                // Builds a form-encoded body; each value is encoded as UTF-8, so a display name
                // "Ann Lee" is sent as "Ann+Lee".
                String query =  "profilePicURL=" + URLEncoder.encode(gPlusProfilePicPath, charset);
                query += "&device=" + URLEncoder.encode(myDeviceModel, charset);
                query += "&username=" + URLEncoder.encode(username, charset);
                query += "&password=" + URLEncoder.encode(password, charset);
                query += "&gId=" + URLEncoder.encode(gId, charset);
                query += "&email=" + URLEncoder.encode(gEmail, charset);

                // The length comes from the encoded query, which contains only ASCII after
                // URLEncoder, so the byte count equals the character count whatever the default
                // charset.
                conn.setFixedLengthStreamingMode(query.getBytes().length);

                //send the POST out
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(query);
                out.close();

                // Reads the reply line by line and joins the lines without separators into result,
                // which onPostExecute parses as one JSON object.
                BufferedReader in = new BufferedReader( new InputStreamReader(conn.getInputStream()));
                result = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                {
                    result.append(inputLine);
                }
                in.close();
            }catch (Exception e)
            {
                // After any failure result may be null or only partly read; onPostExecute then
                // ends in one of its catch blocks.
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void v)
        {
            JSONObject jsonObject;
            try
            {
                // With a null result this call throws a NullPointerException, which the final
                // catch turns into the unknown-error toast.
                Log.d("result", result.toString());
                jsonObject = new JSONObject(result.toString());
                // All four fields are read before success is checked, so a reply missing any of
                // them throws JSONException even when the login failed.
                String success = jsonObject.getString("success");
                String usernameLogin = jsonObject.getString("username");
                int userId = jsonObject.getInt("user_id");
                int score = jsonObject.getInt("score");
                // Only the string "0" counts as failure; any other value is treated as signed in.
                if(success.equals("0"))
                {
                    Toast.makeText(mContext,"Wrong Password or Username.",Toast.LENGTH_SHORT).show();
                }else
                {
                    Toast.makeText(mContext,"You are signed in!",Toast.LENGTH_SHORT).show();
                    PrefActivity.setLoggedInUserId(mContext, userId);
                    PrefActivity.setUserLoggedInStatus(mContext, true);
                    PrefActivity.setLoggedInUserName(mContext, usernameLogin);
                    PrefActivity.setLoggedInUserScore(mContext, score);

                    new GCM(LoginActivity.this);

                    Intent i = new Intent(LoginActivity.this, MainFragmentActivity.class);
                    startActivity(i);
                    // Finishing removes the login screen so Back from the main screen does not
                    // return to it.
                    finish();
                }
            } catch (JSONException e1)
            {
                Toast.makeText(mContext,"There was a JSON error in signing in",Toast.LENGTH_SHORT).show();
                e1.printStackTrace();
            } catch (ParseException e1)
            {
                e1.printStackTrace();
            } catch (Exception e)
            {
                Toast.makeText(mContext,"There was an unknown error in signing in",Toast.LENGTH_SHORT).show();
            }

        }
    }
    /**
     * Sends only the email field and never reads the reply, so nothing it learns reaches the user.
     */
    private class EmailLogin extends AsyncTask<String, String, Void>
    {

        @Override
        protected Void doInBackground(String... params)
        {
            URL url;
            String url_select = "https://ratings.example/includes_rate/app_scripts/sendloginbyemail.php";

            try {
                url = new URL(url_select);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(false);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-length", "0");
                String charset = "UTF-8";

                String query = "email=" + URLEncoder.encode(emailOfUser, charset);

                conn.setFixedLengthStreamingMode(query.getBytes().length);

                //send the POST out
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(query);
                out.close();
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }
    }
    /**
     * Declared static, so it reaches the login screen only through loginActivityInstance and works
     * with whatever context it is given. Its reply handling matches GooglePlusSignInTask, plus a
     * null check and a profile widget refresh.
     */
    public static class LoginCheckTask extends AsyncTask<String, String, Void>
    {
        private final Context mContext;
        private String result;
        private ProgressDialog pDialog;
        private final String username;
        private final String password;
        /**
         * Defaults to true, so the three-argument constructor always shows the progress dialog.
         */
        private boolean showDialog = true;

        public LoginCheckTask(Context c, boolean b, String u, String p)
        {
            mContext = c;
            showDialog = b;
            username = u;
            password = p;
        }

        public LoginCheckTask(Context c, String u, String p)
        {
            mContext = c;
            username = u;
            password = p;
        }
        @Override
        protected void onPreExecute()
        {
            // The dialog is created only when a context exists and showDialog is set; every
            // dismiss below repeats the same test, so pDialog is never touched when it was not
            // created.
            if(mContext!=null&&showDialog)
            {
                pDialog = new ProgressDialog(mContext);
                pDialog.setTitle("Please Wait");
                pDialog.setMessage("Logging in...");
                pDialog.show();
            }
        }
        @Override
        protected Void doInBackground(String... params)
        {
            // The device model, username and password go to login.php through MyndCast.getData,
            // which gets the context as well.
            String myDeviceModel = Build.MODEL;

            Map<String, String> map = new HashMap<String, String>();
            map.put("myDeviceModel", myDeviceModel);
            map.put("username", username);
            map.put("password", password);
            result = MyndCast.getData("login.php", map, mContext);

            return null;
        }
        protected void onPostExecute(Void v)
        {
            // A null result is handled first and treated as having no network, so the JSON parsing
            // below never sees null.
            if (result == null)
            {
                Toast.makeText(mContext,"No network detected!  Try again later.",Toast.LENGTH_SHORT).show();
                if(mContext!=null&&showDialog)
                {
                    pDialog.dismiss();
                }
                return;
            }
            JSONObject jsonObject;
            try
            {
                jsonObject = new JSONObject(result);
                String success = jsonObject.getString("success");
                String usernameLogin = jsonObject.getString("username");
                int userId = jsonObject.getInt("user_id");
                int score = jsonObject.getInt("score");
                if(success.equals("0"))
                {
                    Toast.makeText(mContext,"Wrong Password or Username.",Toast.LENGTH_SHORT).show();
                    if(mContext!=null&&showDialog)
                    {
                        pDialog.dismiss();
                    }
                }else
                {
                    Toast.makeText(mContext,"You are Logged in!",Toast.LENGTH_SHORT).show();
                    PrefActivity.setLoggedInUserId(mContext, userId);
                    PrefActivity.setUserLoggedInStatus(mContext, true);
                    PrefActivity.setLoggedInUserName(mContext, usernameLogin);
                    PrefActivity.setLoggedInUserScore(mContext, score);
                    // after registering, the main screen may already be showing again
                    MainFragmentActivity.updatedProfileWidget(mContext, true);

                    new GCM(mContext);

                    Intent in = new Intent();
                    // Sets RESULT_LOGIN on the login screen so an activity that started it for a
                    // result can tell the login succeeded.
                    loginActivityInstance.setResult(RESULT_LOGIN, in);
                    if(mContext!=null&&showDialog)
                    {
                        pDialog.dismiss();
                    }
                    loginActivityInstance.finish();


                }
            } catch (JSONException e1)
            {
                Toast.makeText(mContext,"There was an error in Logging in!.",Toast.LENGTH_SHORT).show();
                e1.printStackTrace();
            } catch (ParseException e1)
            {
                e1.printStackTrace();
            }
            // Runs after every path except the null one: a wrong password, a successful login or a
            // JSON error.
            if(mContext!=null&&showDialog)
            {
                pDialog.dismiss();
            }

        }

    }
}
