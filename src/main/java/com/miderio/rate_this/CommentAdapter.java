/*
 * Binds a list of comments to rows that show the author's picture, name, date and text, and lets
 * the logged-in author edit or delete a comment from a popup menu. Each change is applied to the
 * list at once, then an EditCommentTask or DeleteCommentTask posts the comment id to the comments
 * script in the background. The edited text passes from the dialog to the task through the shared
 * updatedComment field, which the task copies when it is constructed. The reviewId given to the
 * constructor is sent with each delete as the parent review.
 */
package com.miderio.rate_this;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miderio.rate_this.profile.ProfileActivity;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Populates a list of comments
 */

public class CommentAdapter extends ArrayAdapter<Comment> {

    /**
     * Used for the inflater and for Picasso. The tasks call getContext() instead.
     */
    private final Context context;
    private List<Comment> list;
    /**
     * Parent review id, sent only with deletes.
     */
    private long reviewId;
    /**
     * One field shared by every row: the text of the most recent edit submitted from any row.
     * Each EditCommentTask keeps the text it held when the task was made.
     */
    private String updatedComment;

    /**
     * Resource id 0 because getView inflates its own layout.
     */
    public CommentAdapter(Context context, List<Comment> list, long reviewId) {
        super(context, 0, list);
        this.context = context;
        this.reviewId = reviewId;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown instead of failing.
        return list == null ? 0 : list.size();
    }

    /**
     * Replaces the text of the comment object at position in place. The caller must call
     * notifyDataSetChanged to redraw the row.
     */
    public void setComment(String comment, int position) {
        Comment c = getItem(position);
        c.comment = comment;
    }

    @Override
    public long getItemId(int position) {

        Comment c = getItem(position);
        // Uses the server comment id as the row id.
        return c.comment_id;

    }

    /**
     * Public interface that determines the row layout for ListView
     *
     * @param position    position of the comment in the list
     * @param convertView The old view to reuse, if possible
     * @param parent      The view that this View will eventually be attached to
     * @return View for particular location in list
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The holder caches a row's views in its tag, so recycled rows skip findViewById.
        ViewHolder holder;

        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            convertView = inflater.inflate(R.layout.comment_layout, parent, false);

            holder = new ViewHolder();

            holder.ivProfilePic = (ImageView) convertView.findViewById(R.id.labelCommentProfilePic);
            holder.tvComment = (TextView) convertView.findViewById(R.id.labelReviewComment);
            holder.tvDate = (TextView) convertView.findViewById(R.id.labelReviewCommentDate);
            holder.tvUsername = (TextView) convertView.findViewById(R.id.labelReviewCommentUser);

            // The font is set only when a row is inflated, since recycled rows keep it.
            holder.tvUsername.setTypeface(TypeFace.get(getContext(), "roboto_regular"));

            holder.ibPopUp = (ImageButton) convertView.findViewById(R.id.ibPopUp);

            convertView.setTag(holder);

        } else { // recycle it
            holder = (ViewHolder) convertView.getTag();
        }

        final Comment c = getItem(position);

        String comment = c.comment;
        // c.date must be a numeric string. Anything else throws NumberFormatException while the
        // row is bound.
        Long date = Long.valueOf(c.date);
        String username = c.username;

        // The picture address is built from the author's user id plus .jpg.
        String url = "http://www.rate-app-media.example/includes_rate/profile_pics/" + c.user_id + ".jpg";

        String time = DateConvert.dateConvert(date);

        holder.tvComment.setText(comment);
        holder.tvDate.setText(time);
        holder.tvUsername.setText(username);
        // The placeholder shows until the image loads. Exceptions raised while starting the load
        // are ignored, so the row still binds.
        try {
            Picasso.with(context).load(url).placeholder(R.drawable.usericon).transform(new CircularTransform()).into(holder.ivProfilePic);
        } catch (Exception e) {
        }


        holder.ivProfilePic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Looks the item up again at click time, using the position captured for this
                // bind.
                Comment c = getItem(position);

                Intent i = new Intent(getContext(), ProfileActivity.class);
                i.putExtra("userprofile", c.username);
                i.putExtra("userIdprofile", c.user_id);
                getContext().startActivity(i);
            }
        });

        // Both branches are needed because a recycled row may come from another user's comment.
        // Only the logged-in author sees the popup button.
        if (PrefActivity.getLoggedInUserId(getContext()) != c.user_id) { //  if it's not the users comment
            holder.ibPopUp.setVisibility(View.GONE);
        } else {
            holder.ibPopUp.setVisibility(View.VISIBLE);
        }

        holder.ibPopUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());

                        switch (item.getItemId()) {
                            case R.id.editComment:

                                // Edit does nothing when no user is logged in.
                                if (PrefActivity.getUserLoggedInStatus(getContext())) {

                                    final Dialog dialog = new Dialog(getContext());
                                    dialog.setContentView(R.layout.dialog_edit_text);
                                    dialog.setTitle("Edit Comment");

                                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                    lp.copyFrom(dialog.getWindow().getAttributes());
                                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                                    dialog.show();
                                    dialog.getWindow().setAttributes(lp); // makes dialog stretch the same size as the screen

                                    final EditText etEdit = (EditText) dialog.findViewById(R.id.etEditReview);
                                    etEdit.setText(c.comment);        // gets comment text in dialog

                                    Button bInsert = (Button) dialog.findViewById(R.id.bInsert);
                                    bInsert.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Stored in the shared field before the task is
                                            // created, because EditCommentTask copies it in a
                                            // field initializer.
                                            updatedComment = etEdit.getText().toString();

                                            if (updatedComment.equals("")) {
                                                Toast.makeText(getContext(), "Please add something first.", Toast.LENGTH_SHORT).show();

                                            } else {
                                                // The row is updated before the server answers, so
                                                // it shows the new text whatever the result.
                                                Comment c = getItem(position);
                                                c.comment = updatedComment;

                                                new EditCommentTask(c.comment_id).execute();
                                                setComment(updatedComment, position);
                                                notifyDataSetChanged();

                                                dialog.dismiss();
                                            }
                                        }
                                    });

                                }
                                return true;
                            case R.id.deleteComment:
                                // There is no login check here; the popup button is only visible
                                // on the logged-in user's own comments.
                                alertbox.setMessage("Are you sure you want to delete your comment?");
                                // Empty handler, because the alert closes itself on either button.
                                alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int id) {
                                        notifyDataSetChanged();
                                        long commentId = c.comment_id;

                                        // The task starts before the row is removed. remove() also
                                        // notifies the list by default, so the row disappears at
                                        // once.
                                        new DeleteCommentTask(commentId).execute();
                                        remove(c);
                                    }
                                });
                                alertbox.show();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popup.inflate(R.menu.comments_context);
                popup.show();
            }
        });
        return convertView;
    }

    class EditCommentTask extends AsyncTask<String, String, Void> {
        private ProgressDialog pDialog;
        private String result;
        private long commentId;
        /**
         * Set when the constructor runs, so it keeps the text updatedComment held then, even if a
         * later edit changes the field.
         */
        private final String comment = updatedComment;

