package com.miderio.rate_this;

import android.widget.ImageView;

/**
 * Class to create and use category objects
 */

public class Category {
    /**
     * id and catId are separate fields; the two-argument constructor sets only the name and catId,
     * so id stays 0 until setId is called.
     */
    private long id;
    private long catId;
    private String cat;

    public Category(String cat, long catId) {
        this.cat = cat;
        this.catId = catId;
    }

    public Category() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCatId() {
        return catId;
    }

    public void setCatId(long catId) {
        this.catId = catId;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    // will display category
    @Override
    public String toString() {
        // Returns the name, so a widget that renders these objects through toString shows it; null
        // if setCat was never called after the empty constructor.
        return cat;
    }

    /**
     * Identifies the category id to set the category the circular blue icon
     *
     * @param catId    id of the category
     * @param ivCatIcon = the image view of the circular icon
     */
    public static void setCategoryImageBlue(int catId, ImageView ivCatIcon) {
        // Any id without its own branch gets the food and meals icon, as 51 does. ivCatIcon
        // must not be null.
        if (catId == 58) {
            ivCatIcon.setImageResource(R.drawable.ic_mc_cocktails_blue);
        } else if (catId == 1) {
            ivCatIcon.setImageResource(R.drawable.ic_mc_movies_blue);
        } else if (catId == 2) {
            ivCatIcon.setImageResource(R.drawable.ic_mc_music_blue);
        } else if (catId == 3) {
            ivCatIcon.setImageResource(R.drawable.ic_mc_television_blue);
        } else if (catId == 4) {
            ivCatIcon.setImageResource(R.drawable.ic_mc_restaurants_blue);
        } else if (catId == 5) {
            ivCatIcon.setImageResource(R.drawable.ic_mc_games_blue);
        } else if (catId == 9) {
            ivCatIcon.setImageResource(R.drawable.ic_mc_beer_blue);
        } else if (catId == 17) {
            ivCatIcon.setImageResource(R.drawable.ic_mc_whisky_blue);
        } else if (catId == 18) {
            ivCatIcon.setImageResource(R.drawable.ic_mc_celebrities_blue);
        } else if (catId == 32) {
            ivCatIcon.setImageResource(R.drawable.ic_mc_companies_blue);
        } else if (catId == 51) {
            ivCatIcon.setImageResource(R.drawable.ic_mc_food_meals_blue);
        }else{
            ivCatIcon.setImageResource(R.drawable.ic_mc_food_meals_blue);
        }
    }

}
