/*
 * Feeds a RecyclerView from a list of Item, where position 0 is drawn as a featured-review header
 * and every later position as an item row. getItemViewType picks the type from the position,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. Rows show the
 * name, review total and a percentage score. A header click stores the item's name and id in
 * preferences and opens the review screen. Each row offers an edit context menu to user id 1 or to
 * the item's owner.
 */
package com.miderio.rate_this;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

//This is the Adapter being used to display the list's data 
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


	private List<Item> list;
	private Context mContext;

	private static final int TYPE_ITEM = 1;
	private static final int TYPE_HEADER = 0;


	public ItemAdapter(Context context, List<Item> list) {
		this.list = list;
		mContext = context;
	}
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		
	}


	private boolean isPositionHeader(int position) {
		return position == 0;
	}


	@Override
	public int getItemViewType(int position) {
		// Only position 0 maps to the header; every other position is an item row.
		return isPositionHeader(position)
				? TYPE_HEADER
						: TYPE_ITEM;
	}



	/**
	 * For example, a list of 5 gives the header plus four item rows at positions 1 to 4.
	 */
	@Override
	public int getItemCount() {
		// The list's first element is the header at position 0. A null list gives no rows at all,
		// not even the header.
		return list == null ? 0 : list.size();

	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder holder = null;
		View v;

		// getItemViewType returns only these two types, so one branch always runs and holder is
		// never returned as null.
		if (viewType == TYPE_ITEM) {
			v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.row_items, viewGroup, false);
			holder = new ItemViewHolder(v);
		} else if (viewType == TYPE_HEADER) {
			v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.items_header, viewGroup, false);
			holder = new HeaderHolder(v);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		if (holder instanceof ItemViewHolder) {
			// Extract data from our ListAdapter:
			Item i = list.get(position);

			final String item = i.item;
			final String rating = i.rate;
			// reviewTotal, not review, fills the row's count line; rate goes through
			// Item.getMetaScore, so "4" shows as 80%.
			final String review = i.reviewTotal;
			final String wasRated = i.wasRated;

			// The name is grey when the item is marked "0" and someone is logged in, and dark
			// otherwise; for example, "0" while logged out still shows dark.
			if (wasRated.equals("0") && PrefActivity.getUserLoggedInStatus(mContext)) { // item never reviewed			
				((ItemViewHolder)holder).t1.setText(item);
				((ItemViewHolder)holder).t1.setTextColor(Color.parseColor("#888888"));
			} else if (wasRated.equals("1")) {
				((ItemViewHolder)holder).t1.setText(item);
				((ItemViewHolder)holder).t1.setTextColor(Color.parseColor("#222222"));
			} else {
				((ItemViewHolder)holder).t1.setText(item);
				((ItemViewHolder)holder).t1.setTextColor(Color.parseColor("#222222"));
			} 
			
			((ItemViewHolder)holder).t2.setText(review);
			((ItemViewHolder)holder).t3.setText(Item.getMetaScore(rating));

		} else if (holder instanceof HeaderHolder) {

			// Extract data from our ListAdapter:
			Item i = list.get(position);

			final String item = i.item;
			final String user = i.username;
			// For the header, the element's review text is shown as a quote beside its author's
			// username.
			final String review = i.review;
			final int catId = i.cat_id;
			final long itemId = i.item_id;

			// pick the right category icon based on category type
			Category.setCategoryImageBlue(catId, ((HeaderHolder)holder).icon);

			((HeaderHolder)holder).tvQuote.setText(review);
			((HeaderHolder)holder).tvUser.setText(user);
			((HeaderHolder)holder).tvItem.setText(item);

			((HeaderHolder)holder).rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// Each preference file is cleared and then holds one key, the clicked item's
					// name or its id as a string, before the review screen opens.
					SharedPreferences itemIdPref = mContext.getSharedPreferences("itemIdPref", Context.MODE_PRIVATE);
					SharedPreferences itemNamePref = mContext.getSharedPreferences("itemNamePref", Context.MODE_PRIVATE);

					SharedPreferences.Editor editor2 = itemNamePref.edit();
					editor2.clear();
					editor2.putString("itemNamePref", item);
					editor2.apply();

					SharedPreferences.Editor editor3 = itemIdPref.edit();
					editor3.clear();
					editor3.putString("itemIdPref", String.valueOf(itemId));
					editor3.apply();

					// -99 marks a click on the header
					((MainFragmentActivity) mContext).openRateReview(-99);

				}
			});
		} 

	}

	class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

		TextView t1;
		TextView t2;
		TextView t3;
		TextView t4;

		public ItemViewHolder(View itemView) {
			super(itemView);

			t1 = (TextView)itemView.findViewById(R.id.itemName);
			t1.setTypeface(TypeFace.get(mContext, "bpreplay"));

			t2 = (TextView)itemView.findViewById(R.id.tvReviewTotalForItem);

			// set bebas typeface
			t3 = (TextView)itemView.findViewById(R.id.tvPercentageItems);
			t3.setTypeface(TypeFace.get(mContext, "bebas_neue-webfont"));

			t4 = (TextView)itemView.findViewById(R.id.tvItemRowReviewLabel);
			t4.setTypeface(TypeFace.get(mContext, "roboto_light"));

			// Rows register for long-press menus, which onCreateContextMenu below builds.
			itemView.setOnCreateContextMenuListener(this);

		}

		// context menu to edit Item
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {

			menu.setHeaderTitle("Available Actions ...");

			// Nothing beyond the header title is added when no one is logged in.
			if (PrefActivity.getUserLoggedInStatus(mContext)) {
				// only user id 1 or the item's owner may edit it
				if (PrefActivity.getLoggedInUserId(mContext) == 1 || 
						(list.get(getAdapterPosition()).user_id == PrefActivity.getLoggedInUserId(mContext))) {
					// The adapter position is passed as the order argument, so the menu item's
					// order identifies the row.
					menu.add(1, 1, getAdapterPosition(), "Edit Name");
				}
			}
		}


	}


	class HeaderHolder extends RecyclerView.ViewHolder {

		ImageView icon;
		TextView tvQuote;
		TextView tvItem;
		TextView tvUser;
		RelativeLayout rl;

		public HeaderHolder(View itemView) {
			super(itemView);

			icon = (ImageView)itemView.findViewById(R.id.ivCatIcon);
			tvQuote = (TextView)itemView.findViewById(R.id.tvFeaturedReviewQuote);
			tvItem = (TextView)itemView.findViewById(R.id.tvFeaturedReviewItem);
			tvUser = (TextView)itemView.findViewById(R.id.tvFeaturedReviewUser);
			rl = (RelativeLayout)itemView.findViewById(R.id.llCLickableQuote);

			// Only the quote and user lines get the italic face; tvItem keeps the layout's
			// default.
			tvQuote.setTypeface(TypeFace.get(mContext, "roboto_light_italic"));
			tvUser.setTypeface(TypeFace.get(mContext, "roboto_light_italic"));


		}


	}

}
