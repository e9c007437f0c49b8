/*
 * Robolectric tests of the account flows, run against the stub server that AppTestBase starts and
 * reseeds. Each test drives the real activities by typing into fields, clicking views and passing
 * results between activities. It then checks toasts, views, the stored preferences and the
 * server's records in Data. Helpers follow every click with idle, so results posted to the main
 * thread reach the screen before the assertions run. Some tests collect background tasks in a list
 * to run network work at chosen moments, and two poll with short sleeps for work done on other
 * threads.
 */
package com.miderio.rate_this;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in, forgot login, Google sign-in, settings, account, points and the widget. */
public class AccountJobsTest extends AppTestBase {

    /**
     * The application context, whose shared preferences hold the logged-in user and the push
     * registration id that the tests check.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup takes the activity through create, start and resume; idle then lets the results of its
     * first loads, which are posted to the main thread, reach the views.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return a;
    }

    /**
     * Only the most recent toast is seen, so each assertion must come right after the action that
     * shows its message, before another toast replaces it.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /**
     * Presses the positive button of the newest AlertDialog, for the steps that ask for
     * confirmation before sending.
     */
    private static void ok() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Fills the five fields in the order of ids. f needs at least five values and any extra are
     * ignored, which lets registerShowsEachServerCode pass six-column rows with the expected toast
     * last.
     */
    private static void register(Activity a, String... f) {
        int[] ids = {R.id.etRegUsername, R.id.etRegEmail, R.id.etRegPasswordOne, R.id.etRegPasswordTwo, R.id.etHometown};
        for (int i = 0; i < ids.length; i++) {
            type(a, ids[i], f[i]);
        }
        click(a, R.id.bRegisterNow);
    }

    private static void logInAs(Activity login, String name, String password) {
        type(login, R.id.loginUsername, name);
        type(login, R.id.loginPassword, password);
        click(login, R.id.btnLogin);
    }

    @Test
    public void registerLogsTheNewUserInAndTheWidgetShowsTheName() {
        // The controller is kept so the main screen can be paused, stopped and brought back, as
        // when the user leaves it for the login screen.
        ActivityController<MainFragmentActivity> ctrl = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        idle();
        MainFragmentActivity main = ctrl.get();
        click(main, R.id.llProfileWidget);
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        ctrl.pause().stop();
        LoginActivity login = open(LoginActivity.class, toLogin);
        click(login, R.id.btnLinkToRegisterScreen);
        RegisterActivity reg = open(RegisterActivity.class, shadowOf(login).getNextStartedActivity());

        register(reg, "erin", "erin@mail.example", "erin1", "erin1", "Oslo");
        // The five-character password erin1 is refused with this message, and the screen stays
        // open for the second try.
        assertEquals("Password must be at least 6 char's long.", toast());

        // the network is slow: the login's reply comes after the main screen is back
        List<Runnable> network = new ArrayList<>();
        // Each background task is put in network instead of run, so the test decides when the
        // registration reply and the later replies arrive.
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        register(reg, "erin", "erin@mail.example", "erin12", "erin12", "Oslo");
        // Runs only the first queued task; after idle its reply has shown the set-up toast and
        // closed the register screen.
        network.remove(0).run();
        idle();
        assertEquals("Setting up account...", toast());
        assertTrue(reg.isFinishing());
        // The login screen is reported as cancelled and the main screen restarted while queued
        // tasks still wait, so the remaining replies must update a screen that was stopped and
        // resumed.
        shadowOf(main).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
        ctrl.restart().resume();
        idle();
        // Drains the queue one task at a time, idling after each, so a task queued by an earlier
        // reply also runs.
        while (!network.isEmpty()) {
            network.remove(0).run();
            idle();
        }

        // The hometown typed in the form must reach the new user's record on the server.
        assertEquals("Oslo", Data.user("erin").hometown);
        assertFalse(Data.cleartext.contains("register_user.php"));
        assertFalse(Data.cleartext.contains("login.php"));
        // The id stored on the device must be the one the server gave the new user, and the widget
        // must show the name and the starting rank.
        assertEquals(Data.user("erin").id, PrefActivity.getLoggedInUserId(main));
        assertEquals("erin", text(main, R.id.tvWidgetName));
        assertEquals("Newbie", text(main, R.id.tvWidgetRank));
    }

