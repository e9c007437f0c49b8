/*
 * Plain holder for one review's text, item, author, category and counts, all as public fields.
 */
package com.miderio.rate_this;

public class Review {

    public String item, review, title, category, username, rating, score, wiki;
    public long user_id, good, item_id, review_id, date, chatCount, voteCount;
    public int wasVoted;
    public int cat_id;

}
