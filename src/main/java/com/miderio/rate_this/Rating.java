/*
 * Holds one rating value with the name and id of the user who gave it.
 */
package com.miderio.rate_this;

public class Rating {

    double rating;
    String username;
    long user_id;

}
