package com.miderio.rate_this;

import android.app.Dialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Items: main screen, category lists, adding and renaming, rate/review. */
public class ItemJobsTest extends AppTestBase {

    private MainFragmentActivity activity;
    private org.robolectric.android.controller.ActivityController<MainFragmentActivity> controller;

    @Before
    public void realSpinnerSelection() {
        // a Spinner reports its selection on layout, as on a device, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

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
        drawer.performItemClick(drawer.getChildAt(pos), pos, 0);
        idle();
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /** The item names of the list's rows, scrolled into view one by one. */
    private static List<String> rowNames(RecyclerView rv) {
        List<String> names = new ArrayList<>();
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

    private static void tap(ViewGroup parent, View child) {
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Touches the star of that number, as a finger does. */
    private static void rate(RatingBar bar, int stars) {
        float w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + w * (stars - 0.5f) / bar.getNumStars(), y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private ListFragment rateReview() {
        return (ListFragment) activity.getFragmentManager().findFragmentByTag("rate_review");
    }

    private String rateReviewText(int id) {
        return text(rateReview().getView(), id);
    }

    private static int iconOf(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // ---- job 1: main screen ----

    @Test
    public void mainScreenShowsIconsFilledTabsAndATapOpensTheItem() {
        start(2, "alice", 95);

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(R.drawable.ic_home_selector, iconOf(drawer.getChildAt(0), R.id.ivCatIcon));
        assertEquals(R.drawable.ic_mc_movies_selector, iconOf(drawer.getChildAt(1), R.id.ivCatIcon));
        assertEquals(R.drawable.ic_mc_restaurants_selector, iconOf(drawer.getChildAt(4), R.id.ivCatIcon));

        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
        ((android.support.v4.view.ViewPager) pager).setCurrentItem(2);
        idle();
        List<ListView> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            tabs.add((ListView) pager.getChildAt(i).findViewById(android.R.id.list));
        }
        // alice follows bob: his 5 reviews; New Topics: the 9 reviewed items; Explore: all 15 reviews
        assertEquals(Arrays.asList(5, 9, 15), Arrays.asList(tabs.get(0).getCount(), tabs.get(1).getCount(), tabs.get(2).getCount()));
        assertEquals("Great.", text(tabs.get(0).getChildAt(0), R.id.myMasterCat_Review));

        ListView activityTab = tabs.get(0);
        activityTab.performItemClick(activityTab.getChildAt(1), 1, 0);
        idle();
        assertEquals("Guinness", rateReviewText(R.id.tvRateItemName));
        assertEquals("70%", rateReviewText(R.id.tvRateItemScore));
    }

    // ---- job 2: a category's items ----

    @Test
    public void categoryItemsFollowTheFourSortsDownToTheLastRow() {
        start(0, null, 0);
        RecyclerView rv = openCategory(1);
        Spinner sort = (Spinner) activity.findViewById(R.id.spinnerAllItems);

        assertEquals(Arrays.asList("The Matrix", "Alien", "Casablanca", "Jaws", "Up"), rowNames(rv));
        sort.setSelection(1);
        idle();
        assertEquals(Arrays.asList("The Matrix", "Alien", "Casablanca", "Up", "Jaws"), rowNames(rv));
        sort.setSelection(2);
        idle();
        assertEquals(Arrays.asList("Alien", "Casablanca", "Jaws", "The Matrix", "Up"), rowNames(rv));
        sort.setSelection(3);
        idle();
        assertEquals(Arrays.asList("Jaws", "Up", "Casablanca", "Alien", "The Matrix"), rowNames(rv));
    }

    @Test
    public void categoryHeaderRowTapAndRefreshOpenAndReloadItems() {
        start(0, null, 0);
        RecyclerView rv = openCategory(6);
        View header = rv.getChildAt(0);
        assertEquals("Pilsner Urquell", text(header, R.id.tvFeaturedReviewItem));
        assertEquals("Crisp, clean and bitter in the right way.", text(header, R.id.tvFeaturedReviewQuote));
        assertEquals(R.drawable.ic_mc_beer_blue, iconOf(header, R.id.ivCatIcon));

        header.findViewById(R.id.llCLickableQuote).performClick();
        idle();
        assertEquals("Pilsner Urquell", rateReviewText(R.id.tvRateItemName));
        activity.onBackPressed();
        idle();

        tap(rv, rv.getChildAt(2));
        assertEquals("Guinness", rateReviewText(R.id.tvRateItemName));
        assertEquals("70%", rateReviewText(R.id.tvRateItemScore));
        activity.onBackPressed();
        idle();

        Data.item(9).name = "Duvel Tripel";
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).onRefresh();
        idle();
        assertTrue(rowNames(rv).contains("Duvel Tripel"));
    }

    // ---- job 3: adding an item ----

    private Dialog openAddDialog() {
        activity.findViewById(R.id.fabBtnAddItem).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void add(Dialog dialog, String name) {
        ((TextView) dialog.findViewById(R.id.etInsertItemAutoComplete)).setText(name);
        idle();
        dialog.findViewById(R.id.bInsert).performClick();
        idle();
    }

    @Test
    public void addingAnItemSuggestsUsedNamesEarnsPointsAndOffersToRateIt() {
        start(2, "alice", 95);
        openCategory(1);
        Dialog dialog = openAddDialog();
        AutoCompleteTextView name = (AutoCompleteTextView) dialog.findViewById(R.id.etInsertItemAutoComplete);
        name.setText("Ca");
        idle();
        assertNull(name.getAdapter());
        name.setText("Cas");
        idle();
        assertEquals(1, name.getAdapter().getCount());
        assertEquals("Used: Casablanca", name.getAdapter().getItem(0));

        add(dialog, "Heat");
        assertEquals("+3 points!", ShadowToast.getTextOfLatestToast());
        assertEquals(98, PrefActivity.getLoggedInUserScore(activity));
        assertEquals(98, Data.user(2).score);
        Data.Item heat = Data.item(1, "Heat");
        assertEquals(2, heat.userId);
        android.app.AlertDialog offer = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to rate Heat?", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Heat", rateReviewText(R.id.tvRateItemName));
        assertEquals("50%", rateReviewText(R.id.tvRateItemScore));
    }

    @Test
    public void addingRefusesAnEmptyOrUsedNameAndNeedsALogin() {
        start(0, null, 0);
        openCategory(1);
        assertEquals(View.GONE, activity.findViewById(R.id.fabBtnAddItem).getVisibility());
        activity.finish();

        start(2, "alice", 95);
        openCategory(1);
        int items = Data.items.size();
        Dialog dialog = openAddDialog();
        add(dialog, "");
        assertEquals("Please add something first.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        add(dialog, "alien");
        assertEquals("Already Used", ShadowToast.getTextOfLatestToast());
        assertEquals(items, Data.items.size());
        assertEquals(95, PrefActivity.getLoggedInUserScore(activity));
    }

    // ---- job 4: renaming an item ----

    /** Long-presses a row and returns its context menu's dialog, or null without one. */
    private static Dialog longPress(View row) {
        Dialog before = ShadowDialog.getLatestDialog();
        row.performLongClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        return menu == before ? null : menu;
    }

    private static void renameFromMenu(Dialog menu, String name) {
        ListView entries = ((android.app.AlertDialog) menu).getListView();
        assertEquals("Edit Name", entries.getAdapter().getItem(0).toString());
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.etEditReview)).setText(name);
        edit.findViewById(R.id.bInsert).performClick();
        idle();
    }

    @Test
    public void renamingFromTheListMenuForTheOwnerOrTheAdmin() {
        start(2, "alice", 95);
        RecyclerView rv = openCategory(1);
        assertNull(longPress(rv.getChildAt(1)));
        renameFromMenu(longPress(rv.getChildAt(2)), "Aliens");
        assertEquals("Name Changed", ShadowToast.getTextOfLatestToast());
        assertEquals("Aliens", Data.item(2).name);
        assertEquals("Aliens", text(rv.getChildAt(2), R.id.itemName));

        start(1, "admin", 160);
        rv = openCategory(1);
        renameFromMenu(longPress(rv.getChildAt(1)), "jaws");
        assertEquals("Already Used", ShadowToast.getTextOfLatestToast());
        assertEquals("The Matrix", Data.item(1).name);
        assertEquals("The Matrix", text(rv.getChildAt(1), R.id.itemName));
    }

    @Test
    public void renamingFromOwnItemsInAProfile() {
        logIn(RuntimeEnvironment.getApplication(), 2, "alice", 95);
        android.content.Intent i = new android.content.Intent(RuntimeEnvironment.getApplication(),
                com.miderio.rate_this.profile.ProfileActivity.class);
        i.putExtra("userprofile", "alice").putExtra("userIdprofile", 2L);
        android.app.Activity profile = Robolectric.buildActivity(com.miderio.rate_this.profile.ProfileActivity.class, i).setup().get();
        idle();
        profile.findViewById(R.id.bUserItems).performClick();
        idle();
        ListView items = (ListView) profile.findViewById(android.R.id.list);
        assertEquals("Up", text(items.getChildAt(3), R.id.tvUserItem));
        renameFromPopup(items.getChildAt(3), "");
        assertEquals("Please add something first.", ShadowToast.getTextOfLatestToast());
        assertEquals("Up", text(items.getChildAt(3), R.id.tvUserItem));
        renameFromPopup(items.getChildAt(3), "Alien");
        assertEquals("Already Used", ShadowToast.getTextOfLatestToast());
        assertEquals("Up", Data.item(4).name);
        assertEquals("Up", text(items.getChildAt(3), R.id.tvUserItem));
        renameFromPopup(items.getChildAt(3), "Up!");
        assertEquals("Name Changed", ShadowToast.getTextOfLatestToast());
        assertEquals("Up!", Data.item(4).name);
        assertEquals("Up!", text(items.getChildAt(3), R.id.tvUserItem));
    }

    // ---- job 5: the rate/review screen ----

    @Test
    public void ratingAndReviewingUpdateTheScreenTheServerAndTheRow() {
        start(4, "carol", 12);
        RecyclerView rv = openCategory(1);
        tap(rv, rv.getChildAt(1));
        View screen = rateReview().getView();
        assertEquals("The Matrix", rateReviewText(R.id.tvRateItemName));
        assertEquals("92%", rateReviewText(R.id.tvRateItemScore));

        rate((RatingBar) screen.findViewById(R.id.rbRateItem), 2);
        assertEquals("+1 point!", ShadowToast.getTextOfLatestToast());
        assertEquals("82%", rateReviewText(R.id.tvRateItemScore));
        rate((RatingBar) screen.findViewById(R.id.rbRateItem), 3);
        assertEquals("Your rating was changed.", ShadowToast.getTextOfLatestToast());
        assertEquals("86%", rateReviewText(R.id.tvRateItemScore));
        assertEquals(3.0, Data.rating(4, 1).rating, 0);
        assertEquals(5, Data.ratings.stream().filter(r -> r.itemId == 1).count());
        assertEquals(13, PrefActivity.getLoggedInUserScore(activity));

        ((TextView) screen.findViewById(R.id.etRateReview)).setText("Better every time I watch it again.");
        screen.findViewById(R.id.bRateReview).performClick();
        idle();
        assertEquals("+3 points!", ShadowToast.getTextOfLatestToast());
        assertEquals(16, PrefActivity.getLoggedInUserScore(activity));
        assertEquals(16, Data.user(4).score);
        ListView reviews = rateReview().getListView();
        assertEquals(4, reviews.getAdapter().getCount() - reviews.getHeaderViewsCount());
        assertEquals("Better every time I watch it again.", text(reviews.getChildAt(1), R.id.labelComment));

        activity.onBackPressed();
        idle();
        assertEquals("4", text(rv.getChildAt(1), R.id.tvReviewTotalForItem));
        assertEquals("86%", text(rv.getChildAt(1), R.id.tvPercentageItems));
    }

    @Test
    public void rateReviewListsShowTheServersDataAndAReviewOpensItsComments() {
        start(4, "carol", 12);
        RecyclerView rv = openCategory(1);
        tap(rv, rv.getChildAt(2));
        ListView list = rateReview().getListView();
        assertEquals(4f, ((RatingBar) list.findViewById(R.id.rbRateItem)).getRating(), 0);
        assertEquals(2, list.getCount() - 1);
        assertEquals("Slow start, brilliant finale.", text(list.getChildAt(1), R.id.labelComment));
        assertEquals("dave", text(list.getChildAt(1), R.id.labelUser));

        list.findViewById(R.id.bShowWhoRated).performClick();
        idle();
        assertEquals(3, list.getCount() - 1);
        assertEquals("carol", text(list.getChildAt(1), R.id.username));
        list.findViewById(R.id.bShowReviews).performClick();
        idle();
        list.getChildAt(1).findViewById(R.id.rlReviewBlock).performClick();
        android.content.Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(5L, comments.getLongExtra("reviewId", 0));
    }

    @Test
    public void rateReviewRefusesALoggedOutUserAndAnEmptyReview() {
        start(0, null, 0);
        RecyclerView rv = openCategory(1);
        tap(rv, rv.getChildAt(1));
        View screen = rateReview().getView();
        rate((RatingBar) screen.findViewById(R.id.rbRateItem), 4);
        assertEquals("You must be logged in to rate.", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.bRateReview).performClick();
        assertEquals("You must be logged in to review.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, Data.ratings.stream().filter(r -> r.itemId == 1).count());

        logIn(activity, 4, "carol", 12);
        screen.findViewById(R.id.bRateReview).performClick();
        idle();
        assertEquals("Please add something first.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, Data.reviews.stream().filter(r -> r.itemId == 1).count());
    }

    // ---- job 6: top items ----

    private static String topRow(ListView list, int k) {
        View row = list.getChildAt(k);
        return text(row, R.id.tvNumber) + " " + text(row, R.id.itemName) + " " + text(row, R.id.tvPercentageItems);
    }

    @Test
    public void topItemsFollowTheFiveSortsWithRanksAndScores() {
        start(0, null, 0);
        ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(R.id.top_items, 0);
        idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        Spinner sort = (Spinner) activity.findViewById(R.id.spinner2);
        String[] expected = {"1. Pilsner Urquell 3", "1. Lagavulin 16 100%", "1. Guinness 4", "1. Blue Moon 30%", "1. Duvel 50%"};
        String[] second = {"2. The Matrix 3", "2. Casablanca 95%", "2. The Matrix 4", "2. Up 40%", "2. Jaws 50%"};
        for (int k = 0; k < 5; k++) {
            sort.setSelection(k);
            idle();
            assertEquals(expected[k], topRow(list, 0));
            assertEquals(second[k], topRow(list, 1));
        }
        assertEquals(R.drawable.ic_mc_movies_selector, iconOf(list.getChildAt(1), R.id.ivCatIcon));
        list.performItemClick(list.getChildAt(1), 1, 0);
        idle();
        assertEquals("Jaws", rateReviewText(R.id.tvRateItemName));
    }

    // ---- job 7: search ----

    private static android.database.Cursor suggest(String typed) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(android.net.Uri.parse("content://"
                + MyCustomSuggestionProvider.AUTHORITY + "/search_suggest_query"), null, " ?", new String[]{typed}, null);
    }

    @Test
    public void searchListsMatchesWithIconsAndAPickOpensTheItem() {
        start(0, null, 0);
        controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_SEARCH)
                .putExtra(android.app.SearchManager.QUERY, "in"));
        idle();
        android.content.Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals("in", search.getStringExtra("query"));
        SearchableActivity results = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
        idle();
        ListView list = (ListView) results.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("Guinness", text(list.getChildAt(0), R.id.SearchItem));
        assertEquals(R.drawable.ic_mc_beer_dark, iconOf(list.getChildAt(0), R.id.ivSearchCatIcon));
        assertEquals(R.drawable.ic_mc_whisky_dark, iconOf(list.getChildAt(1), R.id.ivSearchCatIcon));
        list.performItemClick(list.getChildAt(1), 1, 12);
        assertTrue(results.isFinishing());
        shadowOf(activity).receiveResult(search, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        idle();
        assertEquals("Lagavulin 16", rateReviewText(R.id.tvRateItemName));
    }

    @Test
    public void suggestionsStartAtThreeLettersAndRecentQueriesAreKept() throws Exception {
        start(0, null, 0);
        controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_SEARCH)
                .putExtra(android.app.SearchManager.QUERY, "duvel"));
        idle();
        android.database.Cursor recent = suggest("du");
        for (int k = 0; k < 100 && recent.getCount() == 0; k++) {
            Thread.sleep(20);
            recent = suggest("du");
        }
        assertTrue(recent.moveToFirst());
        assertEquals("duvel", recent.getString(recent.getColumnIndex(android.app.SearchManager.SUGGEST_COLUMN_QUERY)));

        android.database.Cursor items = suggest("gui");
        assertTrue(items.moveToFirst());
        assertEquals(1, items.getCount());
        assertEquals("Beer", items.getString(2));
        controller.newIntent(new android.content.Intent(items.getString(6), android.net.Uri.parse(items.getString(4)))
                .putExtra(android.app.SearchManager.EXTRA_DATA_KEY, items.getString(5)));
        idle();
        assertEquals("Guinness", rateReviewText(R.id.tvRateItemName));
        assertEquals("70%", rateReviewText(R.id.tvRateItemScore));
    }

