/*
 * Turns a list of Category objects into navigation drawer rows, each showing the category name and
 * an icon chosen by category id. Rows are inflated once, keep their views in a ViewHolder stored
 * as the row's tag, and are refilled with each item's name and icon as they are reused.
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

public class MasterCatAdapter extends ArrayAdapter<Category>
{

    /**
     * Kept so getView can cast it to Activity for a layout inflater, which means the adapter must
     * be built with an Activity context.
     */
    private final Context context;


    public MasterCatAdapter(Context context, ArrayList<Category> catObject)
    {
        super(context, R.layout.row_nav_drawer, catObject);
        this.context = context;

    }

    /**
     * Caches the label and icon views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        public TextView tv;
        public ImageView iv;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();

        // Do not forget to use convertView if possible
        ViewHolder holder;
        // New rows are inflated and given the roboto_light typeface once; recycled rows only fetch
        // their holder from the tag.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.row_nav_drawer, null, true);
            holder.tv = convertView.findViewById(R.id.label);
            holder.iv = convertView.findViewById(R.id.ivCatIcon);
            holder.tv.setTypeface(TypeFace.get(getContext(), "roboto_light"));
            convertView.setTag(holder);
        }else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        Category c = getItem(position);
        String category = c.getCat();
        long catId = c.getCatId();


        holder.tv.setText(category);
        // Ids are tested one by one; an id not listed, such as 7, falls to the final else and gets
        // the same icon as recipes.
        if(catId==58)//cocktails
        {
            holder.iv.setImageResource(R.drawable.ic_mc_cocktails_selector);
        } else if (catId==1)//movies
        {
            holder.iv.setImageResource(R.drawable.ic_mc_movies_selector);
        } else if (catId==2)//music
        {
            holder.iv.setImageResource(R.drawable.ic_mc_music_selector);
        } else if (catId==3)//tv
        {
            holder.iv.setImageResource(R.drawable.ic_mc_television_selector);
        } else if (catId==4)//restaurant
        {
            holder.iv.setImageResource(R.drawable.ic_mc_restaurants_selector);
        } else if (catId==5)//games
        {
            holder.iv.setImageResource(R.drawable.ic_mc_games_selector);
        } else if (catId==9)//beer
        {
            holder.iv.setImageResource(R.drawable.ic_mc_beer_selector);
        }  else if (catId==10)//hot sauces
        {
            holder.iv.setImageResource(R.drawable.ic_flame_selector);
        } else if (catId==17)//whisky
        {
            holder.iv.setImageResource(R.drawable.ic_mc_whisky_selector);
        } else if (catId==18)//celebrities
        {
            holder.iv.setImageResource(R.drawable.ic_mc_celebrities_selector);
        } else if (catId==32)//business
        {
            holder.iv.setImageResource(R.drawable.ic_mc_companies_selector);
        }  else if (catId==51)//recipes
        {
            holder.iv.setImageResource(R.drawable.ic_mc_food_meals_selector);
        } else if(catId==0)//home
        {
            // Id 0 is the home entry, so it gets the home icon.
            holder.iv.setImageResource(R.drawable.ic_home_selector);
        } else
        {
            holder.iv.setImageResource(R.drawable.ic_mc_food_meals_selector);
        }


        return convertView;
    }
}
