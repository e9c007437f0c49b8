/*
 * Shows one review and its comments by handing the launching intent's extras to a CommentFragment,
 * and offers menu actions on that review. Edit and Delete appear only for the review's author or
 * for the logged-in user with id 1. Each runs a background task that posts the review id to a
 * server script and, on success, returns the position and fragment tag to the caller through
 * setResult. Share and Wiki start other activities, and Report posts the review id to a spam
 * script. Fields filled once in onCreate are shared by the menu handlers and the three tasks.
 */
package com.miderio.rate_this;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a review with its comments
 * The review can be edited, deleted, shared or reported from the menu
 */

public class CommentActivity extends AppCompatActivity {

    /**
     * Kept in a field so EditReviewTask can dismiss it once the server accepts the change.
     */
    private AppCompatDialog dialog;
    /**
     * EditReviewTask reads this field again on success, so the edit dialog must have been opened
     * before that task runs.
     */
    private EditText etEdit;

    private static final String TAG = "CommentActivity";

    /**
     * Filled from the intent in onCreate. review and newReview also change after a successful
     * edit, so later shares and edits use the new text.
     */
    private String wiki, item, review, newReview, username, whichFrag;
    private long reviewId, itemId;
    private long userId;
    private int position;

    /**
     * Result codes passed to setResult so the caller can tell a deleted review (47) from an edited
     * one (48). Both carry position and whichFrag.
     */
    private static final int RESULT_DELETE_REVIEW = 47;
    private static final int RESULT_EDIT_REVIEW = 48;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout_no_drawer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is left empty because the text goes in the custom toolbarTitle view
        // below.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //back button on toolbar

        TextView toolBarTV = (TextView) findViewById(R.id.toolbarTitle);
        toolBarTV.setTypeface(TypeFace.get(this, "bpreplay"));
        toolBarTV.setText(R.string.Comments);

        // Asks for the menu to be rebuilt, so onPrepareOptionsMenu sets Edit and Delete visibility
        // for the current login.
        ActivityCompat.invalidateOptionsMenu(this); // refresh options

        // Expects the intent to carry extras, since getExtras() is dereferenced without a check. A
        // missing key gives null for strings and 0 for numbers.
        wiki = getIntent().getExtras().getString("wiki");
        itemId = getIntent().getExtras().getLong("itemId");
        reviewId = getIntent().getExtras().getLong("reviewId");
        review = getIntent().getExtras().getString("review");
        username = getIntent().getExtras().getString("user");
        userId = getIntent().getExtras().getLong("userId");
        item = getIntent().getExtras().getString("item");
        position = getIntent().getExtras().getInt("position");             //for editing reviews back on review grid fragment
        whichFrag = getIntent().getExtras().getString("whichFrag");       // fragment to return to

        // These three are only forwarded to the fragment and are not kept in fields.
        String category = getIntent().getExtras().getString("category");
        long date = getIntent().getExtras().getLong("date");
        String rating = getIntent().getExtras().getString("rating");

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        ListFragment fragment = new CommentFragment();

        // The fragment gets the review, its author and its position from these arguments. wiki and
        // itemId stay in the activity for the menu.
        Bundle args = new Bundle();
        args.putString("category", category);
        args.putLong("date", date);
        args.putString("rating", rating);
        args.putString("item", item);
        args.putString("username", username);
        args.putLong("userId", userId);
        args.putInt("position", position);
        args.putLong("reviewId", reviewId);
        args.putString("review", review);
        args.putString("whichFrag", whichFrag);

        fragment.setArguments(args);

