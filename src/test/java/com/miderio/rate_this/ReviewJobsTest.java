/*
 * Robolectric tests of the review screen (CommentActivity) as it is reached from the Home tabs,
 * from an item's review list and from profiles, checked against the stub server's lists in
 * stubserver.Data. Helpers build each screen, scroll rows into view and click them. start()
 * launches the Intent the source screen sent and stores it in opened, and back() hands the review
 * screen's result to that source, so a test can check that the list which opened it follows edits,
 * votes and comments. A back() must therefore follow the open of the same screen. Dialogs, toasts
 * and menus are driven through Robolectric shadows, and a popup menu is reached by reflection into
 * the window manager's list of views.
 */
package com.miderio.rate_this;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miderio.rate_this.profile.ProfileActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the review screen (CommentActivity), its comments and upvotes, and the lists that follow it. */
public class ReviewJobsTest extends AppTestBase {

    /**
     * The Intent of the review screen opened last; start writes it and back reads it.
     */
    private Intent opened;

    private static MainFragmentActivity main(long id, String name, int score) {
        // An id of zero or less skips the login, which is how main(0, null, 0) gives a logged-out
        // screen.
        if (id > 0) logIn(RuntimeEnvironment.getApplication(), id, name, score);
        MainFragmentActivity m = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        idle();
        return m;
    }

    /** The list of a Home tab: 0 Activity, 1 New Topics, 2 Explore. */
    private static ListView tab(MainFragmentActivity m, int index) {
        ((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(index);
        idle();
        // The index picks the fragment class by position, e.g. 2 gives ExploreFragment; an index
        // outside 0..2 throws. The pager is moved and idled first so that tab's fragment is
        // attached.
        Class<?> c = new Class<?>[]{FollowingFragment.class, TrendingFragment.class, ExploreFragment.class}[index];
        for (android.support.v4.app.Fragment f : m.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return ((ListFragment) f).getListView();
        }
        // Reached when no attached fragment is of the tab's class.
        throw new AssertionError("no tab " + index);
    }

    private static ProfileActivity profile(long id, String name) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("userprofile", name).putExtra("userIdprofile", id);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
        idle();
        return p;
    }

    private static ListView profileList(ProfileActivity p) {
        return ((ListFragment) p.getSupportFragmentManager().findFragmentByTag("prof_act")).getListView();
    }

    /** Scrolls the list to a row and returns its view. */
    private static View row(ListView lv, int pos) {
        lv.setSelection(pos);
        idle();
        // getChildAt counts only laid-out children, so the first visible position is subtracted:
        // pos 3 with first visible 1 gives child 2. setSelection scrolls the row into view first
        // so that it exists.
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static boolean blue(Activity a, int id) {
        return blue(a.getWindow().getDecorView(), id);
    }

    private static boolean blue(View v, int id) {
        // Voted means the background was created from ic_upvote_blue; any other drawable counts as
        // not voted.
        return shadowOf(((ImageView) v.findViewById(id)).getBackground()).getCreatedFromResId() == R.drawable.ic_upvote_blue;
    }

    private static boolean voted(long reviewId, long userId) {
        // Reads the stub server's votes directly, so the check holds apart from what the UI shows.
        return Data.votes.stream().anyMatch(v -> v.reviewId == reviewId && v.userId == userId);
    }

    /** Taps a view that opens the review screen and starts it from the Intent sent. */
    private CommentActivity open(Activity from, View target) {
        target.performClick();
        return start(from);
    }

    private CommentActivity openRow(Activity from, ListView lv, int pos) {
        // Passes the laid-out row and its adapter id, as a real tap on the row would.
        lv.performItemClick(row(lv, pos), pos, lv.getItemIdAtPosition(pos));
        return start(from);
    }

    private CommentActivity start(Activity from) {
        // Takes the started Intent off the shadow queue and keeps it for back.
        opened = shadowOf(from).getNextStartedActivity();
        CommentActivity c = Robolectric.buildActivity(CommentActivity.class, opened).setup().get();
        idle();
        return c;
    }

    /** Leaves the review screen: the screen that opened it gets its result. */
    private void back(Activity from, CommentActivity c) {
        c.finish();
        // Robolectric does not deliver activity results by itself; receiveResult passes the code
        // and data the review screen set to the opener, which is what lets its list update.
        shadowOf(from).receiveResult(opened, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        idle();
    }

    private static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.my_awesome_toolbar)).getMenu();
    }

