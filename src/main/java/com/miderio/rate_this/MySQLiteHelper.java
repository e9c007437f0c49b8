/*
 * Defines the SQLite schema for a local cache with two tables, a category list and a table of
 * review rows, and gives Android's open helper the file name and version. SQLiteOpenHelper calls
 * onCreate the first time the file is opened and onUpgrade whenever DATABASE_VERSION is higher
 * than the stored version. Upgrade drops both tables and rebuilds them, so cached rows never
 * survive a schema change.
 */
package com.miderio.rate_this;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_CAT = "cats";
    public static final String TABLE_WATCHING_REVIEWS = "trending_watching";
    /**
     * Both tables name their key "_id", the column name Android's CursorAdapter requires, so a
     * cursor over either table can back a list adapter.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CAT_ID = "cat_id";
    public static final String COLUMN_CAT = "cat";

    public static final String COLUMN_TREND_WATCH_ID = "_id";
    public static final String COLUMN_TREND_WATCH_ITEM_ID = "item_id";
    public static final String COLUMN_TREND_WATCH_ITEM = "item";
    public static final String COLUMN_TREND_WATCH_REVIEW = "review";
    public static final String COLUMN_TREND_WATCH_REVIEW_ID = "review_id";
    public static final String COLUMN_TREND_WATCH_CAT = "cat";
    public static final String COLUMN_TREND_WATCH_USER = "user";
    public static final String COLUMN_TREND_WATCH_USER_ID = "user_id";
    public static final String COLUMN_TREND_WATCH_USER_RATED = "was_rated";
    public static final String COLUMN_TREND_WATCH_URL = "url";
    public static final String COLUMN_TREND_WATCH_DATE = "date";
    public static final String COLUMN_TREND_WATCH_COMMENT_COUNT = "comments";
    public static final String COLUMN_TREND_WATCH_RATING = "rating";
    public static final String COLUMN_TREND_WATCH_UPVOTE = "upvote";
    public static final String COLUMN_TREND_WATCH_WIKI = "wiki";

    public static final String DATABASE_NAME = "cats.db";
    /**
     * Raising this number makes the next open call onUpgrade, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 3;

    // Database creation sql statement
    private static final String DATABASE_CREATE_TABLE_ONE = "create table "
            + TABLE_CAT + "( " + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_CAT_ID
            + " integer not null, " + COLUMN_CAT
            + " text not null" + ")";

    /**
     * Counts, ratings, votes, dates and the was_rated flag are stored as text, so readers must
     * parse them, and all fourteen non-key columns must be supplied on each insert.
     */
    private static final String DATABASE_CREATE_TABLE_THREE = "create table "
            + TABLE_WATCHING_REVIEWS + "( " + COLUMN_TREND_WATCH_ID
            + " integer primary key autoincrement, " + COLUMN_TREND_WATCH_ITEM_ID
            + " integer not null, " + COLUMN_TREND_WATCH_ITEM
            + " text not null, " + COLUMN_TREND_WATCH_REVIEW
            + " text not null, " + COLUMN_TREND_WATCH_REVIEW_ID
            + " integer not null, " + COLUMN_TREND_WATCH_CAT
            + " text not null, " + COLUMN_TREND_WATCH_USER
            + " text not null, " + COLUMN_TREND_WATCH_USER_ID
            + " integer not null, " + COLUMN_TREND_WATCH_URL
            + " text not null, " + COLUMN_TREND_WATCH_DATE
            + " text not null, " + COLUMN_TREND_WATCH_COMMENT_COUNT
            + " text not null, " + COLUMN_TREND_WATCH_RATING
            + " text not null, " + COLUMN_TREND_WATCH_UPVOTE
            + " text not null, " + COLUMN_TREND_WATCH_USER_RATED
            + " text not null, " + COLUMN_TREND_WATCH_WIKI
            + " text not null" + ")";

    public MySQLiteHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
        // The file name and version always come from the class constants, so every instance opens
        // the same cats.db at version 3.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // This runs inside the transaction SQLiteOpenHelper opens for creation, so if the second
        // table fails the first is rolled back too.
        database.execSQL(DATABASE_CREATE_TABLE_ONE);
        database.execSQL(DATABASE_CREATE_TABLE_THREE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // IF EXISTS keeps the upgrade from failing when a table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WATCHING_REVIEWS);
        // Rebuilding through onCreate keeps a single schema definition, and the new version is
        // recorded only after this returns.
        onCreate(db);
    }


}
