/*
 * Binds search-result Items into rows of the searchlayout layout, each showing the item name in
 * the bpreplay typeface and an icon chosen by category id. Recycled rows reuse a ViewHolder kept
 * in the row tag, and getItemId exposes item_id so a click handler can read the chosen item's id
 * straight from the adapter.
 */
package com.miderio.rate_this;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends ArrayAdapter<Item> {

    private final Context context;

    public SearchAdapter(Context context, List<Item> itemList) {
        // The layout id given here is not used for rows, because getView inflates its own.
        // A failed search gives no list: it shows as an empty one.
        super(context, R.layout.searchlayout, itemList == null ? new ArrayList<Item>() : itemList);
        this.context = context;
    }

    /**
     * Ids are item_id values, not positions; SearchableFragment stores this value when a row is
     * clicked.
     */
    @Override
    public long getItemId(int position){
        Item i = getItem(position);
        return i.item_id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder; // view lookup cache stored in tag
        // Views are found and the typeface is set only for newly inflated rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.searchlayout, parent, false);
            holder = new ViewHolder();
            holder.searchItem = (TextView) convertView.findViewById(R.id.SearchItem);
            holder.searchItem.setTypeface(TypeFace.get(getContext(), "bpreplay"));
            holder.categoryIcon = (ImageView) convertView.findViewById(R.id.ivSearchCatIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Item i = getItem(position);
        String  item = i.item;
        int catId = i.cat_id;
        holder.searchItem.setText(item);
        // Category ids map to dark category icons; unlisted ids share the food and meals icon with
        // id 51, e.g. cat_id 7 shows it too. Every branch sets an image, so a recycled row never
        // keeps its previous icon.
        if (catId == 58) {
            holder.categoryIcon.setImageResource(R.drawable.ic_mc_cocktails_dark);
        } else if (catId == 1){
            holder.categoryIcon.setImageResource(R.drawable.ic_mc_movies_dark);
        } else if (catId == 2){
            holder.categoryIcon.setImageResource(R.drawable.ic_mc_music_dark);
        } else if (catId == 3){
            holder.categoryIcon.setImageResource(R.drawable.ic_mc_television_dark);
        } else if (catId == 4){
            holder.categoryIcon.setImageResource(R.drawable.ic_mc_restaurants_dark);
        } else if (catId == 5){
            holder.categoryIcon.setImageResource(R.drawable.ic_mc_games_dark);
        } else if (catId == 9){
            holder.categoryIcon.setImageResource(R.drawable.ic_mc_beer_dark);
        } else if (catId == 17){
            holder.categoryIcon.setImageResource(R.drawable.ic_mc_whisky_dark);
        } else if (catId == 18){
            holder.categoryIcon.setImageResource(R.drawable.ic_mc_celebrities_dark);
        } else if (catId == 32){
            holder.categoryIcon.setImageResource(R.drawable.ic_mc_companies_dark);
        } else if (catId == 51){
            holder.categoryIcon.setImageResource(R.drawable.ic_mc_food_meals_dark);
        } else {
            holder.categoryIcon.setImageResource(R.drawable.ic_mc_food_meals_dark);
        }

        return convertView;
    }

    public class ViewHolder {
        TextView searchItem;
        ImageView categoryIcon;
        }
}