    @Test
    public void registerShowsEachServerCode() {
        RegisterActivity reg = open(RegisterActivity.class, null);
        // Each row holds the five field values and then the expected toast. The username is used
        // as the assertion message, so a failure names its case, for example the row with a blank
        // username.
        String[][] cases = {
            {"erin", "", "erin12", "erin12", "Oslo", "Please fill in top 5 fields"},
            {" ", "erin@mail.example", "erin12", "erin12", "Oslo", "There was an error, please try again."},
            {"erin", "erin@mail.example", "erin12", "erin21", "Oslo", "Your passwords do not match."},
            {"Bob", "erin@mail.example", "erin12", "erin12", "Oslo", "That username already exists."},
            {"erin", "Alice@mail.example", "erin12", "erin12", "Oslo", "That email address is already being used."},
            {"erin", "erin.mail.example", "erin12", "erin12", "Oslo", "That email address is not valid, silly."}};
        for (String[] c : cases) {
            register(reg, c);
            assertEquals(c[0], c[5], toast());
        }
        // With no active network the form is refused: no user erin is created and the register
        // screen stays open.
        network(null);
        register(reg, "erin", "erin@mail.example", "erin12", "erin12", "Oslo");
        assertEquals("No network detected!  Try again later.", toast());
        assertNull(Data.user("erin"));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void logInFromTheWidgetStoresTheUserAndRegistersForPush() {
        MainFragmentActivity main = open(MainFragmentActivity.class, null);
        click(main, R.id.llProfileWidget);
        // Opened for a result, so the login screen's result can later be passed back to the main
        // screen.
        IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = open(LoginActivity.class, toLogin.intent);

        // network returns the previous NetworkInfo so it can be restored after the offline case.
        NetworkInfo on = network(null);
        logInAs(login, "alice", "alicepass2");
        assertEquals("No network detected!  Try again later.", toast());
        network(on);

        logInAs(login, "alice", "alicepass");
        // A wrong password shows the error and leaves the login screen open.
        assertEquals("Wrong Password or Username.", toast());
        assertFalse(login.isFinishing());

        // cBox is clicked before the successful login; the fresh login screen at the end of the
        // test must then open with the username filled in.
        click(login, R.id.cBox);
        logInAs(login, "alice", "alicepass2");
        assertEquals("You are Logged in!", toast());
        assertTrue(login.isFinishing());
        // 2 and 95 are alice's id and score as seeded on the stub server.
        assertEquals(2, PrefActivity.getLoggedInUserId(app));
        assertEquals(95, PrefActivity.getLoggedInUserScore(app));
        // The push registration id is kept in the GCM preferences file and must equal the id the
        // server stored for user 2.
        String regId = app.getSharedPreferences("GCM", 0).getString("registration_id", "");
        assertFalse(regId.isEmpty());
        assertEquals(regId, Data.user(2).regId);

        // The login screen's own result code and intent are passed back to the main screen, whose
        // widget then shows alice and her level.
        shadowOf(main).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals("alice", text(main, R.id.tvWidgetName));
        assertEquals("Level 2", text(main, R.id.tvWidgetLevel));

        LoginActivity again = open(LoginActivity.class, null);
        assertEquals("alice", text(again, R.id.loginUsername));
    }

    @Test
    public void forgotLoginChecksTheAddressAndTheServerMailsTheLogin() throws InterruptedException {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.btnEmailLogin);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = (EditText) dialog.findViewById(R.id.etAddEmail);

        click(dialog.findViewById(R.id.bSendLogin));
        assertEquals("Please add something first.", toast());
        email.setText("alice.mail.example");
        click(dialog.findViewById(R.id.bSendLogin));
        assertEquals("Not a valid email address.", toast());
        email.setText("alice@mail.example");
        click(dialog.findViewById(R.id.bSendLogin));
        assertEquals("Your Login is being emailed to you!", toast());
        assertFalse(dialog.isShowing());

        // The server's mail is sent off the main thread, so the test polls every 100 ms for at
        // most 5 s (50 tries) before checking that exactly one mail arrived.
        for (int i = 0; i < 50 && Data.mails.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, Data.mails.size());
        assertEquals("alice@mail.example", Data.mails.get(0).to);
        assertTrue(Data.mails.get(0).body.contains("alice"));
    }

