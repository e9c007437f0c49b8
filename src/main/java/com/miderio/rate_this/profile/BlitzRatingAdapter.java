/*
 * Shows a list of items for quick rating. Each row has a category icon, the item name, a rating
 * bar and a not-interested button. When the user sets a rating above zero, the row fades out over
 * one second, and when the fade ends the rating is posted in the background and the item is
 * removed. The not-interested button fades the row over 750 ms and removes the item without
 * posting anything. InsertRatingsTask reads the server's JSON reply, raises the stored user score
 * on success and toasts the message.
 */
package com.miderio.rate_this.profile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miderio.rate_this.Item;
import com.miderio.rate_this.MainFragmentActivity;
import com.miderio.rate_this.MyndCast;
import com.miderio.rate_this.PrefActivity;
import com.miderio.rate_this.R;
import com.miderio.rate_this.TypeFace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BlitzRatingAdapter extends ArrayAdapter<Item> {

	private final Context context;
	/**
	 * The same list is passed to the ArrayAdapter superclass, so remove() shrinks the list that
	 * getCount and getView read.
	 */
	private List<Item> list;

	public BlitzRatingAdapter(Context context, List<Item> list) {
		super(context, 0, list);
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder;
        // The constructor must be given an Activity, because the inflater is taken from it by
        // casting.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        if (view == null) {
            view = inflater.inflate(R.layout.row_blitz_rating, null, true);

            holder = new ViewHolder();
            holder.tv1 = (TextView) view.findViewById(R.id.item_name);
            holder.tv1.setTypeface(TypeFace.get(getContext(), "bpreplay"));
            holder.iv1 = (ImageView) view.findViewById(R.id.cat_icon);
            holder.iv2 = (ImageView) view.findViewById(R.id.not_interested);
            holder.rb = (RatingBar) view.findViewById(R.id.ratingBar);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
		
		// The Item object itself is captured for the listeners, so remove(i) removes the right
		// item even if positions have shifted by the time the animation ends.
		final Item i = list.get(position);
		
		final String item = i.item;
		final long item_id = i.item_id;
		int catId = i.cat_id;
        // The row view is captured so the fade runs on the row whose bar or button was touched.
        final View finalConvertView = view;

		holder.tv1.setText(item);
        // Resets stars left over from a recycled row. The old listener is still attached at this
        // point, but fromUser is false for this call, so it submits nothing.
        holder.rb.setRating(0);
		holder.rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {
				// Only user input counts, and a rating of zero starts no fade and sends no
				// request.
				if (fromUser) {
					if (rating > 0) {

						Animation fadeOut = new AlphaAnimation(1, 0);
						fadeOut.setInterpolator(new AccelerateInterpolator());
						fadeOut.setDuration(1000);

						fadeOut.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								// The request and the removal both wait until the fade ends, so
								// the row stays visible until it has faded.
								new InsertRatingsTask(rating, item_id).execute();
								remove(i);
								notifyDataSetChanged();
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						finalConvertView.startAnimation(fadeOut);
					}
				}
			}
		});
		// Dismisses the item locally: it fades faster than a rating, and nothing is sent to the
		// server.
		holder.iv2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				fadeOut.setDuration(750);

				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						remove(i);
						notifyDataSetChanged();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				finalConvertView.startAnimation(fadeOut);
			}
		});

		// category icon
		if (catId == 58) {
			holder.iv1.setImageResource(R.drawable.ic_mc_cocktails_selector);
		} else if (catId == 1) {
			holder.iv1.setImageResource(R.drawable.ic_mc_movies_selector);
		} else if (catId == 2) {
			holder.iv1.setImageResource(R.drawable.ic_mc_music_selector);
		} else if (catId == 3) {
			holder.iv1.setImageResource(R.drawable.ic_mc_television_selector);
		} else if (catId == 4) {
			holder.iv1.setImageResource(R.drawable.ic_mc_restaurants_selector);
		} else if (catId == 5) {
			holder.iv1.setImageResource(R.drawable.ic_mc_games_selector);
		} else if (catId == 9) {
			holder.iv1.setImageResource(R.drawable.ic_mc_beer_selector);
		} else if (catId == 17) {
			holder.iv1.setImageResource(R.drawable.ic_mc_whisky_selector);
		} else if (catId == 18) {
			holder.iv1.setImageResource(R.drawable.ic_mc_celebrities_selector);
		} else if (catId == 32) {
			holder.iv1.setImageResource(R.drawable.ic_mc_companies_selector);
		} else if (catId == 51) {
			holder.iv1.setImageResource(R.drawable.ic_mc_food_meals_selector);
		} else if (catId == 0) {
			holder.iv1.setImageResource(R.drawable.ic_home_selector);
		} else {
			// Ids not matched above, including negative ones, get the same icon as id 51.
			holder.iv1.setImageResource(R.drawable.ic_mc_food_meals_selector);
		}

		return view;
	}
	
	/**Inserts a new rating for an item
	 * 
	 */
	private class InsertRatingsTask extends AsyncTask<String, String, Void> {

		/**
		 * Holds the raw server reply, written in doInBackground and parsed in onPostExecute.
		 */
		private String result;
		private float rating = 0f;
		private long item_id = 0;

		public InsertRatingsTask(float rating, long item_id) {
			this.item_id = item_id;
			this.rating = rating;
		}

		@Override
		protected Void doInBackground(String... params) {
			Map<String, String> map = new HashMap<>();
			// The float is sent as text, so a rating of 3.5 is sent as "3.5" and 4 as "4.0".
			map.put("rating", String.valueOf(rating));
			map.put("itemId", String.valueOf(item_id));
			map.put("insert", "1");

			result = MyndCast.getData("ratings_insert-new.php", map,
                    getContext());

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
            try {
				// A null or malformed reply, or a missing "message" or "success" key, throws here.
				// The exception is caught below, so no toast is shown and the score is left
				// unchanged.
				JSONObject jsonObject = new JSONObject(result);
				String message = jsonObject.getString("message");
				String ratingsSuccess = jsonObject.getString("success");
				// Only success "1" (a new rating) raises the stored user score by one and refreshes
				// the profile widget. The message is toasted either way.
				if (ratingsSuccess.equals("1")) {
					// The adapter's context is checked for null before the preference and widget
					// updates.
					if (getContext() != null) {
						PrefActivity.setLoggedInUserScore(getContext(),
                                PrefActivity.getLoggedInUserScore(getContext()) + 1);
						MainFragmentActivity.updatedProfileWidget(
                                getContext(), false);
					}
				}
				if (getContext() != null) {
					Toast.makeText(getContext(), message, Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

	}
	
	/**
	 * Caches the row's views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	static class ViewHolder {
		public TextView tv1;
		public RatingBar rb;
		public ImageView iv1, iv2;
	}
	
}
