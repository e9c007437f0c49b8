package com.miderio.rate_this;

import android.app.ListFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The rate/review screen of the item in itemIdPref and itemNamePref: its score, the user's
 * rating, a review box, and the item's reviews or who rated it. A rating or review also updates
 * the row of ItemsFragment that opened it, when one did.
 */
public class RateReviewFragment extends ListFragment {

    /**
     * Static so that MainFragmentActivity can patch a row after CommentActivity returns.
     */
    private static ReviewAdapter adapter;

    private String itemId;
    private int rowPosition;
    private TextView tvScore;
    private RatingBar rbRate;
    private EditText etReview;
    private List<Rating> ratings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rate_review, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        itemId = getActivity().getSharedPreferences("itemIdPref", Context.MODE_PRIVATE).getString("itemIdPref", "");
        String itemName = getActivity().getSharedPreferences("itemNamePref", Context.MODE_PRIVATE).getString("itemNamePref", "");
        // the items-list row only counts for the screen opened right after it was tapped
        rowPosition = MyndCast.itemRowPositionSet ? MyndCast.itemRowPosition : -99;
        MyndCast.itemRowPositionSet = false;

        ListView listView = getListView();
        View header = getActivity().getLayoutInflater().inflate(R.layout.rate_review_header, listView, false);
        listView.addHeaderView(header, null, false);
        listView.setDivider(null);

        TextView tvName = (TextView) header.findViewById(R.id.tvRateItemName);
        tvName.setTypeface(TypeFace.get(getActivity(), MyndCast.BPREPLAY));
        tvName.setText(itemName);
        tvScore = (TextView) header.findViewById(R.id.tvRateItemScore);
        tvScore.setTypeface(TypeFace.get(getActivity(), MyndCast.BEBAS_NEUE));

        rbRate = (RatingBar) header.findViewById(R.id.rbRateItem);
        rbRate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (!fromUser || rating == 0) {
                    return;
                }
                if (PrefActivity.getUserLoggedInStatus(getActivity())) {
                    new RateTask(rating).execute();
                } else {
                    Toast.makeText(getActivity(), "You must be logged in to rate.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        etReview = (EditText) header.findViewById(R.id.etRateReview);
        Button bReview = (Button) header.findViewById(R.id.bRateReview);
        bReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String review = etReview.getText().toString();
                if (!PrefActivity.getUserLoggedInStatus(getActivity())) {
                    Toast.makeText(getActivity(), "You must be logged in to review.", Toast.LENGTH_SHORT).show();
                } else if (review.equals("")) {
                    Toast.makeText(getActivity(), "Please add something first.", Toast.LENGTH_SHORT).show();
                } else {
                    new ReviewInsertTask(review).execute();
                }
            }
        });

        header.findViewById(R.id.bShowReviews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setListAdapter(adapter);
            }
        });
        header.findViewById(R.id.bShowWhoRated).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setListAdapter(new WhoRatedAdapter(getActivity(), ratings));
            }
        });

        new WhoRatedTask().execute();
        new ReviewsTask().execute();
    }

    public static void updateReview(int position, String review) {
        Review r = adapter.getItem(position);
        r.review = review;
        adapter.notifyDataSetChanged();
    }

    public static void updateComments(int position, long chatCount) {
        Review r = adapter.getItem(position);
        r.chatCount = chatCount;
        adapter.notifyDataSetChanged();
    }

    public static void updateVoteInAdapter(int position, long voteCount, int wasVoted) {
        Review r = adapter.getItem(position);
        r.good = voteCount;
        r.wasVoted = wasVoted;
        adapter.notifyDataSetChanged();
    }

    public static void removeReview(int position) {
        adapter.remove(adapter.getItem(position));
    }

    /**
     * Loads who rated the item; their average is the item's score, and the user's own rating
     * fills the stars.
     */
    private class WhoRatedTask extends AsyncTask<String, String, Void> {
        private String result;

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("itemId", itemId);
            result = MyndCast.getData("ratings_item-list.php", map, getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (getActivity() == null) {
                return;
            }
            Type collectionType = new TypeToken<List<Rating>>() {}.getType();
            List<Rating> list = new Gson().fromJson(result, collectionType);
            ratings = list == null ? new ArrayList<Rating>() : list;
            double sum = 0;
            for (Rating r : ratings) {
                sum += r.rating;
                if (r.user_id == PrefActivity.getLoggedInUserId(getActivity())) {
                    rbRate.setRating((float) r.rating);
                }
            }
            tvScore.setText(Item.updateMetaScore(ratings.isEmpty() ? 0 : sum / ratings.size()));
        }
    }

    private class ReviewsTask extends AsyncTask<String, String, Void> {
        private String result;

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("itemId", itemId);
            result = MyndCast.getData("reviews_item-list.php", map, getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (getActivity() == null) {
                return;
            }
            Type collectionType = new TypeToken<ArrayList<Review>>() {}.getType();
            ArrayList<Review> list = new Gson().fromJson(result, collectionType);
            adapter = new ReviewAdapter(getActivity(), list == null ? new ArrayList<Review>() : list);
            setListAdapter(adapter);
        }
    }

    /**
     * Sends the user's rating; the reply holds the item's new average. A first rating of the item
     * earns a point.
     */
    private class RateTask extends AsyncTask<String, String, Void> {
        private final float rating;
        private String result;

        RateTask(float rating) {
            this.rating = rating;
        }

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("insert", "1");
            map.put("itemId", itemId);
            map.put("rating", String.valueOf(rating));
            result = MyndCast.getData("ratings_insert-new.php", map, getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (getActivity() == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                Toast.makeText(getActivity(), json.getString("message"), Toast.LENGTH_SHORT).show();
                String success = json.getString("success");
                if (success.equals("0")) {
                    return;
                }
                double avg = json.getDouble("avg");
                tvScore.setText(Item.updateMetaScore(avg));
                if (rowPosition != -99) {
                    ItemsFragment.updateRowForRating(rowPosition, avg);
                }
                if (success.equals("1")) {
                    PrefActivity.setLoggedInUserScore(getActivity(), PrefActivity.getLoggedInUserScore(getActivity()) + 1);
                    MainFragmentActivity.displayPointsToast(1, getActivity());
                }
                MainFragmentActivity.updatedProfileWidget(getActivity(), true);
                new WhoRatedTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "There was a problem rating.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts a review; it earns points by its length, as CommentActivity takes them back.
     */
    private class ReviewInsertTask extends AsyncTask<String, String, Void> {
        private final String review;
        private String result;

        ReviewInsertTask(String review) {
            this.review = review;
        }

        @Override
        protected Void doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("itemId", itemId);
            map.put("review", review);
            result = MyndCast.getData("reviews_insert-new.php", map, getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (getActivity() == null || !MyndCast.getJSONMessage(result, getActivity())) {
                return;
            }
            int points;
            if (review.length() <= 10) {
                points = 1;
            } else if (review.length() < 60) {
                points = 3;
            } else if (review.length() < 120) {
                points = 5;
            } else {
                points = 10;
            }
            PrefActivity.setLoggedInUserScore(getActivity(), PrefActivity.getLoggedInUserScore(getActivity()) + points);
            MainFragmentActivity.displayPointsToast(points, getActivity());
            MainFragmentActivity.updatedProfileWidget(getActivity(), true);
            if (rowPosition != -99) {
                ItemsFragment.updateRowForReview(rowPosition);
            }
            etReview.setText("");
            new ReviewsTask().execute();
        }
    }
}
