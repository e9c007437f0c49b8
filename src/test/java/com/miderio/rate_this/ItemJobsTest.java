/*
 * Robolectric tests of the item screens against the seeded stub server: the main screen's drawer
 * and tabs, category lists, adding and renaming items, the rate and review page, top items, search
 * and the blitz list. start logs a user in when the id is positive and builds the main activity,
 * keeping its controller so search can later send it new intents. The helpers drive the real views
 * with touches, clicks and spinner selections, then read back texts, icon resources and Data
 * records. Several tests collect background tasks in a list so a row can be tapped while a reload
 * is still unanswered, checking that the tap opens the item the row shows.
 */
package com.miderio.rate_this;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.miderio.rate_this.profile.ProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Items: main screen, category lists, adding and renaming, rate/review, top items, search, blitz. */
public class ItemJobsTest extends AppTestBase {

    /**
     * Set by start; search sends new intents through it, and a second start in the same test
     * replaces it.
     */
    private ActivityController<MainFragmentActivity> controller;
    private MainFragmentActivity activity;

    @Before
    public void realSpinnerSelection() {
        // a Spinner reports its selection on layout, as on a device, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        // System properties outlive a test, so it is cleared to leave later tests with
        // Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * An id of 0 or less leaves the user logged out. Calling start again in one test builds a
     * second main activity, and the fields then point at that one.
     */
    private void start(long id, String name, int score) {
        if (id > 0) {
            logIn(RuntimeEnvironment.getApplication(), id, name, score);
        }
        controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private RecyclerView openCategory(int pos) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Clicking a drawer row opens that category's list in place of the home page; position 0
        // is home, as its icon shows in the first test.
        drawer.performItemClick(drawer.getChildAt(pos), pos, 0);
        idle();
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /** The names of the list's rows, each scrolled into view. */
    private static List<String> rowNames(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        // Starts at 1 because adapter position 0 is the category header. Each row is scrolled to
        // first, since the RecyclerView only binds rows near the visible ones and
        // findViewHolderForAdapterPosition gives null for an unbound row.
        for (int p = 1; p < rv.getAdapter().getItemCount(); p++) {
            rv.scrollToPosition(p);
            idle();
            names.add(text(rv.findViewHolderForAdapterPosition(p).itemView, R.id.itemName));
        }
        return names;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int iconOf(View row, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons are
        // compared by resource id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 10 ms apart, which GestureDetector and RatingBar
        // both take as a single tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void tapRow(RecyclerView rv, int child) {
        View row = rv.getChildAt(child);
        // Taps the centre of the child. child is an index among the laid-out children, not an
        // adapter position, so 1 is the first row below the header.
        touch(rv, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
    }

    private static void rate(View parent, int bar, int stars) {
        RatingBar rb = (RatingBar) parent.findViewById(bar);
        // Aims at the centre of the wanted star inside the padding. With a 200 px track, 5 stars
        // and stars = 2, x = left padding + 200 * 1.5 / 5 = left padding + 60.
        float w = rb.getWidth() - rb.getPaddingLeft() - rb.getPaddingRight();
        touch(rb, rb.getPaddingLeft() + w * (stars - 0.5f) / rb.getNumStars(), rb.getHeight() / 2f);
    }

    private static void save(Dialog dialog, int field, String text) {
        ((TextView) dialog.findViewById(field)).setText(text);
        // Idles after the text is set so any filtering of an AutoCompleteTextView has settled
        // before bInsert is clicked.
        idle();
        dialog.findViewById(R.id.bInsert).performClick();
        idle();
    }

    private ListFragment rateReview() {
        return (ListFragment) activity.getFragmentManager().findFragmentByTag("rate_review");
    }

    private String rateReviewText(int id) {
        return text(rateReview().getView(), id);
    }

    @Test
    public void mainScreenShowsIconsFilledTabsAndATapOpensTheItem() {
        start(2, "alice", 95);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Both drawer icons are selector drawables, compared by resource id.
        assertEquals(R.drawable.ic_home_selector, iconOf(drawer.getChildAt(0), R.id.ivCatIcon));
        assertEquals(R.drawable.ic_mc_movies_selector, iconOf(drawer.getChildAt(1), R.id.ivCatIcon));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        idle();
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            counts.add(((ListView) pager.getChildAt(i).findViewById(android.R.id.list)).getCount());
        }
        // bob's 5 reviews (alice follows him), the 9 reviewed items, all 15 reviews
        assertEquals(Arrays.asList(5, 9, 15), counts);
        ListView tab = (ListView) pager.getChildAt(0).findViewById(android.R.id.list);
        assertEquals("Great.", text(tab.getChildAt(0), R.id.myMasterCat_Review));
        // Tapping a tab row opens the rate and review page for the item in that row.
        tab.performItemClick(tab.getChildAt(1), 1, 0);
        idle();
        assertEquals("Guinness", rateReviewText(R.id.tvRateItemName));
    }

    @Test
    public void aTabsRowTappedWhileTheTabReloadsOpensTheItemItShows() {
        // The same check runs once for each of the three tab fragments, each with a fresh main
        // activity on that page.
        Class<?>[] tabs = {FollowingFragment.class, TrendingFragment.class, ExploreFragment.class};
        for (int i = 0; i < 3; i++) {
            Class<?> tab = tabs[i];
            start(2, "alice", 95);
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(i);
            idle();
            android.support.v4.app.ListFragment f = (android.support.v4.app.ListFragment) activity.getSupportFragmentManager().getFragments().stream()
                    .filter(tab::isInstance).findFirst().get();
            Review top = (Review) f.getListView().getItemAtPosition(0);
            // Removing every review of the top row's item makes the reload drop that row, so a tap
            // that followed the new data would open a different item.
            Data.reviews.removeIf(r -> r.itemId == top.item_id);
            List<Runnable> network = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(network::add);
            ((SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
            // Running the queued task fetches the new list but only posts its result. The click
            // comes before idle, so it lands on the old row, and the page must open that row's
            // item.
            network.remove(0).run();
            f.getListView().performItemClick(f.getListView().getChildAt(0), 0, 0);
            idle();
            assertEquals(tab.getSimpleName(), top.item, rateReviewText(R.id.tvRateItemName));
            // Tasks run at once again, so the next round's start loads normally.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
    }

    @Test
    public void categoryItemsFollowTheFourSortsDownToTheLastRow() {
        start(0, null, 0);
        RecyclerView rv = openCategory(1);
        Spinner sort = (Spinner) activity.findViewById(R.id.spinnerAllItems);
        // Each of the four sort choices gives its own order of the five movies, read from row 1
        // down to the last row.
        String[][] orders = {{"The Matrix", "Alien", "Casablanca", "Jaws", "Up"}, {"The Matrix", "Alien", "Casablanca", "Up", "Jaws"},
                {"Alien", "Casablanca", "Jaws", "The Matrix", "Up"}, {"Jaws", "Up", "Casablanca", "Alien", "The Matrix"}};
        for (int k = 0; k < 4; k++) {
            // With real spinner selection switched on in @Before, the choice is reported on the
            // next layout, which idle runs.
            sort.setSelection(k);
            idle();
            assertEquals(Arrays.asList(orders[k]), rowNames(rv));
        }
    }

    @Test
    public void categoryHeaderOpensTheFeaturedItemAndRefreshReloads() {
        start(0, null, 0);
        RecyclerView rv = openCategory(6);
        View header = rv.getChildAt(0);
        // The header of drawer row 6 shows a featured review quote and the category icon, and
        // tapping the quote opens that review's item.
        assertEquals("Crisp, clean and bitter in the right way.", text(header, R.id.tvFeaturedReviewQuote));
        assertEquals(R.drawable.ic_mc_beer_blue, iconOf(header, R.id.ivCatIcon));
        header.findViewById(R.id.llCLickableQuote).performClick();
        idle();
        assertEquals("Pilsner Urquell", rateReviewText(R.id.tvRateItemName));
        activity.onBackPressed();
        idle();

        // Changing the name in Data changes only the server, so the list shows it only after the
        // refresh reloads.
        Data.item(9).name = "Duvel Tripel";
        SwipeRefreshLayout.OnRefreshListener items = (SwipeRefreshLayout.OnRefreshListener) activity
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
        items.onRefresh();
        idle();
        assertTrue(rowNames(rv).contains("Duvel Tripel"));

        // a row tapped while a reload is on its way opens the item that the row shows
        Data.item(9).name = "Duvel";
        List<Runnable> network = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        items.onRefresh();
        network.remove(0).run();
        int row = 1;
        // The renamed row is found by its shown name, because the sort decides where it sits in
        // the list.
        while (!text(rv.getChildAt(row), R.id.itemName).equals("Duvel Tripel")) {
            row++;
        }
        tapRow(rv, row);
        assertEquals("Duvel Tripel", rateReviewText(R.id.tvRateItemName));
    }

    private Dialog openAddDialog() {
        activity.findViewById(R.id.fabBtnAddItem).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void addingAnItemSuggestsUsedNamesEarnsPointsAndOffersToRateIt() {
        // 73 + 3 points for the new item = 76, which the widget shows as Level 2 and Regular.
        Data.user(2).score = 73;
        start(2, "alice", 73);
        openCategory(1);
        Dialog dialog = openAddDialog();
        AutoCompleteTextView name = (AutoCompleteTextView) dialog.findViewById(R.id.etInsertItemAutoComplete);
        name.setText("Ca");
        idle();
        // Two letters give no adapter yet. From three letters, the used name Casablanca is offered
        // with a Used prefix.
        assertNull(name.getAdapter());
        name.setText("Cas");
        idle();
        assertEquals(1, name.getAdapter().getCount());
        assertEquals("Used: Casablanca", name.getAdapter().getItem(0));

        save(dialog, R.id.etInsertItemAutoComplete, "Heat");
        assertEquals("+3 points!", ShadowToast.getTextOfLatestToast());
        assertEquals(76, PrefActivity.getLoggedInUserScore(activity));
        assertEquals(2, Data.item(1, "Heat").userId);
        // the drawer's widget follows the server's score and rank
        assertEquals("Level 2", text(activity.findViewById(R.id.llProfileWidget), R.id.tvWidgetLevel));
        assertEquals("Regular", text(activity.findViewById(R.id.llProfileWidget), R.id.tvWidgetRank));
        // After saving, the app offers to rate the new item, and the positive button opens its
        // rate and review page.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to rate Heat?", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Heat", rateReviewText(R.id.tvRateItemName));
    }

    @Test
    public void addingRefusesAnEmptyOrUsedNameAndNeedsALogin() {
        start(0, null, 0);
        openCategory(1);
        // Logged out, the add button is hidden, so the rest of the test logs in with a second
        // start.
        assertEquals(View.GONE, activity.findViewById(R.id.fabBtnAddItem).getVisibility());

        start(2, "alice", 95);
        openCategory(1);
        // Counted before the two tries, to show that neither the empty name nor the used name
        // added an item.
        int items = Data.items.size();
        Dialog dialog = openAddDialog();
        save(dialog, R.id.etInsertItemAutoComplete, "");
        assertEquals("Please add something first.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // alien is refused as Already Used even though the stored name is Alien, so the name check
        // is expected to ignore case.
        save(dialog, R.id.etInsertItemAutoComplete, "alien");
        assertEquals("Already Used", ShadowToast.getTextOfLatestToast());
        assertEquals(items, Data.items.size());
        assertEquals(95, PrefActivity.getLoggedInUserScore(activity));
    }

    /** Long-presses a row and picks "Edit Name" in its context menu; false when there is none. */
    private static boolean renameFromMenu(View row, String name) {
        // The latest dialog before the long press shows whether the press opened a context menu;
        // if no new one appeared, the row offers no menu.
        Dialog before = ShadowDialog.getLatestDialog();
        row.performLongClick();
        idle();
        if (ShadowDialog.getLatestDialog() == before) {
            return false;
        }
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Edit Name", entries.getAdapter().getItem(0).toString());
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        idle();
        save(ShadowDialog.getLatestDialog(), R.id.etEditReview, name);
        return true;
    }

    @Test
    public void renamingFromTheListMenuForTheOwnerOrTheAdmin() {
        start(2, "alice", 95);
        RecyclerView rv = openCategory(1);
        // Row 1 (The Matrix) offers alice no menu. Row 2 (Alien) does, and it is renamed to Aliens
        // on both the server and the row.
        assertTrue(!renameFromMenu(rv.getChildAt(1), "Neo"));
        assertTrue(renameFromMenu(rv.getChildAt(2), "Aliens"));
        assertEquals("Name Changed", ShadowToast.getTextOfLatestToast());
        assertEquals("Aliens", Data.item(2).name);
        assertEquals("Aliens", text(rv.getChildAt(2), R.id.itemName));

        // The admin, id 1, gets the menu on The Matrix. jaws clashes with Jaws, so the row keeps
        // its name.
        start(1, "admin", 160);
        rv = openCategory(1);
        renameFromMenu(rv.getChildAt(1), "jaws");
        assertEquals("Already Used", ShadowToast.getTextOfLatestToast());
        assertEquals("The Matrix", text(rv.getChildAt(1), R.id.itemName));

        // the list is left before the server's answer is shown
        List<Runnable> network = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        renameFromMenu(rv.getChildAt(1), "Matrix");
        network.remove(0).run();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The home page is opened before idle, so the rename's reply arrives with the list gone;
        // the server must still hold the new name.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertEquals("Matrix", Data.item(1).name);
    }

    /** Picks "Rename" in the row's popup menu and saves the name. */
    private static void renameFromPopup(View row, String name) {
        row.findViewById(R.id.ibPopUp).performClick();
        idle();
        // The popup menu is a window of its own, the last one added. Its entries are in the first
        // ListView reached by following first children down from that window.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View menu = windows.get(windows.size() - 1);
        while (!(menu instanceof ListView)) {
            menu = ((ViewGroup) menu).getChildAt(0);
        }
        ((ListView) menu).performItemClick(((ListView) menu).getChildAt(0), 0, 0);
        idle();
        save(ShadowDialog.getLatestDialog(), R.id.etEditReview, name);
    }

    @Test
    public void renamingFromOwnItemsInAProfile() {
        logIn(RuntimeEnvironment.getApplication(), 2, "alice", 95);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("userprofile", "alice").putExtra("userIdprofile", 2L);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
        idle();
        profile.findViewById(R.id.bUserItems).performClick();
        idle();
        // Child 3 of alice's own items list shows Up, which is item 4 on the server.
        View up = ((ListView) profile.findViewById(android.R.id.list)).getChildAt(3);
        // The empty name is refused and the edit dialog stays open; the used name Alien is refused
        // next; only Up! is saved and shown in the row.
        renameFromPopup(up, "");
        assertEquals("Please add something first.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Up", text(up, R.id.tvUserItem));
        renameFromPopup(up, "Alien");
        assertEquals("Already Used", ShadowToast.getTextOfLatestToast());
        assertEquals("Up", text(up, R.id.tvUserItem));
        renameFromPopup(up, "Up!");
        assertEquals("Name Changed", ShadowToast.getTextOfLatestToast());
        assertEquals("Up!", Data.item(4).name);
        assertEquals("Up!", text(up, R.id.tvUserItem));
    }

    @Test
    public void ratingAndReviewingUpdateTheScreenTheServerAndTheRow() {
        start(4, "carol", 12);
        RecyclerView rv = openCategory(1);
        tapRow(rv, 1);
        View screen = rateReview().getView();
        assertEquals("The Matrix", rateReviewText(R.id.tvRateItemName));
        // 92% is the score before carol rates.
        assertEquals("92%", rateReviewText(R.id.tvRateItemScore));

        // Carol's 2 stars bring the score to 82% and earn one point. Changing to 3 stars gives 86%
        // and no further point, so her score goes from 12 to 13. The item still has five ratings,
        // because the change updates her rating instead of adding one.
        rate(screen, R.id.rbRateItem, 2);
        assertEquals("+1 point!", ShadowToast.getTextOfLatestToast());
        assertEquals("82%", rateReviewText(R.id.tvRateItemScore));
        rate(screen, R.id.rbRateItem, 3);
        assertEquals("Your rating was changed.", ShadowToast.getTextOfLatestToast());
        assertEquals("86%", rateReviewText(R.id.tvRateItemScore));
        assertEquals(3.0, Data.rating(4, 1).rating, 0);
        assertEquals(5, Data.ratings.stream().filter(r -> r.itemId == 1).count());
        assertEquals(13, PrefActivity.getLoggedInUserScore(activity));

        ((TextView) screen.findViewById(R.id.etRateReview)).setText("Better every time I watch it again.");
        screen.findViewById(R.id.bRateReview).performClick();
        idle();
        // The review earns 3 points: 13 + 3 = 16 on the server.
        assertEquals("+3 points!", ShadowToast.getTextOfLatestToast());
        assertEquals(16, Data.user(4).score);
        ListView reviews = rateReview().getListView();
        // getCount minus the header row: the new review joins the three that item 1 had and is
        // listed first.
        assertEquals(4, reviews.getCount() - 1);
        assertEquals("Better every time I watch it again.", text(reviews.getChildAt(1), R.id.labelComment));

        // Back on the category list, row 1 shows the new review count and the new score.
        activity.onBackPressed();
        idle();
        assertEquals("4", text(rv.getChildAt(1), R.id.tvReviewTotalForItem));
        assertEquals("86%", text(rv.getChildAt(1), R.id.tvPercentageItems));
    }

    @Test
    public void rateReviewListsShowTheServersDataAndAReviewOpensItsComments() {
        start(4, "carol", 12);
        tapRow(openCategory(1), 2);
        ListView list = rateReview().getListView();
        // The header's rating bar shows carol's existing 4-star rating of row 2's item.
        assertEquals(4f, ((RatingBar) list.findViewById(R.id.rbRateItem)).getRating(), 0);
        assertEquals(2, list.getCount() - 1);
        assertEquals("Slow start, brilliant finale.", text(list.getChildAt(1), R.id.labelComment));

        // Who rated lists 3 raters where there were 2 reviews; Reviews switches the list back
        // before a review is tapped.
        list.findViewById(R.id.bShowWhoRated).performClick();
        idle();
        assertEquals(3, list.getCount() - 1);
        assertEquals("carol", text(list.getChildAt(1), R.id.username));
        list.findViewById(R.id.bShowReviews).performClick();
        idle();
        list.getChildAt(1).findViewById(R.id.rlReviewBlock).performClick();
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        // 5 is the id of the first review listed for that item.
        assertEquals(5L, comments.getLongExtra("reviewId", 0));
    }

    @Test
    public void rateReviewRefusesALoggedOutUserAndAnEmptyReview() {
        start(0, null, 0);
        tapRow(openCategory(1), 1);
        View screen = rateReview().getView();
        rate(screen, R.id.rbRateItem, 4);
        assertEquals("You must be logged in to rate.", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.bRateReview).performClick();
        assertEquals("You must be logged in to review.", ShadowToast.getTextOfLatestToast());
        // Nothing reached the server: item 1 keeps its 4 ratings here and its 3 reviews below.
        assertEquals(4, Data.ratings.stream().filter(r -> r.itemId == 1).count());

        // Logging in through the preferences with the page open lets the next click pass the login
        // check and reach the empty-text check.
        logIn(activity, 4, "carol", 12);
        screen.findViewById(R.id.bRateReview).performClick();
        idle();
        assertEquals("Please add something first.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, Data.reviews.stream().filter(r -> r.itemId == 1).count());
    }

    @Test
    public void topItemsFollowTheFiveSortsWithRanksAndScores() {
        start(0, null, 0);
        ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(R.id.top_items, 0);
        idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The first two rows for each of the five sorts, each shown as rank, name and score
        // column. That column shows counts for some sorts and percentages for others.
        String[] firstTwo = {"1. Pilsner Urquell 3, 2. The Matrix 3", "1. Lagavulin 16 100%, 2. Casablanca 95%",
                "1. Guinness 4, 2. The Matrix 4", "1. Blue Moon 30%, 2. Up 40%", "1. Duvel 50%, 2. Jaws 50%"};
        for (int k = 0; k < 5; k++) {
            ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(k);
            idle();
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < 2; r++) {
                View row = list.getChildAt(r);
                rows.add(text(row, R.id.tvNumber) + " " + text(row, R.id.itemName) + " " + text(row, R.id.tvPercentageItems));
            }
            assertEquals(firstTwo[k], String.join(", ", rows));
        }
        // Offline, the reloaded list ends up empty.
        NetworkInfo on = network(null);
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(0);
        idle();
        assertEquals(0, list.getCount());
        network(on);
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(4);
        idle();
        // Under sort 4, row 1 is a movie, Jaws.
        assertEquals(R.drawable.ic_mc_movies_selector, iconOf(list.getChildAt(1), R.id.ivCatIcon));
        // the row is tapped while another sort is on its way
        List<Runnable> network = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(0);
        idle();
        network.remove(0).run();
        list.performItemClick(list.getChildAt(1), 1, 0);
        idle();
        assertEquals("Jaws", rateReviewText(R.id.tvRateItemName));
    }

    private void search(String query) {
        // Delivers a search intent to the running main activity as a new intent; the activity
        // starts the search screen from it.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        idle();
    }

    /** What the search box offers for the typed text. */
    private static Cursor suggest(String typed) {
        // Queries the suggestion provider as the search box does, passing the typed text as the
        // selection argument.
        return RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://"
                + MyCustomSuggestionProvider.AUTHORITY + "/search_suggest_query"), null, " ?", new String[]{typed}, null);
    }

    @Test
    public void searchListsMatchesWithIconsAndAPickOpensTheItem() {
        start(0, null, 0);
        search("in");
        Intent search = shadowOf(activity).getNextStartedActivity();
        NetworkInfo on = network(null);
        // The search screen is built twice from the same intent: offline it lists nothing, and
        // online it lists the two matches.
        SearchableActivity offline = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        idle();
        assertEquals(0, ((ListView) offline.findViewById(android.R.id.list)).getCount());
        network(on);
        SearchableActivity results = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        idle();
        ListView list = (ListView) results.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("Guinness", text(list.getChildAt(0), R.id.SearchItem));
        assertEquals(R.drawable.ic_mc_beer_dark, iconOf(list.getChildAt(0), R.id.ivSearchCatIcon));
        assertEquals(R.drawable.ic_mc_whisky_dark, iconOf(list.getChildAt(1), R.id.ivSearchCatIcon));
        // Clicking the second result finishes the search screen. Its result, passed back to the
        // main screen, opens Lagavulin 16.
        list.performItemClick(list.getChildAt(1), 1, 12);
        assertTrue(results.isFinishing());
        shadowOf(activity).receiveResult(search, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        idle();
        assertEquals("Lagavulin 16", rateReviewText(R.id.tvRateItemName));
    }

    @Test
    public void searchBoxOffersRecentQueriesThenItemsFromThreeLetters() throws Exception {
        start(0, null, 0);
        // Robolectric's SearchManager knows no searchables: the box gets the one searchable.xml declares
        Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData",
                Context.class, XmlPullParser.class, ComponentName.class);
        // The method is not public, so it must be made accessible before it is invoked.
        parse.setAccessible(true);
        SearchView box = (SearchView) ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar))
                .getMenu().findItem(R.id.search).getActionView();
        box.setSearchableInfo((SearchableInfo) parse.invoke(null, activity,
                activity.getResources().getXml(R.xml.searchable), activity.getComponentName()));
        AutoCompleteTextView typed = (AutoCompleteTextView) box.findViewById(R.id.search_src_text);
        typed.setText("du");
        // Two typed letters are enough for the box to ask for suggestions; at that length only
        // recent queries come back.
        assertTrue(typed.enoughToFilter());

        search("duvel");
        Cursor recent = suggest("du");
        // Polls every 20 ms for up to 2 s, requerying until the stored query shows up.
        for (int k = 0; k < 100 && recent.getCount() == 0; k++) {
            Thread.sleep(20); // the query is stored on a thread of its own
            recent = suggest("du");
        }
        assertTrue(recent.moveToFirst());
        assertEquals("duvel", recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));

        Cursor items = suggest("gui");
        assertEquals(1, items.getCount());
        assertTrue(items.moveToFirst());
        // Column 2 holds the category name. Columns 4, 5 and 6 give the data, extra and action of
        // the intent sent when this suggestion is picked, which opens Guinness.
        assertEquals("Beer", items.getString(2));
        controller.newIntent(new Intent(items.getString(6), Uri.parse(items.getString(4)))
                .putExtra(SearchManager.EXTRA_DATA_KEY, items.getString(5)));
        idle();
        assertEquals("Guinness", rateReviewText(R.id.tvRateItemName));
        assertEquals("70%", rateReviewText(R.id.tvRateItemScore));
    }

    @Test
    public void blitzRatesOrSkipsRows() {
        start(4, "carol", 12);
        // The blitz list is the first ListView found under the pager; it starts with ten items.
        ListView blitz = (ListView) activity.findViewById(R.id.pager).findViewById(android.R.id.list);
        assertEquals(10, blitz.getCount());
        assertEquals("Duvel", text(blitz.getChildAt(0), R.id.item_name));
        rate(blitz.getChildAt(0), R.id.ratingBar, 4);
        // Advances the main looper 1.1 s so delayed work after the rating runs; the rated row is
        // then gone and the next item is first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Your rating was saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(4.0, Data.rating(4, 9).rating, 0);
        assertEquals(13, PrefActivity.getLoggedInUserScore(activity));
        assertEquals(9, blitz.getCount());
        assertEquals("Jaws", text(blitz.getChildAt(0), R.id.item_name));

        int ratings = Data.ratings.size();
        // Not interested removes the row after the looper moves on 0.8 s, without adding a rating
        // on the server.
        blitz.getChildAt(0).findViewById(R.id.not_interested).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(8, blitz.getCount());
        assertEquals("Lagavulin 16", text(blitz.getChildAt(0), R.id.item_name));
        assertEquals(ratings, Data.ratings.size());
    }
}
