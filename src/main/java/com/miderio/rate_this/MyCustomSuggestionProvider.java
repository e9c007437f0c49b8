/*
 * Supplies search suggestions in two ways, chosen by the length of the typed text. Under three
 * characters it returns the recent queries kept by the base class. From three characters on it
 * posts the text to "search_suggestions.php" through MyndCast.getData, parses the JSON reply with
 * Gson into a list of Item and returns one suggestion row per item in a MatrixCursor.
 */
package com.miderio.rate_this;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCustomSuggestionProvider extends SearchRecentSuggestionsProvider
{
    public final static String AUTHORITY = "com.miderio.rate_this.MyCustomSuggestionProvider";
    /**
     * Records only queries in the recent-suggestions store; the same authority and mode are passed
     * to setupSuggestions.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;
    /**
     * The order of these columns must match the order of the values in each addRow call below.
     */
    private static final String[] COLUMN_NAMES = new String[]
            {
                    BaseColumns._ID,
                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                    SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_QUERY,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                    SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
                    SearchManager.SUGGEST_COLUMN_INTENT_ACTION
            };

    public MyCustomSuggestionProvider()
    {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {

        Cursor cursor = super.query(uri, projection, selection, selectionArgs,
                sortOrder);

        // The first selection argument holds the text typed so far.
        String query = selectionArgs[0];

        // For example "ab" gets stored recent queries while "abc" goes to the web lookup.
        if(null == query || query.length()<3)
        {
            return cursor;
        }

        // The base cursor is closed before it is replaced so its resources are released.
        cursor.close();
        cursor = new MatrixCursor(COLUMN_NAMES);
        List<Item> suggestions = getSuggestionsFromWebFeed(query);
        // Each item's id fills both _ID and the intent extra data, while its text is the display
        // text, the query and the intent data.
        for (Item suggestion: suggestions)
        {
            ((MatrixCursor)cursor).addRow(new Object[]
                    {
                            suggestion.item_id,
                            suggestion.item,//main text
                            suggestion.category,//suggestion one to represent the category of result
                            suggestion.item,
                            suggestion.item,
                            suggestion.item_id,
                            Intent.ACTION_VIEW
                    });
        }

        return cursor;

    }

    private List<Item> getSuggestionsFromWebFeed(String query)
    {

        String result = null;

        Map<String, String> map = new HashMap<String, String>();
        map.put("query", query);
        result = MyndCast.getData("search_suggestions.php", map, getContext());

        Gson gson = new Gson();

        Type collectionType = new TypeToken<List<Item>>(){}.getType();
        // The TypeToken keeps the generic type so Gson builds a List of Item rather than a list of
        // untyped maps.
        return gson.fromJson(result, collectionType);

    }

}
