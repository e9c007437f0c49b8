/*
 * Formats a millisecond timestamp as an abbreviated relative span from the current time using
 * DateUtils.
 */
package com.miderio.rate_this;

import android.text.format.DateUtils;

import java.util.Calendar;

public class DateConvert {


    protected static String time = null;
        
    protected static Calendar c;


    public static String dateConvert(long reviewDate) {

       Calendar c = Calendar.getInstance();
       long now = c.getTimeInMillis(); 
       CharSequence ago = null;

               
            // A minimum resolution of 0 lets spans under a minute be reported in seconds.
            ago = DateUtils.getRelativeTimeSpanString(reviewDate, now,0L,DateUtils.FORMAT_ABBREV_RELATIVE);
            return ago.toString();

        }
}
