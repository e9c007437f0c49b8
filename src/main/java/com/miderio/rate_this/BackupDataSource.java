/*
 * Local SQLite store, reached through MySQLiteHelper, for two tables: "cats" for categories and
 * "trending_watching" for saved reviews. open() must be called before any other method, since
 * every query uses the database field it sets, and close() releases the helper. The create methods
 * insert a row, read it back by its new _id and map it to a Category or Review. The list methods
 * return one named column as strings or whole categories.
 */
package com.miderio.rate_this;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

	public class BackupDataSource {
		private SQLiteDatabase database;
		private final MySQLiteHelper dbHelper;
		/**
		 * Column order matters: the cursor mappers read by position, so in each array index 0 is
		 * _id, 1 is cat_id or item_id, and so on.
		 */
		private final String[] allCatColumns = { "_id", "cat_id", "cat" };
		private final String[] allTrendWatchingColumns = { "_id", "item_id", "item", "review",  "review_id", "cat", "user", "user_id", "url", "date", "comments", "rating", "upvote", "was_rated", "wiki"};

		public BackupDataSource(Context context) {
			dbHelper = new MySQLiteHelper(context);
		}

		public void open() throws SQLException {
			database = dbHelper.getWritableDatabase();
		}

		public void close() {
			dbHelper.close();
		}

		public Category createCat(String cat, int catId) {
			ContentValues values = new ContentValues();
			values.put("cat", cat);
			values.put("cat_id", catId);
			// insert returns the new row's _id, or -1 when the insert fails. The query then
			// selects that one row so the returned object holds the stored values.
			long insertId = database.insert("cats", null, values);
			Cursor cursor = database.query("cats", allCatColumns, "_id = "
					+ insertId, null, null, null, null);
			cursor.moveToFirst();
			Category newCat = cursorToCat(cursor);
			cursor.close();
			return newCat;
		}

		/**
		 * Maps positions 0, 1 and 2 of allCatColumns to id, category id and name. The cursor must
		 * already sit on a row.
		 */
		private static Category cursorToCat(Cursor cursor) {
			Category cat = new Category();
			cat.setId(cursor.getLong(0));
			cat.setCatId(cursor.getLong(1));
			cat.setCat(cursor.getString(2));
			return cat;
		}
		
		
		/**
		 * Inserts one saved review with all fourteen data columns and returns it as read back from
		 * the table.
		 */
		public Review createTrendWatch(long item_id, String item, String review, long review_id, String cat, String user, long user_id, String url, String date, long comments, double rating, long upvote, int wasRated, String wiki){
			 //make values to be inserted
		     ContentValues values = new ContentValues();
		     values.put("item_id", item_id);
		     values.put("item", item);
		     values.put("review", review);
		     values.put("review_id", review_id);
		     values.put("cat", cat);
		     values.put("user", user);
		     values.put("user_id", user_id);
		     values.put("url", url);
		     values.put("date", date);
		     values.put("comments", comments);
		     values.put("rating", rating);
		     values.put("upvote", upvote);
		     values.put("was_rated", wasRated);
		     values.put("wiki", wiki);
		 
		     //insert
		     long insertId = database.insert("trending_watching", null, values);
		     
		     // read the inserted row back
		     Cursor cursor = database.query("trending_watching",allTrendWatchingColumns, "_id = " + insertId, null, null, null, null);
		     cursor.moveToFirst();
		     return cursorToFollowingItems(cursor);
	   }

	   /**
	    * Reads by position in allTrendWatchingColumns; _id at 0, url at 8 and upvote at 12 are not
	    * copied into the Review. This method closes the cursor it was given, so the caller must
	    * not use it afterwards.
	    */
	   private static Review cursorToFollowingItems(Cursor cursor)
	   {
		   Review r = new Review();
		   r.item_id = cursor.getLong(1);
		   r.item = cursor.getString(2);
		   r.review = cursor.getString(3);
		   r.review_id = cursor.getLong(4);
		   r.category = cursor.getString(5);
		   r.username = cursor.getString(6);
		   r.user_id = cursor.getLong(7);
		   r.date = cursor.getLong(9);
		   r.chatCount = cursor.getLong(10);
		   r.rating = cursor.getString(11);
		   r.wasVoted = cursor.getInt(13);
		   r.wiki = cursor.getString(14);
		   cursor.close();
		return r;
	}
	   
	/**
	 * Returns the named column of every category row. dbColumn must be one of allCatColumns,
	 * otherwise getColumnIndex returns -1 and getString fails.
	 */
	public List<String> getCatStrings(String dbColumn) {
		Cursor cursor = database.query("cats", allCatColumns, null, null,
				null, null, null);
		List<String> array = new ArrayList<String>();
		while (cursor.moveToNext()) {
			int index = cursor.getColumnIndex(dbColumn);
			String value = cursor.getString(index);
			array.add(value);
		}
		cursor.close();
		return array;
	}
	
	/**
	 * Same as getCatStrings but over saved reviews, sorted by review_id from highest to lowest.
	 * For example, ids 7, 3 and 12 come back as 12, 7, 3.
	 */
	public List<String> getWatchStrings(String dbColumn) {
		    Cursor cursor = database.query("trending_watching",allTrendWatchingColumns, null, null, null, null, "review_id DESC");
			List<String> array = new ArrayList<String>();
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex(dbColumn);
				String value = cursor.getString(index);
				array.add(value);
			}
			cursor.close();
			return array;
			}
				
	public List<Category> getAllCats() {
		List<Category> cats = new ArrayList<Category>();
		Cursor cursor = database.query("cats", allCatColumns, null, null,
				null, null, null);
		// On an empty table, moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Category cat = cursorToCat(cursor);
			cats.add(cat);
			cursor.moveToNext();
		}
		cursor.close();
		return cats;
	}
	
	/**
	 * Removes every row but keeps the table itself.
	 */
	public void purgeCatTable(){
		database.delete("cats", null, null);
	}
	
	public void purgeItemWatchingTable(){
		database.delete("trending_watching", null, null);
	}
	
	/**
	 * Looks the name up in sqlite_master. Any matching entry counts, and index entries carry their
	 * table's tbl_name too.
	 */
	public boolean isTableExists(String tableName) {
        Cursor cursor = database.rawQuery("Select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { String.valueOf(tableName) });
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }
	
	/**
	 * COUNT(*) always yields exactly one row, so the result is 0 only for an empty table.
	 */
	public int countRows(String tableName) {
		String countQuery = "SELECT COUNT(*) FROM "+tableName+"";
		Cursor cursor = database.rawQuery(countQuery, null);
		int count = 0;
		if (cursor.moveToFirst()){
			count= cursor.getInt(0);
		}
		cursor.close();
		return count;
	}
	
	/**
	 * Returns true when at least one saved review has this review_id.
	 */
	public boolean getReviewIds(long reviewId) {
        Cursor cursor = database.rawQuery("SELECT DISTINCT review_id FROM trending_watching WHERE review_id = "+reviewId+"", null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }
	
	public boolean deleteReview(long reviewId) {
        Cursor cursor = database.rawQuery("DELETE FROM trending_watching WHERE review_id = "+reviewId+"", null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

	public void setWatchingReview(int id, String review) {
			
		// Single quotes are doubled so the text stays a valid SQL string literal; for example,
		// it's becomes it''s.
		String r = review.replaceAll("'", "''");
        Cursor cursor = database.rawQuery("UPDATE trending_watching SET review = '"+r+"' WHERE review_id = "+id+"", null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                }
            cursor.close();
        }
        return;
    }

	/**
	 * Returns the _id (column 0) of the first row whose review_id matches id, or 0 when no row
	 * matches.
	 */
	public int checkWatchingReviewId(String id) {
		int Id = 0;
        String selectQuery = "SELECT * FROM trending_watching WHERE review_id = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(id) });
        if(cursor.moveToFirst()) {
        	Id = cursor.getInt(0);
        }
        cursor.close();
        return Id;
	}
	}
