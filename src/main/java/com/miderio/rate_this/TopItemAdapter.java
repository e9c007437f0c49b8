/*
 * Shows ranked items in rows with a rank number, a score column and a category icon. getView
 * inflates row_top_items once per row and keeps its views in a static ViewHolder as the row's tag.
 * Fonts are set only at inflation, while text and icon are set again on every call. getItemId
 * reports the item's own id, which a row click can use in place of the list position.
 */
package com.miderio.rate_this;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TopItemAdapter extends ArrayAdapter<TopItem> {

    private final Context context;

    public TopItemAdapter(Context context, List<TopItem> topObjectList) {
        // A failed load gives no list: it shows as an empty one.
        super(context, 0, topObjectList == null ? new ArrayList<TopItem>() : topObjectList);
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // The id is item_id rather than the position, so a caller gets the item's real id from the
        // row.
        TopItem item = getItem(position);
        return item.item_id;
    }

    static class ViewHolder {
        ImageView icon;
        TextView percentage;
        TextView itemName;
        TextView number;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.row_top_items, parent, false);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.ivCatIcon);
            viewHolder.itemName = (TextView) rowView.findViewById(R.id.itemName);
            viewHolder.itemName.setTypeface(TypeFace.get(getContext(), "bpreplay"));
            viewHolder.percentage = (TextView) rowView.findViewById(R.id.tvPercentageItems);
            viewHolder.percentage.setTypeface(TypeFace.get(getContext(), "bebas_neue-webfont"));
            viewHolder.number = (TextView) rowView.findViewById(R.id.tvNumber);
            viewHolder.number.setTypeface(TypeFace.get(getContext(), "bpreplay"));
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        TopItem topItem = getItem(position);
        String item = topItem.item;
        holder.itemName.setText(item);

        // The rank shown is one-based: position 0 is shown as "1." and position 4 as "5.".
        int pos = position + 1;
        holder.number.setText(String.valueOf(pos) + ".");

        // The score column prefers the average rating, passed through Item.getMetaScore. If that
        // is null or empty it shows the raw count, and otherwise it is cleared, so a recycled row
        // never keeps the previous row's score.
        if (topItem.avgrating != null && topItem.avgrating.length() > 0) {
            String avgstring = topItem.avgrating;
            String metaScore = Item.getMetaScore(avgstring);
            holder.percentage.setText(metaScore);
        } else if (topItem.count != null && topItem.count.length() > 0) {
            String revString = topItem.count;
            holder.percentage.setText(revString);
        } else {
            holder.percentage.setText("");
        }

        long catId = topItem.cat_id;

        // Each listed cat_id has its own icon and 0 gets the home icon. An unlisted id falls back
        // to the food and meals icon, the same as 51. Every branch sets an image, so a recycled
        // row never keeps the previous icon.
        if (catId == 58) {
            holder.icon.setImageResource(R.drawable.ic_mc_cocktails_selector);
        } else if (catId == 1) {
            holder.icon.setImageResource(R.drawable.ic_mc_movies_selector);
        } else if (catId == 2) {
            holder.icon.setImageResource(R.drawable.ic_mc_music_selector);
        } else if (catId == 3) {
            holder.icon.setImageResource(R.drawable.ic_mc_television_selector);
        } else if (catId == 4) {
            holder.icon.setImageResource(R.drawable.ic_mc_restaurants_selector);
        } else if (catId == 5) {
            holder.icon.setImageResource(R.drawable.ic_mc_games_selector);
        } else if (catId == 9) {
            holder.icon.setImageResource(R.drawable.ic_mc_beer_selector);
        } else if (catId == 17) {
            holder.icon.setImageResource(R.drawable.ic_mc_whisky_selector);
        } else if (catId == 18) {
            holder.icon.setImageResource(R.drawable.ic_mc_celebrities_selector);
        } else if (catId == 32) {
            holder.icon.setImageResource(R.drawable.ic_mc_companies_selector);
        } else if (catId == 51) {
            holder.icon.setImageResource(R.drawable.ic_mc_food_meals_selector);
        } else if (catId == 0) {
            holder.icon.setImageResource(R.drawable.ic_home_selector);
        } else {
            holder.icon.setImageResource(R.drawable.ic_mc_food_meals_selector);
        }

        return rowView;
    }
}
