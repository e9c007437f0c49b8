/*
 * Drives ProfileActivity and the main screen's user features through Robolectric against the
 * stubserver Data store. The features are own and other profiles, follow and unfollow, fan and
 * following lists, user items, the profile picture's gallery, camera, crop, upload and delete
 * paths, permission requests, the admin's brief message and the top-users search. Each test logs a
 * user in, opens screens through the helpers, clicks views or menu items and calls idle() before
 * asserting. It checks both the views and the server-side records in Data. Two tests hold
 * background tasks in a list with ShadowPausedAsyncTask.overrideExecutor, so they can choose when
 * those tasks run.
 */
package com.miderio.rate_this;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miderio.rate_this.profile.ProfileActivity;
import com.miderio.rate_this.profile.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileJobsTest extends AppTestBase {

    /**
     * setup() runs the activity through create, start and resume; the controller is returned so a
     * test can later pause, stop and destroy that one activity.
     */
    private static ActivityController<ProfileActivity> open(Intent i) {
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, i).setup();
        idle();
        return c;
    }

    /** A profile opened from a user list, as UserFragment and FollowFragment open it. */
    private static ProfileActivity profile(long id, String name) {
        // The id goes in as a long extra, the type that getLongExtra("userIdprofile", 0) reads
        // back from intents the app starts.
        return open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("userprofile", name).putExtra("userIdprofile", id)).get();
    }

    private static MainFragmentActivity main() {
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        idle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    private static void tap(ListView l, int pos) {
        // A fresh row view is built for the click, along with the adapter's item id for that
        // position, so the list's item-click listener runs just as for a real tap.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getAdapter().getItemId(pos));
        idle();
    }

    /** Names of a user list, each with the level and title its row shows. */
    private static List<String> users(ListView l) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a new row each time, so every string
            // reflects that row's own bindings.
            View row = l.getAdapter().getView(i, null, l);
            // Each entry joins username, level text and title with single spaces, for example "bob
            // 01 Newbie".
            out.add(((User) l.getItemAtPosition(i)).username + " " + ((TextView) row.findViewById(R.id.tvTopUserLevel)).getText()
                    + " " + ((TextView) row.findViewById(R.id.tvTopUserTitle)).getText());
        }
        return out;
    }

    private static void grantPictureAccess() {
        // Without these grants the picture tap shows the "Permissions Required" dialog instead of
        // the picture menu.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Taps the profile picture; returns the dialog it shows (the menu, or the permission question). */
    private static AlertDialog tapPicture(Activity a) {
        a.findViewById(R.id.ibPP).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog menu) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            out.add(menu.getListView().getItemAtPosition(i).toString());
        }
        return out;
    }

    private static Intent nextForResult(Activity a) {
        // Each call takes the next intent started for a result, so the picture tests call it again
        // after each receiveResult to reach the next screen.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void ownProfileFromTheDrawerShowsStatsAndReviewsAndOpensOne() {
        logIn(RuntimeEnvironment.getApplication(), 2, "alice", 74);
        // The login score and the server's score for user 2 are both 74, so the profile shows
        // level "1"; the next test sets 75 and sees level "2".
        Data.user(2).score = 74;
        MainFragmentActivity main = main();
        // The drawer's profile widget starts ProfileActivity, and that started intent is opened as
        // the profile under test.
        main.findViewById(R.id.llProfileWidget).performClick();
        ProfileActivity a = open(shadowOf(main).getNextStartedActivity()).get();

        assertEquals("alice", text(a, R.id.tvProfileName));
        assertEquals("Portland", text(a, R.id.tvProfileHometown));
        assertEquals("1", text(a, R.id.tvProfileLevel));
        assertEquals("Newbie", text(a, R.id.tvProfileRank));
        assertEquals("FOLLOWING\n1", text(a, R.id.bUserFollowing));
        assertEquals("FANS\n2", text(a, R.id.bUserFans));
        // The follow button is hidden on one's own profile.
        assertEquals(View.GONE, a.findViewById(R.id.bProfileFollow).getVisibility());
        ListView l = list(a);
        assertEquals(4, l.getCount()); // the header and alice's three reviews, newest first
        assertEquals("The Matrix", ((Review) l.getItemAtPosition(1)).item);

        // Position 2 is the second review because the header takes position 0, so the intent
        // carries position 1, review id 4 and item "Alien".
        tap(l, 2);
        Intent comments = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(4, comments.getLongExtra("reviewId", 0));
        assertEquals("Alien", comments.getStringExtra("item"));
        assertEquals(1, comments.getIntExtra("position", -1));
    }

    @Test
    public void followAskingBeforeUnfollowChangesTheServerAndTheActivityTab() {
        logIn(RuntimeEnvironment.getApplication(), 4, "carol", 12);
        Data.user(2).score = 75;
        ProfileActivity a = profile(2, "alice");
        assertEquals("2", text(a, R.id.tvProfileLevel));
        assertEquals("FANS\n2", text(a, R.id.bUserFans));

        // The first click on an unfollowed profile follows at once with no dialog; the server then
        // has follower 4 to followed 2.
        a.findViewById(R.id.bProfileFollow).performClick();
        idle();
        assertEquals("YOU'RE A FAN!", text(a, R.id.bProfileFollow));
        assertTrue(Data.follows.stream().anyMatch(f -> f.follower == 4 && f.followed == 2));
        // Reopening alice's profile reads the fan count again: it went from 2 to 3.
        assertEquals("FANS\n3", text(profile(2, "alice"), R.id.bUserFans));
        MainFragmentActivity main = main();
        // The Activity tab is found as the FollowingFragment in the main screen's fragment
        // manager; it now lists three reviews, led by one of alice's.
        ListView activityTab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FollowingFragment).map(f -> ((ListFragment) f).getListView()).findFirst().get();
        assertEquals(3, activityTab.getCount());
        assertEquals("alice", ((Review) activityTab.getItemAtPosition(0)).username);

        // Clicking while already a fan asks first; the negative button leaves the follow in place.
        a.findViewById(R.id.bProfileFollow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(Data.follows.stream().anyMatch(f -> f.follower == 4 && f.followed == 2));
        a.findViewById(R.id.bProfileFollow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the positive button, no follow by user 4 remains at all.
        assertFalse(Data.follows.stream().anyMatch(f -> f.follower == 4));
        assertEquals("FOLLOW  +", text(a, R.id.bProfileFollow));
    }

    @Test
    public void followGoesToTheProfileShownAfterAnotherProfileWasOpened() {
        logIn(RuntimeEnvironment.getApplication(), 4, "carol", 12);
        ProfileActivity alice = profile(2, "alice");
        // another profile opened over it (as from a commenter's name) and closed again
        ActivityController<ProfileActivity> bob = open(new Intent(alice, ProfileActivity.class)
                .putExtra("userprofile", "bob").putExtra("userIdprofile", 3L));
        // The second profile is fully destroyed before alice's follow button is clicked; the
        // follow must still go to id 2, not to id 3.
        bob.pause().stop().destroy();

        alice.findViewById(R.id.bProfileFollow).performClick();
        idle();
        assertTrue(Data.follows.stream().anyMatch(f -> f.follower == 4 && f.followed == 2));
        assertFalse(Data.follows.stream().anyMatch(f -> f.follower == 4 && f.followed == 3));
    }

    @Test
    public void fansAndFollowingListsOpenProfilesAndBackReturns() {
        logIn(RuntimeEnvironment.getApplication(), 4, "carol", 12);
        ProfileActivity a = profile(2, "alice");
        // The fans list opens inside the same activity, so its title and list are found in the
        // profile activity itself.
        a.findViewById(R.id.bUserFans).performClick();
        idle();
        assertEquals("Fans", text(a, R.id.tvFollowUserTitle));
        // List rows show the level with two digits ("01"), while the profile header shows it
        // without padding ("1").
        assertEquals(List.of("bob 01 Newbie", "admin 03 Critic"), users(list(a)));

        tap(list(a), 0);
        // Row 0 is bob, so the started intent carries id 3.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(3, i.getLongExtra("userIdprofile", 0));
        ActivityController<ProfileActivity> bob = open(i);
        assertEquals("bob", text(bob.get(), R.id.tvProfileName));
        bob.get().onBackPressed();
        bob.pause().stop().destroy();

        shadowOf(a).clickMenuItem(android.R.id.home); // the toolbar's up arrow
        idle();
        assertEquals("alice", text(a, R.id.tvProfileName));
        a.findViewById(R.id.bUserFollowing).performClick();
        idle();
        assertEquals("Following", text(a, R.id.tvFollowUserTitle));
        assertEquals(List.of("bob 01 Newbie"), users(list(a)));
        // Back from the following list returns to alice's profile and does not finish the
        // activity.
        a.onBackPressed();
        idle();
        assertEquals("alice", text(a, R.id.tvProfileName));
        assertFalse(a.isFinishing());
    }

    @Test
    public void userItemsShowTheirStatsAndItems() {
        ProfileActivity a = profile(2, "alice");
        a.findViewById(R.id.bUserItems).performClick();
        idle();
        // Alice's counts are 6 ratings, 3 reviews and 3 items; the list has 4 rows, a header plus
        // those three items, with "Alien" first after the header.
        assertEquals("6 ratings.  Prefers rating Movies.", text(a, R.id.tvRatingsCount));
        assertEquals("3 reviews.  Prefers discussing Movies.", text(a, R.id.tvProfileFavTalk));
        assertEquals("Has added 3 items.", text(a, R.id.tvProfileItemCount));
        ListView l = list(a);
        assertEquals(4, l.getCount());
        assertEquals("Alien", ((Item) l.getItemAtPosition(1)).item);

        // counts of one are left out, and one item is "item"
        a = profile(4, "carol");
        a.findViewById(R.id.bUserItems).performClick();
        idle();
        assertEquals("2 ratings.  Prefers rating Beer.", text(a, R.id.tvRatingsCount));
        assertEquals("Prefers discussing Beer.", text(a, R.id.tvProfileFavTalk));
        // Carol's list has a header and this one item, the 2 rows the next test expects.
        assertEquals("Has added 1 item.", text(a, R.id.tvProfileItemCount));
    }

    @Test
    public void userItemsOfTwoProfilesLoadingAtOnceEachShowTheirOwn() {
        List<Runnable> network = new ArrayList<>();
        // Background tasks are queued in the list instead of run, so both profiles start their
        // item loads before either load finishes.
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        ProfileActivity alice = profile(2, "alice");
        alice.findViewById(R.id.bUserItems).performClick();
        idle();
        ProfileActivity carol = profile(4, "carol");
        carol.findViewById(R.id.bUserItems).performClick();
        idle();
        // The queued loads run in the order they were started, alice's first.
        while (!network.isEmpty()) {
            network.remove(0).run();
        }
        idle();
        assertEquals(4, list(alice).getCount());
        // Alice's progress header must be hidden and her rows kept, even though carol's load
        // started after hers.
        assertEquals(View.GONE, alice.findViewById(R.id.linlaHeaderProgress).getVisibility());
        assertEquals(2, list(carol).getCount());
    }

    @Test
    public void pictureFromTheGalleryIsCroppedUploadedServedAsACircleAndDeleted() throws Exception {
        grantPictureAccess();
        // External storage is reported as mounted for the gallery path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        logIn(RuntimeEnvironment.getApplication(), 2, "alice", 95);
        ProfileActivity a = profile(2, "alice");
        AlertDialog menu = tapPicture(a);
        assertEquals(List.of("Pick From Gallery", "Capture Picture", "Delete Picture"), items(menu));
        shadowOf(menu).clickOnItem(0);
        idle();

        Intent pick = nextForResult(a);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The gallery result carries the picked content uri, which must come back as the crop
        // intent's data.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        Intent crop = nextForResult(a);
        assertEquals(picked, crop.getData());
        // The crop's EXTRA_OUTPUT is a file uri; the test writes a 300×300 JPEG to its path before
        // answering the crop.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) { // what the crop screen saves
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        idle();
        // A RESULT_OK crop uploads that file, so the server's picture for user 2 is non-empty.
        assertTrue(Data.profilePics.get(2L).length > 0);

        // served back: Picasso loads it on its own threads into the picture of a profile opened again
        ImageView pp = (ImageView) profile(2, "alice").findViewById(R.id.ibPP);
        // The wait is at most 100 rounds of 50 ms, about five seconds, for a BitmapDrawable that
        // was not created from the usericon placeholder.
        for (int k = 0; k < 100 && !(pp.getDrawable() instanceof BitmapDrawable
                && shadowOf(pp.getDrawable()).getCreatedFromResId() != R.drawable.usericon); k++) { // past the placeholder
            Thread.sleep(50);
            idle();
        }
        Bitmap shown = ((BitmapDrawable) pp.getDrawable()).getBitmap();
        // The served picture must be square and not decoded straight from a stream.
        assertEquals(shown.getWidth(), shown.getHeight());
        assertNull(shadowOf(shown).getCreatedFromStream()); // drawn anew by CircularTransform

        // Menu item 2 is "Delete Picture"; it removes the server copy, shows a toast and sets the
        // usericon_t drawable.
        shadowOf(tapPicture(a)).clickOnItem(2);
        idle();
        assertNull(Data.profilePics.get(2L));
        assertEquals("Your picture was deleted.", ShadowToast.getTextOfLatestToast());
        ImageView own = (ImageView) a.findViewById(R.id.ibPP);
        assertEquals(R.drawable.usericon_t, shadowOf(own.getDrawable()).getCreatedFromResId());

        // a crop given up sends nothing, not the file the last crop saved
        shadowOf(tapPicture(a)).clickOnItem(0);
        idle();
        shadowOf(a).receiveResult(nextForResult(a), Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The canceled crop returns a null intent, and the server must still have no picture.
        shadowOf(a).receiveResult(nextForResult(a), Activity.RESULT_CANCELED, null);
        idle();
        assertNull(Data.profilePics.get(2L));
    }

    @Test
    public void photoFromTheCameraIsCroppedThenUploaded() {
        grantPictureAccess();
        logIn(RuntimeEnvironment.getApplication(), 2, "alice", 95);
        ProfileActivity a = profile(2, "alice");
        // the media store that keeps the photo (Robolectric has none)
        Uri stored = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // The camera path inserts into the media store, and the crop's input and output must both
        // be that stored uri.
        shadowOf(a.getContentResolver()).registerOutputStream(stored, new ByteArrayOutputStream());
        shadowOf(tapPicture(a)).clickOnItem(1);
        idle();

        Intent camera = nextForResult(a);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // The camera returns its photo as a Bitmap under the "data" extra, here 160×120.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        idle();
        Intent crop = nextForResult(a);
        assertEquals(stored, crop.getData());
        assertEquals(stored, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, stored));
        idle();
        assertNotNull(Data.profilePics.get(2L));
    }

    /** Answers the system's permission screen the way it returns to the app. */
    private static void answerPermissions(Activity a, int result) {
        Intent ask = nextForResult(a);
        // The permissions are requested in this order, storage then camera; the reply below must
        // give one result per name.
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), List.of(names));
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result}));
        idle();
    }

    @Test
    public void pictureMenuAsksForMissingPermissionsAndOpensOnceGranted() {
        logIn(RuntimeEnvironment.getApplication(), 2, "alice", 95);
        ProfileActivity a = profile(2, "alice");
        // With no permissions granted, the picture tap shows the "Permissions Required" dialog
        // instead of the menu.
        AlertDialog ask = tapPicture(a);
        assertEquals("Permissions Required", shadowOf(ask).getTitle());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts the system request; answering both as denied shows the denial
        // toast, and no menu appears.
        answerPermissions(a, PackageManager.PERMISSION_DENIED);
        assertEquals("Some or All Permission Denied by User Needed to Complete This Action!",
                ShadowToast.getTextOfLatestToast());

        tapPicture(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The grant is applied before the answer, so when the app checks again after the result it
        // finds both permissions.
        grantPictureAccess();
        answerPermissions(a, PackageManager.PERMISSION_GRANTED);
        // Once granted, the picture menu opens with its three items.
        assertEquals(3, items((AlertDialog) ShadowDialog.getLatestDialog()).size());
    }

    @Test
    public void onlyTheAdminSendsABriefMessageAndNotAnEmptyOne() {
        logIn(RuntimeEnvironment.getApplication(), 2, "alice", 95);
        ProfileActivity a = profile(3, "bob");
        // The mail item is hidden for alice (id 2) and visible only once the admin (id 1) is
        // logged in.
        assertFalse(((Toolbar) a.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(R.id.mail).isVisible());

        logIn(RuntimeEnvironment.getApplication(), 1, "admin", 160);
        a = profile(3, "bob");
        Toolbar bar = (Toolbar) a.findViewById(R.id.my_awesome_toolbar);
        assertTrue(bar.getMenu().findItem(R.id.mail).isVisible());
        bar.getMenu().performIdentifierAction(R.id.mail, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Send bob a quick thought!", ((TextView) d.findViewById(R.id.tvMessageHeader)).getText().toString());
        d.findViewById(R.id.bSendBriefMessage).performClick();
        // An empty message only toasts, and the dialog stays open.
        assertEquals("Please add something first.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        ((EditText) d.findViewById(R.id.etBriefMessage)).setText("Welcome aboard!");
        List<Runnable> network = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        d.findViewById(R.id.bSendBriefMessage).performClick();
        // The toast is unchanged because the send waits in the queued list; running it produces
        // "Message sent!".
        assertEquals("Please add something first.", ShadowToast.getTextOfLatestToast()); // not sent yet
        network.remove(0).run();
        idle();
        assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
        assertFalse(Data.cleartext.contains("profile_send-brief-message.php"));
        // The server records sender, recipient and text, here "admin bob Welcome aboard!".
        assertEquals("admin bob Welcome aboard!", Data.briefMessages.get(0).from + " "
                + Data.briefMessages.get(0).to + " " + Data.briefMessages.get(0).message);
    }

    @Test
    public void topUsersBySearchOfTwoLettersOrMoreAndBack() {
        MainFragmentActivity main = main();
        ((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(R.id.top_users, 0);
        idle();
        ListFragment users = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(List.of("admin 03 Critic", "alice 02 Regular", "bob 01 Newbie", "dave 01 Newbie",
                "carol 01 Newbie"), users(users.getListView()));

        EditText search = (EditText) main.findViewById(R.id.actvSearchForUser);
        // Two letters filter the list to matching users; a single letter brings back all five.
        search.setText("ca");
        idle();
        assertEquals(List.of("carol 01 Newbie"), users(users.getListView()));
        search.setText("c");
        idle();
        assertEquals(5, users.getListView().getCount());

        NetworkInfo on = network(null);
        search.setText("ca");
        idle();
        search.setText("c");
        idle();
        assertEquals(0, users.getListView().getCount());
        network(on);
        search.setText("");
        idle();

        // Row 1 is alice, so the started ProfileActivity intent carries "alice" and id 2.
        tap(users.getListView(), 1);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("alice", i.getStringExtra("userprofile"));
        assertEquals(2, i.getLongExtra("userIdprofile", 0));
    }
}
