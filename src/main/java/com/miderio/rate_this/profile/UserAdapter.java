/*
 * Binds User objects to rows showing the name, a two-digit level worked out from the score, the
 * title, and a round profile picture. Picasso loads the picture from a URL built from the user id,
 * showing a placeholder meanwhile. A null list is replaced by an empty one, so a failed load shows
 * no rows.
 */
package com.miderio.rate_this.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miderio.rate_this.CircularTransform;
import com.miderio.rate_this.MyndCast;
import com.miderio.rate_this.R;
import com.miderio.rate_this.TypeFace;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter extends ArrayAdapter<User> {

	private final Context context;

	public UserAdapter(Context context,  List<User> topUserObjectList) {
		// A failed load gives no list: it shows as an empty one.
		super(context, 0, topUserObjectList == null ? new ArrayList<User>() : topUserObjectList);
		this.context = context;
	}
	
	/**
	 * The row id is the user's user_id rather than the position.
	 */
	public long getItemId(int position) {
		User u = getItem(position);
		return u.user_id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder;		

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_top_users, parent, false);
			holder = new ViewHolder();

			// Typefaces do not change per item, so they are set only when a row is inflated.
			holder.t1 = (TextView) convertView.findViewById(R.id.tvTopUserName); 
			holder.t1.setTypeface(TypeFace.get(getContext(), "roboto_regular"));
			holder.t2 = (TextView) convertView.findViewById(R.id.tvTopUserLevel);
			holder.t2.setTypeface(TypeFace.get(getContext(), "bebas_neue-webfont"));
			holder.t3 = (TextView) convertView.findViewById(R.id.tvTopUserLevelTitle);
			holder.t3.setTypeface(TypeFace.get(getContext(), "bebas_neue-webfont"));
			holder.t4 = (TextView) convertView.findViewById(R.id.tvTopUserTitle);
			holder.t4.setTypeface(TypeFace.get(getContext(), "roboto_light"));

			holder.i1 = (ImageView) convertView.findViewById(R.id.ivTopUserPP);
			convertView.setTag(holder);			

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final User u = getItem(position);
		String user = u.username;
		// Throws NumberFormatException if score is null or not integer text.
		Integer score = Integer.valueOf(u.score);
		String level = "1";
		// The two branches cover every score, so the initial "1" is always replaced. The level is
		// score / LEVEL_UP + 1: a score of 2.5 times LEVEL_UP gives 2 + 1 = 3, shown as "03", and
		// levels from 10 up are shown unpadded.
		if(score < MyndCast.LEVEL_UP) {
			level = "01";
		} else if(score >= MyndCast.LEVEL_UP) {	
			score = score / MyndCast.LEVEL_UP;
			score += 1;
			if(score < 10) {
				level = "0" + score;
			} else {
				level = String.valueOf(score);
			}
		}

		// The picture URL is built from the user id.
		String image = "http://www.rating-app.example/includes_rate/profile_pics/" + u.user_id + ".jpg";
		
		// Exceptions from setting up the load are swallowed, so the row's text is still bound.
		try {
        	Picasso.with(context)
        	.load(image)
        	.placeholder(R.drawable.usericon)
        	.transform(new CircularTransform())				        	
        	.into(holder.i1);	

        }  catch (Exception e) {
	
    	}

		holder.t1.setText(user);
		holder.t2.setText(level);		
		// t3 is not given text here, so it keeps whatever the layout sets.
		holder.t4.setText(u.title);
		return convertView;
	}

	static class ViewHolder {													
		TextView t1, t2, t3, t4;
		ImageView i1;
	}

}
