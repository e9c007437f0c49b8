/*
 * Starts the main screen and checks its three tabs and the 13-entry navigation drawer, first with
 * the network and then without it. start() builds the activity through setup() and calls idle()
 * before returning, so the assertions run after that pending work. The second test starts and
 * finishes one activity first, so the following offline start has stored categories to show. It
 * also reads those categories back through BackupDataSource between open() and close().
 */
package com.miderio.rate_this;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class MainFragmentActivityTest extends AppTestBase {

    private static MainFragmentActivity start() {
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The drawer entries are Category objects; this returns the name from getCat(), not the
     * adapter's string.
     */
    private static String drawerEntry(MainFragmentActivity activity, int pos) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        return ((Category) drawer.getItemAtPosition(pos)).getCat();
    }

    @Test
    public void startShowsTabsAndServerCategoriesAfterHome() {
        MainFragmentActivity activity = start();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Activity", tabs.getTabAt(0).getText());
        assertEquals("New Topics", tabs.getTabAt(1).getText());
        assertEquals("Explore", tabs.getTabAt(2).getText());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Entry 0 is "Home" and the server's categories follow it, so 13 entries are one Home row
        // and twelve categories.
        assertEquals(13, drawer.getCount());
        assertEquals("Home", drawerEntry(activity, 0));
        assertEquals("Movies", drawerEntry(activity, 1));
        assertEquals(58, ((Category) drawer.getItemAtPosition(12)).getCatId());
    }

    @Test
    public void startWithoutNetworkShowsTheStoredCategories() {
        // This online run fills the store that the offline start reads; without it the drawer
        // would have nothing stored to show.
        start().finish();
        network(null);

        MainFragmentActivity activity = start();

        assertEquals(13, ((ListView) activity.findViewById(R.id.left_drawer)).getCount());
        assertEquals("Beer", drawerEntry(activity, 6));
        BackupDataSource source = new BackupDataSource(activity);
        source.open();
        List<Category> cats = source.getAllCats();
        // The returned Review must carry the voted flag as 1 and keep the wiki argument unchanged,
        // as the last two assertions check.
        Review watched = source.createTrendWatch(5, "Jaws", "Tense.", 40, "Movies", "bob", 3, "", "", 2, 4.0, 7, 1, "Jaws_(film)");
        source.close();
        assertEquals(9, cats.get(6).getCatId());
        assertEquals(1, watched.wasVoted);
        assertEquals("Jaws_(film)", watched.wiki);
    }
}