        EditCommentTask(long commentId) {
            this.commentId = commentId;
        }

        @Override
        protected void onPreExecute() {
            // No progress dialog is made without a context. onPostExecute repeats the check before
            // dismissing it.
            if (getContext() != null) {
                pDialog = new ProgressDialog(getContext());
                pDialog.setTitle("Please Wait");
                pDialog.setMessage("Editing Comment...");
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            // Sends the text that updatedComment held when this task was made.
            map.put("updatedComment", comment);
            map.put("commentId", String.valueOf(commentId));
            // Marks the request as an edit. DeleteCommentTask sends commentDelete to the same
            // script instead.
            map.put("commentEdit", "true");
            result = MyndCast.getData("comments.php", map, getContext()); //passes a map, instead of multiple strings
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            boolean success = MyndCast.getJSONMessage(result, getContext()); // puts message

            if (getContext() != null) {
                pDialog.dismiss();
            }

            // On success 2 points come off the stored score, so 20 becomes 18, and the profile
            // widget is refreshed with false.
            if (getContext() != null && success == true) {
                PrefActivity.setLoggedInUserScore(getContext(), PrefActivity.getLoggedInUserScore(getContext()) - 2);
                MainFragmentActivity.updatedProfileWidget(getContext(), false);
            }
        }
    }

    /**
     * Posts the comment id and parent review id to the comments script. The row is already gone,
     * and the result only feeds the message step.
     */
    class DeleteCommentTask extends AsyncTask<String, String, Void> {
        private ProgressDialog pDialog;
        private String result;
        private long commentId;

        DeleteCommentTask(long commentId) {
            this.commentId = commentId;
        }

        @Override
        protected void onPreExecute() {
            if (getContext() != null) {
                pDialog = new ProgressDialog(getContext());
                pDialog.setTitle("Please Wait");
                pDialog.setMessage("Deleting Comment...");
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("parentReviewId", String.valueOf(reviewId));
            map.put("commentId", String.valueOf(commentId));
            map.put("commentDelete", "true");
            result = MyndCast.getData("comments.php", map, getContext()); //passes a map, instead of multiple strings
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            MyndCast.getJSONMessage(result, getContext()); // puts message

            if (getContext() != null) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Holds the views of one row and is stored in that row's tag.
     */
    private static class ViewHolder {
        ImageView ibPopUp;
        TextView tvComment;
        TextView tvDate;
        TextView tvUsername;
        ImageView ivProfilePic;
    }

}
