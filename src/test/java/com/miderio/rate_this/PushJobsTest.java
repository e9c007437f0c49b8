/*
 * Robolectric tests drive the push path end to end: a GCM receive broadcast carrying a "message"
 * extra is sent, the service the app's receiver starts is built and its onHandleIntent is run by
 * hand, and the posted notifications are then read back from the shadow NotificationManager.
 * Comment, like and follower messages each get a notification of their own with a "notify" extra
 * on its tap intent. Activity messages all stack into notification id 1. The static
 * MyndCast.events list is shared by every test, so it is reset before each one and checked to be
 * emptied by dismissing or tapping.
 */
package com.miderio.rate_this;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.miderio.rate_this.profile.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushJobsTest extends AppTestBase {

    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // MyndCast.events is static and outlives a single test, so it is replaced here; several
        // tests assert it is empty after a dismiss or a tap.
        MyndCast.events = new ArrayList<>();
    }

    /** GCM hands the message to the receiver; the service it starts runs as the host would run it. */
    private void push(String message) {
        // setPackage makes the broadcast explicit to this app's package, so only the app's own
        // receiver gets it.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        app.sendBroadcast(gcm.putExtra("message", message));
        // Lets the queued broadcast reach the receiver before the service it started is taken from
        // the shadow queue.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly and synchronously, so every notification is already
        // posted when push returns and the callers can assert at once.
        Robolectric.buildIntentService(GcmMCIntentService.class, started).create().get().onHandleIntent(started);
    }

    /** The posted notification whose text is the message. */
    private Notification shown(String message) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so equals never throws; if no
            // notification matches, null is returned and the caller's dereference fails the test.
            if (message.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    private static String notifyExtra(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent().getStringExtra("notify");
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static List<String> lines(Notification n) {
        List<String> lines = new ArrayList<>();
        CharSequence[] cs = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The null check makes a notification without inbox lines yield an empty list instead of
        // throwing.
        for (int i = 0; cs != null && i < cs.length; i++) {
            lines.add(cs[i].toString());
        }
        return lines;
    }

    @Test
    public void commentLikeAndFollowerMessagesEachShowOnTheirOwn() {
        // Each pair is the pushed message and the "notify" extra its tap intent must carry.
        String[][] pushes = {{"alice commented on your review of Alien", "notify2"},
                {"bob likes your review of Up", "notify4"}, {"You have a new follower: carol", "notify3"}};
        for (String[] p : pushes) {
            push(p[0]);
            Notification n = shown(p[0]);
            assertEquals("MyndCast", title(n));
            assertEquals(p[1], notifyExtra(n.contentIntent));
        }
        // None of these three kinds touches the activity stack: the events list stays empty and id
        // 1 is never posted.
        assertTrue(MyndCast.events.isEmpty());
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void activityMessagesStackWithMoreFromEight() {
        push("alice rated Alien");
        assertEquals("MyndCast", title(shadowOf(nm).getNotification(1)));

        // The second activity message turns id 1 into the stack: the title changes, the lines hold
        // the older message, and number counts both.
        push("bob is now following carol");
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("MyndCast Activity", title(n));
        assertEquals(Arrays.asList("alice rated Alien"), lines(n));
        assertEquals(2, n.number);
        assertEquals("Recent MyndCast Notifications", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));

        // Items 3 to 7 bring the stack to seven events, and the summary is still the default.
        for (int i = 3; i <= 7; i++) {
            push("dave rated item " + i);
        }
        assertEquals("Recent MyndCast Notifications",
                shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        // At eight events the summary becomes "+1 more...", the lines are capped at seven, and the
        // text is the newest message, all still in one notification.
        push("dave rated item 8");
        n = shadowOf(nm).getNotification(1);
        assertEquals("+1 more MyndCast events...", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals(7, lines(n).size());
        assertEquals("dave rated item 8", n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void uncheckingNotificationsInSettingsPostsNothing() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settings_frag");
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicking the row whose preference key is "notify" toggles notifications off; the row
            // view is not needed, so null is passed.
            if ("notify".equals(((android.preference.Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }

        push("alice commented on your review of Alien");
        push("alice rated Alien");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void dismissingTheStackClearsItsEvents() throws Exception {
        push("alice rated Alien");
        push("bob rated Jaws");

        // deleteIntent is what a swipe-dismiss fires; sending it and idling runs its handler.
        shadowOf(nm).getNotification(1).deleteIntent.send();
        idle();

        assertTrue(MyndCast.events.isEmpty());
        push("carol rated Up");
        // With the events cleared, the next activity message shows alone with the plain title
        // again, not as a stack.
        assertEquals("MyndCast", title(shadowOf(nm).getNotification(1)));
    }

    @Test
    public void tappingOpensMainWithItsNotifyExtra() throws Exception {
        logIn(app, 2, "alice", 95);
        push("bob commented on your review of Up");
        // The comment's PendingIntent is kept before the activity pushes, so its own "notify"
        // extra is still what gets tapped after the stack forms.
        PendingIntent comment = shown("bob commented on your review of Up").contentIntent;
        push("bob rated Jaws");
        push("carol rated Up");

        comment.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), tapped.getComponent().getClassName());
        // Built with the tapped Intent, the main screen clears the events and, for a comment tap
        // with alice logged in, opens her own profile (id 2).
        ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class, tapped).setup();
        idle();
        assertTrue(MyndCast.events.isEmpty());
        Intent profile = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2L, profile.getLongExtra("userIdprofile", 0));

        push("dave rated Alien");
        // Tapping the stack goes in through newIntent on the running main screen; it clears the
        // events and starts nothing.
        shadowOf(nm).getNotification(1).contentIntent.send();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(MyndCast.events.isEmpty());
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        PrefActivity.clearLoggedInUserName(app);
        // After logout, even a like's tap starts no screen.
        push("carol likes your review of Alien");
        shown("carol likes your review of Alien").contentIntent.send();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
