/*
 * Holds one rated item as parsed from server JSON, with helpers that turn a score out of 5 into a
 * percentage string.
 */
package com.miderio.rate_this;

import java.text.DecimalFormat;

public class Item implements Comparable<Item>{

	public long item_id;
	public String item;
	public String rate;
	public String review;
	public int cat_id;
	public String category;
	public String total;
	public String reviewTotal;
	public String wasRated;
	public long user_id;
	public String username;
	public String wiki;
	
	
	// will return metas that are out of 5 into a percentage
	public static String getMetaScore(String rate) {
		DecimalFormat myFormat = new DecimalFormat("#0");
		
		// "50%" passes through unchanged; any other value must parse as a double, e.g. "4" gives
		// "80%".
		if (!rate.equals("50%")) {
			double rating = (Double.parseDouble(rate) / 5) * 100; 
			rate = myFormat.format(rating) + "%";
		}

		return rate;
	}
	
	public static String updateMetaScore(double avg) {
		DecimalFormat myFormat2 = new DecimalFormat("0");
		// For example, avg 3.75 gives "75%", while 0 is replaced by "50%" below.
		double avgWithPercent = (avg/5)*100; 
		String rating = myFormat2.format(avgWithPercent) + "%";
		
		// if stays 0, set starting amount of 50%
		if (avg == 0) {
			rating = "50%";
		}
		
		return rating;
	}

	@Override
	public int compareTo(Item another) {
		return item.compareToIgnoreCase(another.item);
	}


	
	
}