    private static void choose(Activity a, int id) {
        // Runs the toolbar item as if tapped; no flags are passed.
        menu(a).performIdentifierAction(id, 0);
        idle();
    }

    private static ListView comments(CommentActivity c) {
        return (ListView) c.findViewById(android.R.id.list);
    }

    private static void comment(CommentActivity c, String text) {
        c.findViewById(R.id.fabBtn).performClick();
        // The comment dialog opened by the button is the latest dialog shown.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etComment)).setText(text);
        d.findViewById(R.id.ibSubmitComment).performClick();
        idle();
    }

    private static void yes() {
        // Confirms the latest alert dialog, which the delete actions show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into the edit dialog (review or comment) and saves. */
    private static void edit(String text) {
        // The same dialog layout serves review and comment edits, so both use etEditReview and
        // bInsert.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etEditReview)).setText(text);
        d.findViewById(R.id.bInsert).performClick();
        idle();
    }

    /** Picks an entry of the popup menu that is showing. */
    private static void popup(String title) throws Exception {
        // WindowManagerGlobal keeps every window's root view in its private mViews list; the last
        // one added is taken as the popup's window and searched for its list.
        java.lang.reflect.Field f = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews");
        f.setAccessible(true);
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        List<?> views = (List<?>) f.get(global);
        ListView lv = findList((View) views.get(views.size() - 1));
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Entries are matched by their text, and every entry with that title is clicked.
            if (lv.getAdapter().getItem(i).toString().equals(title)) lv.performItemClick(null, i, 0);
        }
        idle();
    }

    private static ListView findList(View v) {
        // Depth-first search returning the first ListView in child order, or null if there is
        // none.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    @Test
    public void reviewScreenShowsTheReviewAndItsCommentsFromEachList() {
        MainFragmentActivity m = main(2, "alice", 95);
        // Row 3 of the Activity tab is bob's Pilsner Urquell review; its comment area opens the
        // review screen.
        CommentActivity c = open(m, row(tab(m, 0), 3).findViewById(R.id.llFollowingCommentLayout));
        assertEquals("Pilsner Urquell", text(c, R.id.tvItemForComments));
        assertEquals("Beer", text(c, R.id.tvCatForComments));
        assertEquals("bob", text(c, R.id.tvUserForComments));
        assertEquals("4", text(c, R.id.tvRating));
        assertEquals("Crisp, clean and bitter in the right way.", text(c, R.id.tvReviewForComments));
        assertFalse(text(c, R.id.tvDateForComments).isEmpty());
        assertEquals("1", text(c, R.id.tvFollowingVoteTotal));
        assertEquals(3, comments(c).getCount()); // header, one comment, footer
        // Row 0 is the header, so the first comment is row 1.
        assertEquals("Try it in Pilsen.", text(row(comments(c), 1), R.id.labelReviewComment));
        assertEquals("admin", text(row(comments(c), 1), R.id.labelReviewCommentUser));

        // The Explore tab's first row opens admin's The Matrix review, whose two comments sit at
        // rows 1 and 2.
        c = open(m, row(tab(m, 2), 0).findViewById(R.id.llFollowingCommentLayout));
        assertEquals("The Matrix", text(c, R.id.tvItemForComments));
        assertEquals("admin", text(c, R.id.tvUserForComments));
        assertEquals("5", text(c, R.id.tvRating));
        assertEquals("3", text(c, R.id.tvFollowingVoteTotal));
        assertEquals("Agreed, totally.", text(row(comments(c), 1), R.id.labelReviewComment));
        assertEquals("The sequels though...", text(row(comments(c), 2), R.id.labelReviewComment));
    }

    @Test
    public void addCommentIsStoredShownAndGivesTwoPoints() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger on the screen
        MainFragmentActivity m = main(2, "alice", 95);
        CommentActivity c = open(m, row(tab(m, 0), 3).findViewById(R.id.llFollowingCommentLayout));
        // An empty comment is refused with a toast and stores nothing.
        comment(c, "");
        assertEquals("Please submit a comment first!", ShadowToast.getTextOfLatestToast());

        comment(c, "Cheers to that");
        assertEquals("+2 points!", ShadowToast.getTextOfLatestToast());
        // Two points are added: 95 becomes 97 in the logged-in user's score.
        assertEquals(97, PrefActivity.getLoggedInUserScore(c));
        assertTrue(Data.comments.stream().anyMatch(x -> x.reviewId == 9 && x.userId == 2 && x.text.equals("Cheers to that")));
        ListView lv = comments(c);
        // The count rises from 3 to 4, and the list ends scrolled to its last row so the new
        // comment shows.
        assertEquals(4, lv.getCount());
        assertEquals(lv.getCount() - 1, lv.getLastVisiblePosition());
        assertEquals("Cheers to that", text(row(lv, 2), R.id.labelReviewComment));

        comment(c, "And another");
        // A second comment straight after is refused; the stub still holds six comments, the new
        // one among them.
        assertEquals("Please wait 30 seconds.", ShadowToast.getTextOfLatestToast());
        assertEquals(6, Data.comments.size());

        back(m, c);
        // The result from back updates that row's comment total to 2.
        assertEquals("2", text(row(tab(m, 0), 3), R.id.tvFollowingCommentTotal));
    }

