package com.miderio.rate_this;

/**
 * Class to make comment objects
 */
class Comment {
    /**
     * Fields are filled one by one; date is kept as text and must parse as a long for
     * CommentAdapter.
     */
    long user_id;
    long comment_id;
    String username;
    String comment;
    String date;

    public Comment() {
    }

}
