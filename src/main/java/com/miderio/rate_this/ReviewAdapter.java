/*
 * Binds a list of Review objects into rows, inflating row_main_review only when no recycled row is
 * given and keeping a ViewHolder in each row's tag. getView fills the texts, badges, rating and a
 * circular profile picture, and wires three click targets: the review block opens CommentActivity
 * for a result, the picture opens ProfileActivity, and the vote icon toggles an upvote. A vote
 * first changes the Review in the adapter's list, so later redraws show it, then HelpfulTask posts
 * the review id off the main thread. The adapter's context must be an Activity, because the
 * comment click casts it to one.
 */
package com.miderio.rate_this;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miderio.rate_this.profile.ProfileActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReviewAdapter extends ArrayAdapter<Review> {

    private static final String TAG = "ReviewAdapter";
    private Context context;
    /**
     * Request code sent with the CommentActivity launch; the hosting Activity's onActivityResult
     * receives it back with the result.
     */
    private static final int REQUEST_FROM_COMMENTS = 98;

    public ReviewAdapter(Context context, ArrayList<Review> reviewList) {
        super(context, 0, reviewList);
        this.context = context;
    }

    /**
     * ListView item ids are the reviews' own review_id values rather than positions, so an id
     * stays with its review if rows move.
     */
    @Override
    public long getItemId(int position){
        Review r = getItem(position);
        return r.review_id;
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder; // view lookup cache stored in tag

        // Child views are looked up and given typefaces only for a newly inflated row, then cached
        // in the tag so reused rows skip both steps.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.row_main_review, parent, false);
            holder = new ViewHolder();
            holder.comment = (TextView) convertView.findViewById(R.id.labelComment);
            holder.comment.setTypeface(TypeFace.get(getContext(), "roboto_light"));
            holder.date = (TextView) convertView.findViewById(R.id.labelDate);
            holder.date.setTypeface(TypeFace.get(getContext(), "roboto_light"));
            holder.user = (TextView) convertView.findViewById(R.id.labelUser);
            holder.user.setTypeface(TypeFace.get(getContext(), "roboto_regular"));
            holder.rating = (TextView) convertView.findViewById(R.id.tvRating);
            holder.rating.setTypeface(TypeFace.get(getContext(), "bebas_neue-webfont"));
            holder.userTitle = (TextView) convertView.findViewById(R.id.labelUserTitle);
            holder.userTitle.setTypeface(TypeFace.get(getContext(), "roboto_light"));
            holder.voteTotal = (TextView) convertView.findViewById(R.id.tvVoteTotal);
            holder.commentCount = (TextView) convertView.findViewById(R.id.tvCommentCount);
            holder.profilePic = (ImageView) convertView.findViewById(R.id.labelProfilePic);
            holder.voteImage = (ImageView) convertView.findViewById(R.id.ivVoteImage);
            holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.rlCommentLayout);
            holder.reviewBlock = (RelativeLayout) convertView.findViewById(R.id.rlReviewBlock);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
            // A reused row may still carry a context-menu listener from its last binding, so it is
            // cleared before the row is rebound.
            convertView.setOnCreateContextMenuListener(null);
        }
        final Review r = getItem(position);
        final String  review = r.review;
        final String username = r.username;
        final String rating = r.rating;
        final long date = r.date;
        final long voteTotal = r.good;
        final int wasVoted = r.wasVoted;
        final String title = r.score;
        final long commentCount = r.chatCount;

        final Drawable dBlue = ContextCompat.getDrawable(getContext(), R.drawable.blue_circle);
        final Drawable  dGray = ContextCompat.getDrawable(getContext(), R.drawable.grey_circle);

        // The comment badge is gray when the review has no comments and blue otherwise, e.g.
        // chatCount 0 gives gray, 3 gives blue with the text 3.
        if(commentCount == 0){
            holder.commentLayout.setBackground(dGray);
        } else {
            holder.commentLayout.setBackground(dBlue);
        }
        holder.commentCount.setText(String.valueOf(commentCount));
        final Drawable dBlueVote = ContextCompat.getDrawable(getContext(), R.drawable.ic_upvote_blue);
        final Drawable  dGrayVote = ContextCompat.getDrawable(getContext(), R.drawable.ic_upvote_gray);

        // wasVoted 0 means the current user has not upvoted and shows the gray icon; any other
        // value shows blue.
        if (wasVoted == 0){
            holder.voteImage.setBackground(dGrayVote);
        } else {
            holder.voteImage.setBackground(dBlueVote);
        }
        holder.voteTotal.setText(String.valueOf(voteTotal));

        // Each binding replaces the listener, so it captures the Review now at this position; the
        // extras carry the review's fields plus its row position and the list name reviews.
        holder.reviewBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CommentActivity.class);
                intent.putExtra("review", r.review);
                intent.putExtra("reviewId", r.review_id);
                intent.putExtra("user", r.username);
                intent.putExtra("item", r.item);
                intent.putExtra("itemId", r.item_id);
                intent.putExtra("category", r.category);
                intent.putExtra("userId", r.user_id);
                intent.putExtra("date", r.date);
                intent.putExtra("rating", r.rating);
                intent.putExtra("wiki", r.wiki);
                intent.putExtra("userRated", r.wasVoted);
                intent.putExtra("position", position);
                intent.putExtra("whichFrag", "reviews");
                ((Activity) context).startActivityForResult(intent, REQUEST_FROM_COMMENTS);
            }
        });

        String time = DateConvert.dateConvert(date);

        holder.comment.setText(review);
        holder.date.setText(time);
        holder.user.setText(username);
        holder.userTitle.setText(title);
        // Whole ratings stored with a trailing .0 are shown without it, e.g. "4.0" becomes "4";
        // any other text, such as "3.5", is shown unchanged.
        if(String.valueOf(rating).equals("5.0")){
            holder.rating.setText("5");
        }
        else if(String.valueOf(rating).equals("4.0")){
            holder.rating.setText("4");
        }
        else if(String.valueOf(rating).equals("3.0")){
            holder.rating.setText("3");
        }
        else if(String.valueOf(rating).equals("2.0")){
            holder.rating.setText("2");
        }
        else if(String.valueOf(rating).equals("1.0")){
            holder.rating.setText("1");
        }
        else {
            holder.rating.setText(String.valueOf(rating));
        }
        // The picture is fetched by user id as <user_id>.jpg under a fixed path; Picasso shows the
        // usericon placeholder until it loads and crops it with CircularTransform.
        String url =  "http://www.ratings.example/includes_rate/profile_pics/" + r.user_id + ".jpg";
        // An exception while starting the load is caught so the rest of the row is still bound.
        try {
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.usericon)
                    .transform(new CircularTransform())
                    .into(holder.profilePic);
        }
        catch (Exception e){
        }
        // A rating of exactly "0" hides the number; INVISIBLE keeps its space so the row layout
        // does not shift.
        if (rating.equals("0")){
            holder.rating.setVisibility(View.INVISIBLE);
        } else {
            // recycled rows may have been hidden by an unrated review
            holder.rating.setVisibility(View.VISIBLE);
        }

        holder.profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), ProfileActivity.class);
                i.putExtra("userprofile", r.username);
                i.putExtra("userIdprofile", r.user_id);
                getContext().startActivity(i);
            }
        });

        // holder is assigned in two branches, so it is not effectively final; this final copy is
        // what the vote listener can capture.
        final ViewHolder holder1 = holder;

        // Toggle: an unvoted review becomes voted and good rises by one, a voted one reverts and
        // good drops by one, e.g. 7 becomes 8 and back to 7. The Review is changed in place so
        // rebinding keeps the state, and the same request, carrying only the review id, is sent in
        // both directions.
        holder.voteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user who is not logged in gets a toast, with no change to the review and no
                // request sent.
                if(PrefActivity.getUserLoggedInStatus(getContext())) {
                    if (r.wasVoted == 0) {
                        r.wasVoted = 1;
                        r.good++;
                        holder1.voteImage.setBackground(dBlueVote);
                    } else if (r.wasVoted == 1) {
                        r.wasVoted = 0;
                        r.good--;
                        holder1.voteImage.setBackground(dGrayVote);
                    }
                    holder1.voteTotal.setText(String.valueOf(r.good));
                    new HelpfulTask(r.review_id).execute();
                }
                else{
                    Toast.makeText(getContext(), "You must be logged in to vote.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return convertView;
    }

    /**
     * Sends the upvote request for one review id off the main thread, then passes the response
     * text to MyndCast.getJSONMessage on the main thread.
     */
    private class HelpfulTask extends AsyncTask<String, String, Void> {
        /**
         * result is written in doInBackground and read in onPostExecute; AsyncTask runs the latter
         * only after the former returns.
         */
        public String result = "";
        public long reviewId;

        HelpfulTask(long rId) {
            this.reviewId = rId;
        }

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("reviewId", String.valueOf(reviewId));
            result = MyndCast.getData("reviews_upvote.php", map, getContext());
            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
            MyndCast.getJSONMessage(result, getContext());
        }
    }

    /**
     * Child views of one row, found once at inflation and stored in that row's tag.
     */
    public class ViewHolder {
        TextView comment;
        TextView date;
        TextView user;
        TextView rating;
        TextView userTitle;
        TextView voteTotal;
        TextView commentCount;

        ImageView profilePic;
        ImageView voteImage;

        RelativeLayout commentLayout;
        RelativeLayout reviewBlock;
    }

}
