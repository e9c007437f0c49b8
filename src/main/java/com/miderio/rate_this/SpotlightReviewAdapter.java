/*
 * Binds Review objects to spotlight review rows and wires each row's actions: opening the author's
 * profile, opening the comments screen for a result, toggling an upvote, and a popup menu for the
 * wiki screen and sharing. getView inflates a row once, keeps its views in a ViewHolder stored as
 * the row's tag, and on every call resets texts, backgrounds, the profile picture and all four
 * click listeners for the Review at that position. A vote changes the Review in memory and redraws
 * the list through notifyDataSetChanged. HelpfulTask then posts the review id in the background
 * and passes the reply to getJSONMessage on the main thread. The context given to the constructor
 * must be an Activity, since inflation and startActivityForResult cast it.
 */
package com.miderio.rate_this;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miderio.rate_this.profile.ProfileActivity;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotlightReviewAdapter extends ArrayAdapter<Review> {

	private final Context context;
	private List<Review> list;
	/**
	 * Only read when the comments screen is opened, where it is forwarded unchanged as the
	 * "whichFrag" extra.
	 */
	private String whichFrag;
	/**
	 * Request code for the comments screen; the result arrives in the hosting Activity's
	 * onActivityResult, not in this adapter.
	 */
	private final static int REQUEST_FROM_COMMENTS = 98;

	public SpotlightReviewAdapter(Context context, List<Review> list, String whichFrag) {
		// Resource id 0 is passed because getView inflates row_spotlight_reviews itself and never
		// uses ArrayAdapter's default row layout.
		super(context, 0, list);
		this.context = context;
		this.list = list;
		this.whichFrag = whichFrag;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows instead of failing on size().
		return list == null ? 0 : list.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the reviewed item's id, not the review's, so two reviews of the same item
		// report the same id.
		Review item = getItem(position);
		return item.item_id;
	}

	private class HelpfulTask extends AsyncTask<String, String, Void> {
		private String result;
		private long reviewId;

		HelpfulTask(long reviewId) {
			this.reviewId = reviewId;
		}

		@Override
		protected Void doInBackground(String... params) {

			Map<String, String> postData = new HashMap<String, String>();
			postData.put("reviewId", String.valueOf(reviewId));
			// Runs on the background thread; the reply is kept in result so that onPostExecute, on
			// the main thread, can hand it to getJSONMessage with the context.
			result = MyndCast.getData("reviews_upvote.php", postData, getContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			MyndCast.getJSONMessage(result, getContext());
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The cast needs the adapter's context to be an Activity.
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();

		if (convertView == null) {
			// Inflation and the view lookups below run only for a new row; recycled rows reuse the
			// views kept in their tag.
			convertView = inflater.inflate(R.layout.row_spotlight_reviews, parent, false);
			holder = new ViewHolder();

			holder.profilePic = (ImageView) convertView.findViewById(R.id.labelFeaturedProfilePic);
			holder.voteImage = 	(ImageView) convertView.findViewById(R.id.ivFollowingVoteImage);

			holder.category = (TextView) convertView.findViewById(R.id.myMastCat_Cat);

			holder.item = (TextView) convertView.findViewById(R.id.myMasterCat_Item);
			holder.item.setTypeface(TypeFace.get(getContext(), "bpreplay"));

			holder.username = (TextView) convertView.findViewById(R.id.myMastCat_Username);
			holder.username.setTypeface(TypeFace.get(getContext(), "roboto_regular"));

			holder.review = (TextView) convertView.findViewById(R.id.myMasterCat_Review);

			holder.date = (TextView) convertView.findViewById(R.id.myMastCat_Date);

			holder.commentCount = (TextView) convertView.findViewById(R.id.tvFollowingCommentTotal);

			holder.rating = (TextView) convertView.findViewById(R.id.tvFollowingRating);
			holder.rating.setTypeface(TypeFace.get(getContext(), "bebas_neue-webfont"));

			holder.voteCount = (TextView) convertView.findViewById(R.id.tvFollowingVoteTotal);

			holder.review.setTypeface(TypeFace.get(getContext(), "roboto_light"));

			holder.profileLayout = (RelativeLayout) convertView.findViewById(R.id.rlFollowingProfileLayout);
			holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.llFollowingCommentLayout);
			holder.voteLayout = (RelativeLayout) convertView.findViewById(R.id.llFollowingVoteLayout);

			holder.popUpButton = (ImageButton) convertView.findViewById(R.id.ibPopUp);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Format the layout
		final Review current = getItem(position);

		// These finals are captured by the click listeners below, so each listener refers to the
		// Review bound by this call; later clicks change the Review object itself, not these
		// copies.
		final String item = current.item;
		final String user = current.username;
		final long date = current.date;
		final long commentTotal = current.chatCount;
		final long voteTotal = current.good;
		final long reviewId = current.review_id;
		final int wasVoted = current.wasVoted;
		final String cat = current.category;

		String ellapsedTime = DateConvert.dateConvert(date);

		final String review = current.review;

        holder.category.setText(cat);
        holder.item.setText(item);
        holder.username.setText(user);
        holder.review.setText(review);
        holder.date.setText(ellapsedTime);

        // Whole ratings come as text such as "5.0", so ".0" is dropped for 1 through 5. Any
        // other text, such as "4.5" or "0.0", is shown as it is.
        if (String.valueOf(current.rating).equals("5.0")) {
        	holder.rating.setText("5");
        } else if (String.valueOf(current.rating).equals("4.0")) {
        	holder.rating.setText("4");
        } else if (String.valueOf(current.rating).equals("3.0")) {
        	holder.rating.setText("3");
        } else if (String.valueOf(current.rating).equals("2.0")) {
        	holder.rating.setText("2");
        } else if (String.valueOf(current.rating).equals("1.0")) {
        	holder.rating.setText("1");
        } else { holder.rating.setText(String.valueOf(current.rating)); }

		Drawable dBlue = ContextCompat.getDrawable(getContext(), R.drawable.blue_circle);
		Drawable dGray = ContextCompat.getDrawable(getContext(), R.drawable.grey_circle);

		// Both branches set a background, so a recycled row never keeps the previous row's color:
		// 0 comments gives a gray circle showing "0", 3 comments a blue circle showing "3".
		if (commentTotal == 0) {
			holder.commentLayout.setBackground(dGray);
		} else {
			holder.commentLayout.setBackground(dBlue);
		}
		holder.commentCount.setText(String.valueOf(commentTotal));

		Drawable dBlueVote = ContextCompat.getDrawable(getContext(), R.drawable.ic_upvote_blue);
		Drawable dGrayVote = ContextCompat.getDrawable(getContext(), R.drawable.ic_upvote_gray);

		// 0 means not voted and gives the gray icon; any other value gives the blue one.
		if (wasVoted == 0) {
			holder.voteImage.setBackground(dGrayVote);
		} else {
			holder.voteImage.setBackground(dBlueVote);
		}
		holder.voteCount.setText(String.valueOf(voteTotal));

		// Profile pictures are looked up by the author's user_id.
		String myUrl = "http://www.reviews.example/includes_rate/profile_pics/" + current.user_id + ".jpg";

		try {
			// Picasso shows usericon until the download finishes, applies CircularTransform to the
			// loaded image and targets this row's ImageView.
			Picasso.with(context)
					.load(myUrl)
					.placeholder(R.drawable.usericon)
					.transform(new CircularTransform())
					.into(holder.profilePic);
		} catch (Exception e) {
			// do nothing
		}

		// Listeners are set again on every bind because rows are recycled; without this a reused
		// row would act on the Review it showed before.
		holder.profileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Review is read again at click time from the captured position, and its
				// username and user_id are passed to ProfileActivity.
				Review selected = getItem(position);

				Intent intent = new Intent(getContext(), ProfileActivity.class);
				intent.putExtra("userprofile", selected.username);
				intent.putExtra("userIdprofile", selected.user_id);

				getContext().startActivity(intent);
			}
		});

		holder.commentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Review selected = getItem(position);
				Intent intent = new Intent(getContext(), CommentActivity.class);
				intent.putExtra("review", selected.review);
				intent.putExtra("reviewId", selected.review_id);
				intent.putExtra("user", selected.username);
				intent.putExtra("userId", selected.user_id);
				// Unlike the other extras, item comes from the value captured when the row was
				// bound, not from the Review looked up at click time.
				intent.putExtra("item", item);
				intent.putExtra("category", selected.category);
				intent.putExtra("wiki", selected.wiki);
				intent.putExtra("itemId", selected.item_id);
				intent.putExtra("date", selected.date);
				intent.putExtra("rating", selected.rating);
				intent.putExtra("upVote", selected.wasVoted);
				// The list position travels with the request, so whoever handles the result can
				// tell which row it belongs to.
				intent.putExtra("position", position);
				intent.putExtra("whichFrag", whichFrag);

				((Activity) getContext()).startActivityForResult(intent, REQUEST_FROM_COMMENTS);
			}
		});

		holder.voteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a logged-in user can vote; otherwise a toast explains why nothing happens.
				boolean loggedIn = PrefActivity.getUserLoggedInStatus(getContext());
				if (loggedIn) {
						// Toggles the vote in memory: with wasVoted 0 and good 7, a click gives 1
						// and 8, and a second click gives 0 and 7 again. Any other wasVoted value
						// leaves both fields as they are.
						if (current.wasVoted == 0) {
							current.wasVoted = 1;
							current.good += 1;
							// Redrawing right away makes the new icon and count appear before the
							// server has replied.
							notifyDataSetChanged();
						} else if (current.wasVoted == 1) {
							current.wasVoted = 0;
							current.good = current.good - 1;
							notifyDataSetChanged();
						}
					// The same request, carrying only the review id, is sent both to add and to
					// remove a vote, and also when wasVoted was neither 0 nor 1.
					new HelpfulTask(reviewId).execute();

				} else {
					Toast.makeText(getContext(), "You must be logged in to vote.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		holder.popUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is anchored to the button that was tapped.
				android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(getContext(), v);

				popup.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.wiki:
								Intent wiki = new Intent(getContext(), WikiActivity.class);
								wiki.putExtra("itemId", String.valueOf(current.item_id));
								// The wiki screen is given the Review's wiki name when it is
								// non-null and non-empty, and the item name otherwise.
								if (current.wiki != null && !current.wiki.equals("")) {
									wiki.putExtra("itemName", current.wiki);
								}
								else {
									wiki.putExtra("itemName", current.item);
								}
								getContext().startActivity(wiki);
								return true;
							case R.id.share:

								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								// The shared plain text quotes the review and names its author and
								// item, followed by the app's store link.
								sendIntent.putExtra(Intent.EXTRA_TEXT, "\"" + current.review + "\" - Review by " + current.username + " of " + current.item + " from MyndCast:  The Opinion Network, https://play.google.com/store/apps/details?id=com.miderio.rate_this");
								sendIntent.setType("text/plain");
								getContext().startActivity(sendIntent);

								return true;
							default:
								// Returning false marks any other menu id as not handled here.
								return false;
						}
					}
				});

				// The listener is set before the menu is inflated and shown, so every item in
				// pop_up_follow already reaches it.
				popup.inflate(R.menu.pop_up_follow);
				popup.show();
			}
		});

		return convertView;
	}

	// The ViewHolder class
	public class ViewHolder {
		/**
		 * Filled once per inflated row and kept as the row's tag, so findViewById runs only when a
		 * row is first created.
		 */
		public TextView category;
		public TextView item;
		public TextView username;
		public TextView date;
		public TextView commentCount;
		public TextView review;
		public TextView rating;
		public TextView voteCount;
		public ImageView voteImage;
		public ImageView profilePic;
		public ImageButton popUpButton;
		public RelativeLayout profileLayout;
		public RelativeLayout commentLayout;
		public RelativeLayout voteLayout;
	}
}
