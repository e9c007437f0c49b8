/*
 * Checks that WikiActivity loads a Wikipedia URL built from the default locale's language and the
 * item name, and that its report menu item writes to the stub server's Data only for a logged-in
 * user. Tests change the JVM-wide default locale, so the field records it when each test instance
 * is created and the @After method restores it, which keeps the other tests independent of the
 * order in which they run.
 */
package com.miderio.rate_this;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import stubserver.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WikiJobsTest extends AppTestBase {

    /**
     * Read at construction, before any test body changes the default locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Starts WikiActivity directly with the item id and name as intent extras, without going
     * through the main screen.
     */
    private static WikiActivity openWiki(String itemId, String itemName) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WikiActivity.class)
                .putExtra("itemId", itemId).putExtra("itemName", itemName);
        return Robolectric.buildActivity(WikiActivity.class, i).setup().get();
    }

    private static WebView web(WikiActivity wiki) {
        return (WebView) wiki.findViewById(R.id.webview);
    }

    @Test
    public void spotlightPopupOpensTheItemsPageInTheDeviceLanguage() {
        // Set before the activity is built, which is why the expected URL uses the de. host.
        Locale.setDefault(Locale.GERMANY);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        idle();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        ListView list = null;
        // Scans every attached fragment for the TrendingFragment. If none is found, list stays
        // null and the loop below throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TrendingFragment) {
                list = ((TrendingFragment) f).getListView();
            }
        }
        int row = 0;
        // The search has no bound and depends on "The Matrix" being among the adapter's rows.
        while (!"The Matrix".equals(((Review) list.getItemAtPosition(row)).item)) {
            row++;
        }
        list.setSelection(row);
        idle();
        // ListView only holds child views for visible rows, so the child index is relative to the
        // first visible one. For example, row 7 with first visible position 5 gives child 2.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.ibPopUp).performClick();
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView();
        // Position 0 is the first popup entry, the one that opens the item's page.
        popup.performItemClick(null, 0, 0);

        // Robolectric records the started intent instead of launching it, so the test builds
        // WikiActivity from that intent itself.
        WikiActivity wiki = Robolectric.buildActivity(WikiActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("http://de.m.wikipedia.org/wiki/The_Matrix", shadowOf(web(wiki)).getLastLoadedUrl());
    }

    @Test
    public void reportSendsTheShownPageAsTheItemsLink() {
        // Id 3, name bob and score 48 match the seeded user bob, so the stored link can be traced
        // to user 3.
        logIn(RuntimeEnvironment.getApplication(), 3, "bob", 48);
        Locale.setDefault(Locale.FRANCE);
        WikiActivity wiki = openWiki("2", "Alien");
        assertEquals("http://fr.m.wikipedia.org/wiki/Alien", shadowOf(web(wiki)).getLastLoadedUrl());
        // the user follows a link to the film's page
        web(wiki).loadUrl("http://fr.m.wikipedia.org/wiki/Alien_(film)");

        // Reporting uses the page currently loaded, not the one first opened. That is why the
        // stored value is the segment after /wiki/ of the followed link.
        shadowOf(wiki).clickMenuItem(R.id.report);
        idle();

        assertEquals("Alien_(film)", Data.item(2).wiki);
        assertEquals(1, Data.wikiLinks.size());
        assertEquals(3, Data.wikiLinks.get(0).userId);
        assertEquals("Thanks! This page is now used for Alien.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportLoggedOutIsRefused() {
        // Without logIn, the report must be refused and leave Data untouched.
        WikiActivity wiki = openWiki("3", "Casablanca");

        shadowOf(wiki).clickMenuItem(R.id.report);
        idle();

        assertEquals("You must be logged to do this action.", ShadowToast.getTextOfLatestToast());
        assertTrue(Data.wikiLinks.isEmpty());
        // Item 3 keeps its seeded empty wiki value.
        assertEquals("", Data.item(3).wiki);
    }
}