    @Test
    public void ownCommentsAloneCanBeEditedAndDeleted() throws Exception {
        MainFragmentActivity m = main(3, "bob", 48);
        CommentActivity c = open(m, row(tab(m, 2), 0).findViewById(R.id.llFollowingCommentLayout));
        // Logged in as bob, the popup button shows only on his own comment at row 2.
        assertEquals(View.GONE, row(comments(c), 1).findViewById(R.id.ibPopUp).getVisibility());
        View own = row(comments(c), 2);
        assertEquals(View.VISIBLE, own.findViewById(R.id.ibPopUp).getVisibility());

        own.findViewById(R.id.ibPopUp).performClick();
        popup("Edit");
        // An empty edit is refused; the saved text then reaches both the stub's comment 2 and the
        // row.
        edit("");
        assertEquals("Please add something first.", ShadowToast.getTextOfLatestToast());
        edit("The sequels are fine too.");
        assertEquals("The sequels are fine too.", Data.comment(2).text);
        assertEquals("The sequels are fine too.", text(row(comments(c), 2), R.id.labelReviewComment));

        row(comments(c), 2).findViewById(R.id.ibPopUp).performClick();
        popup("Delete");
        yes();
        assertNull(Data.comment(2));
        // After the confirmed delete, comment 2 is gone and the list is back to 3 rows.
        assertEquals(3, comments(c).getCount());
    }

    @Test
    public void upvoteTogglesInEveryReviewListAndTheServerFollows() {
        MainFragmentActivity m = main(2, "alice", 95);
        View r = row(tab(m, 0), 3); // bob's Pilsner review, voted by alice
        assertTrue(blue(r, R.id.ivFollowingVoteImage));
        r.findViewById(R.id.llFollowingVoteLayout).performClick();
        idle();
        // The row is looked up again after each click so the asserts read the view now showing
        // position 3.
        r = row(tab(m, 0), 3);
        assertEquals("0", text(r, R.id.tvFollowingVoteTotal));
        assertFalse(blue(r, R.id.ivFollowingVoteImage));
        // The tap removes alice's vote on review 9 on the server; the next tap adds it back,
        // taking the total from 0 to 1.
        assertFalse(voted(9, 2));
        r.findViewById(R.id.llFollowingVoteLayout).performClick();
        idle();
        assertEquals("1", text(row(tab(m, 0), 3), R.id.tvFollowingVoteTotal));
        assertTrue(voted(9, 2));

        ListView lv = tab(m, 0); // an item's reviews: The Matrix, newest first after the header
        // Tapping the header row opens the item's review list, held by the platform fragment
        // manager under the tag "rate_review".
        lv.performItemClick(row(lv, 0), 0, 0);
        idle();
        ListView reviews = ((RateReviewFragment) m.getFragmentManager().findFragmentByTag("rate_review")).getListView();
        r = row(reviews, 3);
        assertEquals("Still the best action movie ever made.", text(r, R.id.labelComment));
        r.findViewById(R.id.ivVoteImage).performClick();
        idle();
        assertEquals("2", text(r, R.id.tvVoteTotal));
        assertFalse(blue(r, R.id.ivVoteImage));
        // Alice's vote on review 1 is removed here: the total drops from the 3 shown on the
        // Explore tab to 2.
        assertFalse(voted(1, 2));

        ProfileActivity p = profile(3, "bob");
        r = row(profileList(p), 2);
        assertEquals("A meal in a glass.", text(r, R.id.labelComment));
        r.findViewById(R.id.ivVoteImage).performClick();
        idle();
        r = row(profileList(p), 2);
        assertEquals("1", text(r, R.id.tvVoteTotal));
        assertTrue(blue(r, R.id.ivVoteImage));
        // On bob's profile, review 8 had no vote from alice; the tap adds one and the total
        // becomes 1.
        assertTrue(voted(8, 2));
    }

