package com.miderio.rate_this;

// Used for grouping data when coming in from Gson
public class TopItem {
	public long item_id;
	public String item;
	/**
	 * Rating and count arrive as strings; the adapter treats null or empty as absent.
	 */
	public String avgrating;
	public String count;
	public String review;
	public String category;
	public long cat_id;
}