    @Test
    public void googleSignInLogsTheAccountInOverHttpsAndDisconnectCloses() {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.sign_in_button);
        // A cancelled result from the sign-in intent must give the failure toast and log nobody
        // in.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("There was a problem signing into your Google account!", toast());

        click(login, R.id.sign_in_button);
        // The result intent carries the account's id, display name, email and photo address as
        // extras for the login screen to read.
        Intent account = new Intent().putExtra("id", "g-4711").putExtra("displayName", "Erin Gee")
                .putExtra("email", "erin@mail.example").putExtra("photoUrl", "https://photos.example/erin.jpg");
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, account);
        idle();

        assertEquals("You are signed in!", toast());
        Data.User u = Data.user("Erin Gee");
        assertEquals("g-4711", u.gId);
        assertEquals("erin@mail.example", u.email);
        assertEquals(u.id, PrefActivity.getLoggedInUserId(app));
        // A successful sign-in opens the main screen and finishes the login screen.
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        LoginActivity again = open(LoginActivity.class, null);
        click(again, R.id.sign_in_button);
        // The second account has no photoUrl extra, and sign-in must still create its user.
        Intent noPhoto = new Intent().putExtra("id", "g-4712").putExtra("displayName", "Finn")
                .putExtra("email", "finn@mail.example");
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, noPhoto);
        idle();
        assertEquals("g-4712", Data.user("Finn").gId);
        // Disconnect runs on the screen where the second account is signed in, and it closes that
        // screen.
        click(again, R.id.tvDisconnectAccount);
        assertTrue(toast().startsWith("Google Account Disconnected."));
        assertTrue(again.isFinishing());
    }

    /**
     * Counts stored search queries by querying the suggestion provider's query path with empty
     * typed text, which the tests expect to match every stored query. The cursor is closed by
     * try-with-resources.
     */
    private static int historySize() {
        Uri uri = Uri.parse("content://" + MyCustomSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, new String[] {""}, null)) {
            return c.getCount();
        }
    }

    /**
     * Finds the row whose item is the very Preference object for key, compared by identity. It
     * clicks that row with its view and id so the fragment's click handling runs as on a device,
     * then idles for any reply.
     */
    private static void clickPreference(Activity settings, String key) {
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settings_frag");
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == f.findPreference(key)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        idle();
    }

    @Test
    public void settingsClearsHistoryOpensAccountAndLogsOut() throws InterruptedException {
        logIn(app, 2, "alice", 95);
        // Creating GCM stores a registration id on the device, and the next lines check that the
        // server holds the same id.
        new GCM(app);
        String regId = app.getSharedPreferences("GCM", 0).getString("registration_id", "");
        assertEquals(regId, Data.user(2).regId);
        // The main screen starts with one search and then gets a second, so two queries end up in
        // the history.
        ActivityController<MainFragmentActivity> ctrl = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "alien")).setup();
        ctrl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "guinness"));
        idle();
        // Queries are stored on another thread, so the test polls every 100 ms for up to 5 s until
        // both are in.
        for (int i = 0; i < 50 && historySize() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, historySize());

        MainFragmentActivity main = ctrl.get();
        shadowOf(main).clickMenuItem(R.id.settings);
        IntentForResult toSettings = shadowOf(main).getNextStartedActivityForResult();
        // The menu click may leave other started activities in the queue; those are skipped until
        // the one with request code 1001 turns up.
        while (toSettings.requestCode != 1001) {
            toSettings = shadowOf(main).getNextStartedActivityForResult();
        }
        SettingsActivity settings = open(SettingsActivity.class, toSettings.intent);

        clickPreference(settings, "search_history");
        assertEquals("Search History Cleared", toast());
        // Clearing the search history must leave the provider with no stored queries.
        assertEquals(0, historySize());

        clickPreference(settings, "user_settings");
        assertEquals(AccountActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        clickPreference(settings, "log_out");
        // Logging out clears the registration id on the server and in the GCM preferences, and
        // finishes the settings screen.
        assertNull(Data.user(2).regId);
        assertEquals("", app.getSharedPreferences("GCM", 0).getString("registration_id", ""));
        assertTrue(settings.isFinishing());
        // The main screen gets the settings result and must then show the logged-out widget text.
        shadowOf(main).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertFalse(PrefActivity.getUserLoggedInStatus(app));
        assertEquals("Login", text(main, R.id.tvWidgetName));
    }

    @Test
    public void accountChangesReachTheServer() {
        logIn(app, 2, "alice", 95);
        // Email notifications are switched on first, so the toggle starts checked.
        MyndCast.setNotifyOn();
        AccountActivity a = open(AccountActivity.class, null);
        // An HTML gateway error page is not a JSON reply, and getJSONMessage must answer false for
        // it.
        assertFalse(MyndCast.getJSONMessage("<html>502 Bad Gateway</html>", a));

        // Clicking with an empty username field only warns; the rename happens further down after
        // a name is typed.
        click(a, R.id.adminUsername);
        assertEquals("Please Enter a new Username First", toast());
        type(a, R.id.etAdminUserName, "alicia");
        click(a, R.id.adminUsername);
        // The username change asks for confirmation; ok presses its positive button, and both the
        // device and the server then hold the new name.
        ok();
        assertEquals("Your Account Has Been Changed!", toast());
        assertEquals("alicia", PrefActivity.getLoggedInUserName(app));
        assertEquals("alicia", Data.user(2).name);

        type(a, R.id.etAdminPass, "newpass9");
        type(a, R.id.etAdminConfirmPass, "newpass9");
        click(a, R.id.adminPass);
        assertEquals("Your password was changed.", toast());
        assertEquals("newpass9", Data.user(2).password);

        type(a, R.id.etAdminEmail, "alicia@mail.example");
        click(a, R.id.adminEmail);
        type(a, R.id.etAdminHometown, "Lisbon");
        click(a, R.id.adminHometown);
        assertEquals("alicia@mail.example", Data.user(2).email);
        assertEquals("Lisbon", Data.user(2).hometown);

        // The toggle sends each change: off and then on again, with the server's notify flag
        // following both times.
        ToggleButton notify = (ToggleButton) a.findViewById(R.id.toggleButtonNotify);
        assertTrue(notify.isChecked());
        click(notify);
        assertEquals("Email Notifications Off", toast());
        assertFalse(Data.user(2).notify);
        click(notify);
        assertTrue(notify.isChecked());
        assertTrue(Data.user(2).notify);
    }

    @Test
    public void accountPasswordChecksRunInOrderAndUsernameCodesShow() {
        logIn(app, 2, "alice", 95);
        AccountActivity a = open(AccountActivity.class, null);
        // The three cases show the order of the checks: a blank field first, then a mismatch, then
        // the length. The server's password stays alicepass2 through all three.
        String[][] passwords = {
            {"abc12", "", "Please Do Not Leave Password Fields Blank"},
            {"abc12", "abc13", "Your Passwords Do Not Match."},
            {"abc12", "abc12", "Your Password needs to be at least 6 char's."}};
        for (String[] p : passwords) {
            type(a, R.id.etAdminPass, p[0]);
            type(a, R.id.etAdminConfirmPass, p[1]);
            click(a, R.id.adminPass);
            assertEquals(p[2], toast());
        }
        assertEquals("alicepass2", Data.user(2).password);

        type(a, R.id.etAdminUserName, "Bob");
        click(a, R.id.adminUsername);
        ok();
        assertEquals("That Username already exists!", toast());
        // With the stored username cleared, the rename comes back with the generic error, and the
        // server keeps alice as the name.
        PrefActivity.clearLoggedInUserName(app);
        type(a, R.id.etAdminUserName, "alicia");
        click(a, R.id.adminUsername);
        ok();
        assertEquals("There was an error, please try again!", toast());
        assertEquals("alice", Data.user(2).name);
    }

    @Test
    public void deactivatedAccountCanNoLongerLogIn() {
        // 3, bob and 48 match bob's seeded record on the stub server.
        logIn(app, 3, "bob", 48);
        AccountActivity a = open(AccountActivity.class, null);
        click(a, R.id.adminDelete);
        ok();
        assertEquals("Your account was deactivated.", toast());
        assertTrue(a.isFinishing());

        // The stored name is cleared so the login screen opens empty; bob's password bobpass33 is
        // then refused because the account is deactivated.
        PrefActivity.clearLoggedInUserName(app);
        LoginActivity login = open(LoginActivity.class, null);
        logInAs(login, "bob", "bobpass33");
        assertEquals("Wrong Password or Username.", toast());
    }

    @Test
    public void ratingReviewAndCommentShowPointsAndTheWidgetFollowsTheServer() {
        // The score is set to 74 on both the server and the device. The rating's +1 gives 75,
        // shown as Level 2 and Regular; the review's +10 gives 85; the comment's +2 gives 87.
        Data.user(2).score = 74;
        logIn(app, 2, "alice", 74);
        // An ACTION_VIEW intent with the item name as data and the id 5 in EXTRA_DATA_KEY opens
        // the main screen on that item's rate and review page.
        Intent pick = new Intent(Intent.ACTION_VIEW, Uri.parse("Jaws")).putExtra(SearchManager.EXTRA_DATA_KEY, "5");
        MainFragmentActivity main = open(MainFragmentActivity.class, pick);
        assertEquals("Newbie", text(main, R.id.tvWidgetRank));

        // A DPAD_RIGHT key press raises the rating bar by one step, which sends a rating just as a
        // touch would.
        main.findViewById(R.id.rbRateItem).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals("+1 point!", toast());
        assertEquals("Level 2", text(main, R.id.tvWidgetLevel));
        assertEquals("Regular", text(main, R.id.tvWidgetRank));

        // The long review earns 10 points here, more than the 3 that the short review earns in
        // ItemJobsTest.
        type(main, R.id.etRateReview, "A shark, a small town and three men in a boat: every scene is tight, "
                + "and the score still makes people afraid of the water today.");
        click(main, R.id.bRateReview);
        assertEquals("+10 points!", toast());
        assertEquals(85, Data.user(2).score);

        ListView reviews = ((ListFragment) main.getFragmentManager().findFragmentByTag("rate_review")).getListView();
        // Position 0 of the list is the rate header, so position 1 is the first review; its block
        // opens the comments screen.
        View row = reviews.getAdapter().getView(1, null, reviews);
        click(row.findViewById(R.id.rlReviewBlock));
        CommentActivity comments = open(CommentActivity.class, shadowOf(main).getNextStartedActivity());
        click(comments, R.id.fabBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etComment)).setText("Agreed.");
        click(dialog.findViewById(R.id.ibSubmitComment));
        assertEquals("+2 points!", toast());
        assertEquals(87, Data.user(2).score);
        // 87 is still within the Regular rank, so the widget's rank stays the same.
        assertEquals("Regular", text(main, R.id.tvWidgetRank));
    }
}