    @Test
    public void loggedOutVotingIsRefused() {
        MainFragmentActivity m = main(0, null, 0);
        View r = row(tab(m, 2), 0);
        r.findViewById(R.id.llFollowingVoteLayout).performClick();
        assertEquals("You must be logged in to vote.", ShadowToast.getTextOfLatestToast());
        // The refused vote leaves the row's total at 3.
        assertEquals("3", text(row(tab(m, 2), 0), R.id.tvFollowingVoteTotal));

        // Resetting the toasts makes the next assert read the review screen's own refusal, not the
        // tab's.
        ShadowToast.reset();
        CommentActivity c = open(m, r.findViewById(R.id.llFollowingCommentLayout));
        c.findViewById(R.id.llFollowingVoteLayout).performClick();
        assertEquals("You must be logged in to vote.", ShadowToast.getTextOfLatestToast());
        assertEquals("3", text(c, R.id.tvFollowingVoteTotal));
        assertEquals(3, Data.votes.stream().filter(v -> v.reviewId == 1).count());
        // The stub keeps three votes on review 1, and the add-comment button is hidden while
        // logged out.
        assertEquals(View.GONE, c.findViewById(R.id.fabBtn).getVisibility());
    }

    @Test
    public void commentAndUpvoteOnTheReviewScreenAreFollowedByTheirList() {
        MainFragmentActivity m = main(2, "alice", 95);
        // The New Topics tab's first row is review 11.
        CommentActivity c = open(m, row(tab(m, 1), 0).findViewById(R.id.llFollowingCommentLayout));
        assertEquals("Good with food.", text(c, R.id.tvReviewForComments));
        comment(c, "Especially pizza.");
        c.findViewById(R.id.llFollowingVoteLayout).performClick();
        idle();
        assertEquals("1", text(c, R.id.tvFollowingVoteTotal));
        assertTrue(blue(c, R.id.ivFollowingVoteImage));
        assertTrue(voted(11, 2));

        back(m, c);
        View r = row(tab(m, 1), 0);
        // After back, the tab row shows the vote and the comment made on the review screen.
        assertEquals("1", text(r, R.id.tvFollowingVoteTotal));
        assertTrue(blue(r, R.id.ivFollowingVoteImage));
        assertEquals("1", text(r, R.id.tvFollowingCommentTotal));

        ProfileActivity p = profile(3, "bob");
        // Row 4 of bob's profile is review 9; alice's tap removes her vote there, and after back
        // the row shows 0 votes and 1 comment.
        c = openRow(p, profileList(p), 4);
        assertEquals("Crisp, clean and bitter in the right way.", text(c, R.id.tvReviewForComments));
        c.findViewById(R.id.llFollowingVoteLayout).performClick();
        idle();
        back(p, c);
        r = row(profileList(p), 4);
        assertEquals("0", text(r, R.id.tvVoteTotal));
        assertFalse(blue(r, R.id.ivVoteImage));
        assertEquals("1", text(r, R.id.tvProfileReviewCommentTotal));
    }

    @Test
    public void editAndDeleteOwnReviewThenTheListFollows() {
        MainFragmentActivity m = main(2, "alice", 95);
        CommentActivity c = open(m, row(tab(m, 2), 2).findViewById(R.id.llFollowingCommentLayout));
        // Alice sees neither Edit nor Delete on this review, which is not hers.
        assertFalse(menu(c).findItem(R.id.Edit).isVisible());
        assertFalse(menu(c).findItem(R.id.Delete).isVisible());
        // Logged in as admin (id 1), Edit shows on that same review.
        m = main(1, "admin", 160);
        c = open(m, row(tab(m, 2), 2).findViewById(R.id.llFollowingCommentLayout));
        assertTrue(menu(c).findItem(R.id.Edit).isVisible());

        m = main(3, "bob", 48);
        c = open(m, row(tab(m, 2), 4).findViewById(R.id.llFollowingCommentLayout));
        assertEquals("Here's looking at you, kid. A classic.", text(c, R.id.tvReviewForComments));
        assertTrue(menu(c).findItem(R.id.Delete).isVisible());
        // Bob edits his review 6: an empty text is refused, then the new text reaches the stub,
        // the screen and, after back, the Explore row.
        choose(c, R.id.Edit);
        edit("");
        assertEquals("Please add something first.", ShadowToast.getTextOfLatestToast());
        edit("A classic.");
        assertEquals("Your review was edited.", ShadowToast.getTextOfLatestToast());
        assertEquals("A classic.", Data.review(6).text);
        assertEquals("A classic.", text(c, R.id.tvReviewForComments));
        back(m, c);
        assertEquals("A classic.", text(row(tab(m, 2), 4), R.id.myMasterCat_Review));

        c = open(m, row(tab(m, 2), 2).findViewById(R.id.llFollowingCommentLayout));
        choose(c, R.id.Edit);
        // The review is shortened before it is deleted, so the points taken back follow the new
        // length.
        edit("Tasty.");
        choose(c, R.id.Delete);
        yes();
        assertNull(Data.review(9));
        assertEquals(47, PrefActivity.getLoggedInUserScore(c)); // "Tasty." is worth 1
        // The lower score holds both in the local prefs and in the stub's user 3.
        assertEquals(47, Data.user(3).score);
        back(m, c);
        assertEquals("Creamy and smooth, best on tap.", text(row(tab(m, 2), 2), R.id.myMasterCat_Review));
        // After back, row 2 shows the next review and the tab holds 14 rows.
        assertEquals(14, tab(m, 2).getCount());
    }

