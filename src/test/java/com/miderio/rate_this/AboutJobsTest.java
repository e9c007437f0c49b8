/*
 * Robolectric tests of the About screen. Each test reaches the screen through the main screen's
 * options menu, taps preference rows by key, and checks the intents or dialogs those taps produce.
 * openAbout builds the main activity, clicks the about menu item and builds AboutActivity from the
 * intent that click started. tap returns the next activity the About screen started, so each tap's
 * intent has to be read before the next tap.
 */
package com.miderio.rate_this;

import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutJobsTest extends AppTestBase {

    /** Opens About as the user does: the main screen's options menu. */
    private static AboutActivity openAbout() {
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.about);
        // getNextStartedActivity takes the intent off the queue, so it is read once and passed
        // straight to the new controller.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return about;
    }

    /** Taps the preference's row in the fragment's list; returns what it started. */
    private static Intent tap(AboutActivity about, String key) {
        PreferenceFragment f = (PreferenceFragment) about.getFragmentManager().findFragmentByTag("about_frag");
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // The list's items are the Preference objects themselves, so matching getKey finds the
            // row. If no row has the key, nothing starts and tap returns whatever the queue holds,
            // which can be null.
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void aboutOpensPrivacyPolicyMailChooserAndSite() {
        AboutActivity about = openAbout();
        assertEquals("About MyndCast", ((TextView) about.findViewById(R.id.toolbarTitle)).getText().toString());

        assertEquals(PrivacyPolicy.class.getName(), tap(about, "privacy_policy").getComponent().getClassName());

        Intent chooser = tap(about, "Contact");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT, and that inner intent holds
        // the action and the address list.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@appmaker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent site = tap(about, "dev_site");
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.appmaker.example/android-apps/", site.getDataString());
    }

    @Test
    public void openSourceShowsTheLicenceUntilItsButton() {
        AboutActivity about = openAbout();
        // OpenSource starts no activity; it shows a dialog, so the result of tap is ignored and
        // the dialog is read as the latest one shown.
        tap(about, "OpenSource");

        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        assertEquals("License Agreement", shadowOf(licence).getTitle());
        // The dialog's own button closes it, and isShowing then turns false.
        licence.findViewById(R.id.bOpenSource).performClick();
        assertFalse(licence.isShowing());
    }

    @Test
    public void privacyPolicyShowsItsTextAndUpClosesIt() {
        AboutActivity about = openAbout();
        // The intent from tapping privacy_policy is built into a real PrivacyPolicy activity, so
        // its title, text and up button can be checked.
        PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class, tap(about, "privacy_policy"))
                .setup().get();

        assertEquals("Privacy Policy", policy.getSupportActionBar().getTitle());
        assertEquals(policy.getString(R.string.privacy_policy_text),
                ((TextView) policy.findViewById(R.id.tvPrivacyPolicyWords)).getText().toString());
        ArrayList<View> up = new ArrayList<>();
        // The toolbar's up button has no id to find it by, so it is looked up by its content
        // description.
        policy.getWindow().getDecorView().findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        assertTrue(policy.isFinishing());
    }
}