        fragmentTransaction.replace(R.id.main_frag, fragment);
        fragmentTransaction.commit();

    }

    /**
     * Inflates the menu
     *
     * @param menu to inflate
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.comment_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem Delete = menu.findItem(R.id.Delete);
        MenuItem Edit = menu.findItem(R.id.Edit);

        // Edit and Delete show only when a user is logged in and either wrote the review or has id
        // 1. For example, logged-in id 7 with review userId 7 shows both, while userId 9 hides
        // both. Share, Wiki and Report keep their default visibility.
        if (PrefActivity.getUserLoggedInStatus(this)) {

            if (PrefActivity.getLoggedInUserId(this) == userId || PrefActivity.getLoggedInUserId(this) == 1) {
                Edit.setVisible(true);
                Delete.setVisible(true);
            } else {
                Edit.setVisible(false);
                Delete.setVisible(false);
            }
        } else {
            Edit.setVisible(false);
            Delete.setVisible(false);
        }

        return true;
    }

    /**
     * Defines what happens when menu items are pressed
     *
     * @return true or false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: // back button
                finish();
                return true;
            case R.id.Edit:
                // With no logged-in user the tap is consumed and nothing opens.
                if (PrefActivity.getUserLoggedInStatus(this)) {
                    dialog = new AppCompatDialog(this);
                    dialog.setTitle("Edit Review");
                    dialog.setContentView(R.layout.dialog_edit_text);

                    etEdit = (EditText) dialog.findViewById(R.id.etEditReview);
                    // Prefills the current text, which after an earlier successful edit is the
                    // edited version.
                    etEdit.setText(review);        // gets review text in dialog

                    Button bInsert = (Button) dialog.findViewById(R.id.bInsert);
                    bInsert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            newReview = etEdit.getText().toString();

                            // An empty field only shows a toast. Text made only of spaces is not
                            // empty, so it still starts the task.
                            if (newReview.equals("")) {
                                Toast.makeText(CommentActivity.this, "Please add something first.", Toast.LENGTH_SHORT).show();

                            } else {
                                new EditReviewTask().execute();
                            }
                        }
                    });

                    // Copies the window's attributes so that only width and height differ when
                    // they are applied after show().
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    dialog.show();
                    dialog.getWindow().setAttributes(lp); // makes dialog stretch the same size as the screen
                }
                return true;
            case R.id.Delete:
                // There is no login check here; onPrepareOptionsMenu hides this item from other
                // users.
                AlertDialog.Builder alertbox = new AlertDialog.Builder(CommentActivity.this);
                alertbox.setMessage("Are you sure you want to delete your review?");
                alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        new DeleteReviewTask().execute();
                    }
                });
                alertbox.show();
                return true;
            case R.id.Share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text quotes the review, then names its author and item, and goes to
                // any app that accepts plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "'" + review + "' - Review by " + username + " of " + item + " from MyndCast, http://www.rate-app.example");  // content user wants to share
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                return true;
            case R.id.Wiki:
                Intent i = new Intent(this, WikiActivity.class);
                // The item id is sent as a string extra, not a long.
                i.putExtra("itemId", String.valueOf(itemId));

                // Falls back to the item name when wiki is null or empty, so a wiki value of ""
                // sends item.
                if(wiki == null || wiki.length() == 0) {
                    i.putExtra("itemName", item);
                } else {  // uses wiki name if there is one and not blank
                    i.putExtra("itemName", wiki);
                }
                startActivity(i);
                return true;
            case R.id.Report:
                new SpamTask().execute();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Posts the review id to the spam-report script. The result only feeds the message step, and
     * no activity state changes.
     */
    private class SpamTask extends AsyncTask<String, Void, Void> {
        private String result;

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("reviewId", String.valueOf(reviewId));
            result = MyndCast.getData("reviews_report-spam.php", map, CommentActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            MyndCast.getJSONMessage(result, CommentActivity.this); // puts message

        }
    }

    private class DeleteReviewTask extends AsyncTask<String, String, Void> {
        private ProgressDialog pDialog;
        private String result;

        /**
         * Points taken back from the stored user score. The value stays 0 unless the delete
         * succeeds.
         */
        private int points = 0;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(CommentActivity.this);
            pDialog.setTitle("Please Wait");
            pDialog.setMessage("Deleting Review...");
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("reviewId", String.valueOf(reviewId)); // the name of the variable sent to php
            result = MyndCast.getData("reviews_delete.php", map, CommentActivity.this); //passes a map, instead of multiple strings
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Decides whether the score is adjusted and the activity closes. On failure only the
            // progress dialog closes and the review stays.
            boolean success = MyndCast.getJSONMessage(result, CommentActivity.this); // puts message
            pDialog.dismiss();

            if (success) {
                // Points follow the review length: 5 characters give 1, and exactly 10 also gives
                // 1 because the first test wins. 30 gives 3, 80 gives 5 and 150 gives 10. The
                // points are then subtracted from the saved score, so 40 with an 80-character
                // review becomes 35.
                if (review.length() <= 10) {
                    points = 1;

                } else if (review.length() >= 10 && review.length() < 60) {
                    points = 3;

                } else if (review.length() >= 60 && review.length() < 120) {
                    points = 5;

                } else if (review.length() >= 120) {
                    points = 10;

                }

                PrefActivity.setLoggedInUserScore(CommentActivity.this, PrefActivity.getLoggedInUserScore(CommentActivity.this) - points);

                // to remove deleted review from the grid view
                Intent in = new Intent();
                // The caller uses position and whichFrag with RESULT_DELETE_REVIEW to drop the
                // review from the right grid.
                in.putExtra("position", position);
                in.putExtra("whichFrag", whichFrag);
                setResult(RESULT_DELETE_REVIEW, in);
                // Finishing here delivers the result to the launching activity at once.
                finish();

            }
        }
    }

    /**
     * Sends the review id and newReview to the edit script. The dialog's insert button sets
     * newReview just before calling execute().
     */
    private class EditReviewTask extends AsyncTask<String, String, Void> {
        private ProgressDialog pDialog;
        private String result;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(CommentActivity.this);
            pDialog.setTitle("Please Wait");
            pDialog.setMessage("Editing Review...");
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("reviewId", String.valueOf(reviewId)); // the name of the variable sent to php
            map.put("newReview", newReview);
            result = MyndCast.getData("reviews_edit.php", map, CommentActivity.this); //passes a map, instead of multiple strings
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            pDialog.dismiss();
            boolean success = MyndCast.getJSONMessage(result, CommentActivity.this); // puts message
            if (success) {
                // Takes the text from the dialog field again instead of reusing the value that was
                // sent.
                newReview = etEdit.getText().toString();
                review = newReview;
                // Static call that updates the review text shown by the fragment.
                CommentFragment.setParentReviewText(newReview);
                dialog.dismiss();

                Intent in = new Intent();
                in.putExtra("position", position);
                in.putExtra("newReview", newReview);
                in.putExtra("whichFrag", whichFrag);
                // The activity stays open. The result reaches the caller when the activity later
                // finishes, and a later edit overwrites it.
                setResult(RESULT_EDIT_REVIEW, in);

            }
        }
    }
}