    @Test
    public void deletingFromAProfileDropsItsRow() {
        logIn(RuntimeEnvironment.getApplication(), 3, "bob", 48);
        ProfileActivity p = profile(3, "bob");
        int rows = profileList(p).getCount();
        // Row 2 of bob's own profile opens review 8, which he then deletes.
        CommentActivity c = openRow(p, profileList(p), 2);
        assertEquals("A meal in a glass.", text(c, R.id.tvReviewForComments));
        choose(c, R.id.Delete);
        yes();
        assertNull(Data.review(8));
        assertEquals(45, PrefActivity.getLoggedInUserScore(c)); // 18 characters are worth 3
        // The local prefs and the stub's user 3 agree on the lowered score.
        assertEquals(45, Data.user(3).score);
        back(p, c);
        // After back, the profile list loses one row and the following review moves up to row 2.
        assertEquals(rows - 1, profileList(p).getCount());
        assertEquals("Side two is perfect.", text(row(profileList(p), 2), R.id.labelComment));
    }

    @Test
    public void shareWikiAndReportSpam() {
        MainFragmentActivity m = main(2, "alice", 95);
        CommentActivity c = open(m, row(tab(m, 0), 3).findViewById(R.id.llFollowingCommentLayout));
        choose(c, R.id.Share);
        Intent share = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text starts with the quoted review, its author and the item.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "'Crisp, clean and bitter in the right way.' - Review by bob of Pilsner Urquell"));

        choose(c, R.id.Wiki);
        Intent wiki = shadowOf(c).getNextStartedActivity();
        assertEquals(WikiActivity.class.getName(), wiki.getComponent().getClassName());
        // The wiki Intent carries the item id as a String, so "7" is compared, not a number.
        assertEquals("7", wiki.getExtras().getString("itemId"));
        assertEquals("Pilsner Urquell", wiki.getStringExtra("itemName"));
        WikiActivity w = Robolectric.buildActivity(WikiActivity.class, wiki).setup().get();
        choose(w, R.id.report);
        // Reporting from the wiki screen stores a link entry for item 7.
        assertEquals(7, Data.wikiLinks.get(0).itemId);

        choose(c, R.id.Report);
        assertEquals("Thanks, the review was reported.", ShadowToast.getTextOfLatestToast());
        assertTrue(Data.spamReports.stream().anyMatch(v -> v.reviewId == 9 && v.userId == 2));
        choose(c, R.id.Report);
        // A second report of the same review by the same user is refused.
        assertEquals("You already reported this review.", ShadowToast.getTextOfLatestToast());

        ListView lv = tab(m, 0); // from an item's reviews
        lv.performItemClick(row(lv, 0), 0, 0);
        idle();
        ListView reviews = ((RateReviewFragment) m.getFragmentManager().findFragmentByTag("rate_review")).getListView();
        // Opened from an item's review list, the wiki gets "The_Matrix", with an underscore, as
        // the item name, unlike the plain name sent from the Activity tab.
        c = open(m, row(reviews, 1).findViewById(R.id.rlReviewBlock));
        choose(c, R.id.Wiki);
        wiki = shadowOf(c).getNextStartedActivity();
        assertEquals("1", wiki.getExtras().getString("itemId"));
        assertEquals("The_Matrix", wiki.getStringExtra("itemName"));
    }
}
