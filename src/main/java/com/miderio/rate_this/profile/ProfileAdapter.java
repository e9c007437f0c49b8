/*
 * Turns a list of Review objects into rows showing the review text, date, item name, rating,
 * comment count and vote total. Background drawables depend on whether the review has comments and
 * whether it was voted, and an icon is chosen by category id. Tapping the vote image while logged
 * in toggles the review's voted flag, changes its count locally, refreshes the list, then sends
 * the review id to an upvote endpoint in the background and passes the server's reply to MyndCast.
 * Rows are recycled through a ViewHolder kept as the row's tag.
 */
package com.miderio.rate_this.profile;

import android.content.Context;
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

import com.miderio.rate_this.DateConvert;
import com.miderio.rate_this.MyndCast;
import com.miderio.rate_this.PrefActivity;
import com.miderio.rate_this.R;
import com.miderio.rate_this.Review;
import com.miderio.rate_this.TypeFace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfileAdapter extends ArrayAdapter<Review> {

	private final Context context;
	/**
	 * The same list is handed to the superclass, so getItem and getCount read the same data; a
	 * null list counts as zero rows.
	 */
	private ArrayList<Review> list; 

	public ProfileAdapter(Context context, ArrayList<Review> list) {
		super(context, 0, list);
		this.context = context;
		this.list    = list;
	}

	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	/**
	 * The row id is the review's item_id rather than its position.
	 */
	public long getItemId(int position) {
		Review r = getItem(position);
		return r.item_id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder;		

		// Child views are looked up only when a row is first inflated; recycled rows take their
		// holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_profile_review, parent, false);
			holder = new ViewHolder();

			holder.t1 = (TextView)      convertView.findViewById(R.id.labelComment);
			holder.t2 = (TextView) 		convertView.findViewById(R.id.labelDate);
			holder.t3 = (TextView) 		convertView.findViewById(R.id.labelUser);			  
			holder.t5 = (TextView) 		convertView.findViewById(R.id.tvProfileReviewCommentTotal);
			holder.t6 = (TextView) 		convertView.findViewById(R.id.tvRating);
			// The typeface does not depend on the item, so it is set once per inflated row.
			holder.t6.setTypeface(TypeFace.get(getContext(), "bebas_neue-webfont"));
			holder.t7 = (TextView) 		convertView.findViewById(R.id.tvProfileReviewCommentTotal);
			holder.t8 = (TextView) 		convertView.findViewById(R.id.tvVoteTotal);
			holder.r1 = (RelativeLayout) convertView.findViewById(R.id.rlCommentLayout);

			holder.i1 = (ImageView) 	 convertView.findViewById(R.id.ivVoteImage);
			holder.i2 = (ImageView) 	 convertView.findViewById(R.id.ivCatIcon);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Review r = getItem(position);
		String comment = r.review;
		long date = r.date; 
		String item = r.item;
		int catId = r.cat_id;
		String rate = r.rating;  
		int wasVoted = r.wasVoted;
		long voteTotal = r.good;
		long commentCount = r.chatCount;

		// comment colors
		Drawable dBlue =  getContext().getResources().getDrawable(R.drawable.blue_circle);
		Drawable dGray =  getContext().getResources().getDrawable(R.drawable.grey_circle);
		// Grey means no comments, and any count above zero gives blue.
		if(commentCount == 0) 
			holder.r1.setBackground(dGray);
		else 
			holder.r1.setBackground(dBlue);
		holder.t7.setText(String.valueOf(commentCount));

		// vote colors
		Drawable dBlueVote =  ContextCompat.getDrawable(getContext(), R.drawable.ic_upvote_blue);
		Drawable dGrayVote =  ContextCompat.getDrawable(getContext(), R.drawable.ic_upvote_gray);

		// A wasVoted of 0 shows the grey icon; every other value shows blue.
		if(wasVoted == 0) 
			holder.i1.setBackground(dGrayVote);
		else
        	holder.i1.setBackground(dBlueVote);
		holder.t8.setText(String.valueOf(voteTotal));

		// A final copy so the click listener below can update this row's count view.
		final ViewHolder holder1 = holder;		

		// vote listener/counter
		holder.i1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(PrefActivity.getUserLoggedInStatus(getContext())) { 

					// The vote toggles: with good 4 and wasVoted 0, a tap gives wasVoted 1 and
					// good 5, and a second tap gives back 0 and 4. A wasVoted other than 0 or 1
					// changes nothing locally.
					if(r.wasVoted == 0) {
						r.wasVoted = 1;
						r.good = r.good + 1;
						// The list is rebound from the Review objects, which the lines above have
						// just changed in place.
						ProfileAdapter.this.notifyDataSetChanged();
					} else if (r.wasVoted == 1){
						r.wasVoted = 0;
						r.good = r.good - 1;
						ProfileAdapter.this.notifyDataSetChanged();
					}  
					holder1.t8.setText(String.valueOf(r.good));
					
					// The same upvote request is sent whether the tap added or removed the vote.
					new HelpfulTask(r.review_id).execute();		
				} else {
					Toast.makeText(getContext(), "You must be logged in to vote.", Toast.LENGTH_SHORT).show();				
				}															
			}
		});

		holder.t1.setText(comment);
		holder.t1.setTypeface(TypeFace.get(getContext(), "roboto_light"));
		holder.t2.setText(DateConvert.dateConvert(date));
		holder.t3.setText(item);
		holder.t3.setTypeface(TypeFace.get(getContext(), "bpreplay"));
		holder.t5.setText(String.valueOf(commentCount));		

		// String.valueOf turns a null rating into "null", so the comparisons never throw. Whole
		// ratings lose the ".0", for example "4.0" shows as "4", while "3.5" shows unchanged.
		if(String.valueOf(rate).equals("5.0")) {
			holder.t6.setText("5");

		} else if(String.valueOf(rate).equals("4.0")) { 
			holder.t6.setText("4");

		} else if(String.valueOf(rate).equals("3.0")) { 
			holder.t6.setText("3");

		} else if(String.valueOf(rate).equals("2.0")) { 
			holder.t6.setText("2");

		} else if(String.valueOf(rate).equals("1.0")) { 
			holder.t6.setText("1");

		} else {
			holder.t6.setText(String.valueOf(rate));
		}

		// category images
		if (catId == 58) {
			holder.i2.setImageResource(R.drawable.ic_mc_cocktails_selector);

		} else if (catId == 1) {
			holder.i2.setImageResource(R.drawable.ic_mc_movies_selector);

		} else if (catId == 2) {
			holder.i2.setImageResource(R.drawable.ic_mc_music_selector);

		} else if (catId == 3) {
			holder.i2.setImageResource(R.drawable.ic_mc_television_selector);

		} else if (catId == 4) {
			holder.i2.setImageResource(R.drawable.ic_mc_restaurants_selector);

		} else if (catId == 5) {
			holder.i2.setImageResource(R.drawable.ic_mc_games_selector);

		} else if (catId == 9) {
			holder.i2.setImageResource(R.drawable.ic_mc_beer_selector);

		} else if (catId == 17) {
			holder.i2.setImageResource(R.drawable.ic_mc_whisky_selector);

		} else if (catId == 18) {
			holder.i2.setImageResource(R.drawable.ic_mc_celebrities_selector);

		} else if (catId == 32) {
			holder.i2.setImageResource(R.drawable.ic_mc_companies_selector);

		} else if (catId == 51) {
			holder.i2.setImageResource(R.drawable.ic_mc_food_meals_selector);
		} else if (catId == 0) {
			holder.i2.setImageResource(R.drawable.ic_home_selector);

		} else holder.i2.setImageResource(R.drawable.ic_mc_food_meals_selector);
		return convertView;
	}

	static class ViewHolder {													
		TextView t1, t2, t3, t5, t6, t7, t8;	
		ImageView i1, i2;
		RelativeLayout r1;
	}

	/**
	 * Carries the id of the review that was tapped, captured when the task is created.
	 */
	private class HelpfulTask extends AsyncTask<String, String, Void> {

		private long reviewId;
		private String result;

		HelpfulTask(long reviewId) {
			this.reviewId = reviewId;
		}

		@Override
		protected Void doInBackground(String... params) {
			Map<String, String> map = new HashMap<String, String>();					
			map.put("reviewId", String.valueOf(reviewId));

			// Only the review id is sent; the raw reply is kept for onPostExecute.
			result = MyndCast.getData("reviews_upvote.php", map, getContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Runs on the main thread and passes the raw reply, with the adapter's context, to
			// MyndCast.getJSONMessage.
			MyndCast.getJSONMessage(result, getContext());
		}
	}

}
