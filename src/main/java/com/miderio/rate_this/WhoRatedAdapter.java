/*
 * Binds each rating in a list to a row showing the rater's name, a profile picture and their star
 * rating. getView reuses recycled rows through a ViewHolder stored as the view tag, then fills the
 * row from the Rating at that position. Tapping the picture opens ProfileActivity for that rater.
 */
package com.miderio.rate_this;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.miderio.rate_this.profile.ProfileActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class WhoRatedAdapter extends ArrayAdapter<Rating> {

    private final Context context;
    /**
     * The same list is handed to the ArrayAdapter superclass and is read directly by getCount and
     * getView.
     */
    private List<Rating> list;

    public WhoRatedAdapter(Context context, List<Rating> list) {
        super(context, 0, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of throwing.
        return list == null ? 0 : list.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        // The constructor must be given an Activity, because the inflater is taken from it by
        // casting.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        if (view == null) {
            view = inflater.inflate(R.layout.row_who_rated, parent, false);

            holder = new ViewHolder();
            holder.tv1 = (TextView) view.findViewById(R.id.username);

            holder.iv1 = (ImageView) view.findViewById(R.id.picture);
            holder.rb = (RatingBar) view.findViewById(R.id.rating);

            // The font is set once when a row is inflated; recycled rows keep it.
            holder.tv1.setTypeface(TypeFace.get(getContext(), "roboto_regular"));

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Rating ra = list.get(position);

        final String username = ra.username;

        // The stored rating is cast to float for the bar, so 4.0 shows four stars.
        holder.rb.setRating((float) ra.rating);

        String url = "http://www.ratethis.example/includes_rate/profile_pics/" + ra.user_id + ".jpg";
        // Any exception from the image load is swallowed, so a failed load never breaks row
        // binding.
        try {
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.usericon)
                    .transform(new CircularTransform())
                    .into(holder.iv1);
        } catch (Exception ignored) {
        }

        // The listener is replaced on every bind so it points at the user of the row now shown,
        // not of an earlier recycled one.
        holder.iv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent i = new Intent(getContext(),
                            ProfileActivity.class);
                    i.putExtra("userprofile", ra.username);
                    i.putExtra("userIdprofile", ra.user_id);
                    getContext().startActivity(i);
            }
        });

        holder.tv1.setText(username);

        return view;
    }
    static class ViewHolder {
        public TextView tv1;
        public RatingBar rb;
        public ImageView iv1;
    }
}