    // ---- job 8: ratings blitz ----

    @Test
    public void blitzRatesOrSkipsRows() {
        start(4, "carol", 12);
        ListView blitz = (ListView) ((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(0).findViewById(android.R.id.list);
        assertEquals(10, blitz.getCount());
        assertEquals("Duvel", text(blitz.getChildAt(0), R.id.item_name));
        rate((RatingBar) blitz.getChildAt(0).findViewById(R.id.ratingBar), 4);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        idle();
        assertEquals("Your rating was saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(4.0, Data.rating(4, 9).rating, 0);
        assertEquals(13, PrefActivity.getLoggedInUserScore(activity));
        assertEquals(9, blitz.getCount());
        assertEquals("Jaws", text(blitz.getChildAt(0), R.id.item_name));

        int ratings = Data.ratings.size();
        blitz.getChildAt(0).findViewById(R.id.not_interested).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        idle();
        assertEquals(8, blitz.getCount());
        assertEquals("Lagavulin 16", text(blitz.getChildAt(0), R.id.item_name));
        assertEquals(ratings, Data.ratings.size());
    }

    private static void renameFromPopup(View row, String name) {
        row.findViewById(R.id.ibPopUp).performClick();
        idle();
        List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        ListView entries = find(windows.get(windows.size() - 1), ListView.class);
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.etEditReview)).setText(name);
        edit.findViewById(R.id.bInsert).performClick();
        idle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            T found = find(((ViewGroup) v).getChildAt(k), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
