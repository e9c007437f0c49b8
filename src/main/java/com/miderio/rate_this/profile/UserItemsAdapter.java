/*
 * Shows a user's items as list rows with a category icon and a name, and lets the logged-in owner
 * of a row rename it. A row's popup button opens a menu whose rename entry shows an edit dialog.
 * Confirming it copies the new name, the item id, the category and the target Item into adapter
 * fields, then starts EditYourItem. That task sends those fields to the server and, unless the
 * reply is "Already Used", writes the new name into the Item and refreshes the list. The fields
 * hold the values of the most recent confirmed rename.
 */
package com.miderio.rate_this.profile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miderio.rate_this.Item;
import com.miderio.rate_this.MyndCast;
import com.miderio.rate_this.PrefActivity;
import com.miderio.rate_this.R;
import com.miderio.rate_this.TypeFace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserItemsAdapter extends ArrayAdapter<Item> {

    /**
     * The same list goes to the superclass, so getItem reads from it while getCount checks it for
     * null.
     */
    private List<Item> list;
    /**
     * Filled by the dialog's insert click on the UI thread, then read by EditYourItem both in the
     * background and in onPostExecute.
     */
    private String newName, itemId, category;
    /**
     * The Item whose name is replaced once the server accepts the rename.
     */
    private Item renamed;
    private LayoutInflater inflater;

    /**
     * Caches a row's views in the row's tag, so findViewById runs once per inflated row and not on
     * every bind.
     */
    static class ViewHolder {
        TextView t1;
        ImageView iv1;
        ImageView ib;
    }

    public UserItemsAdapter(final Context context, List<Item> list) {
        super(context, R.layout.profile_user_items, list);
        this.list = list;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getView and getItem are never called for it.
        return list == null ? 0 : list.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the server's item id as the row id instead of the position.
        Item i = getItem(position);
        return i.item_id;
    }

    /**
     * Changes the name in place without refreshing; the row shows the new name only after the next
     * notifyDataSetChanged.
     */
    public void setItemName(final String item, final int position) {
        Item i = getItem(position);
        i.item = item;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Inflates only when there is no recycled view; otherwise it reuses the holder stored in
        // the recycled view's tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.profile_user_items, parent, false);
            holder = new ViewHolder();
            holder.t1 = (TextView) convertView.findViewById(R.id.tvUserItem);
            holder.t1.setTypeface(TypeFace.get(getContext(), "bpreplay"));
            holder.iv1 = (ImageView) convertView.findViewById(R.id.ivUserItemCatIcon);
            holder.ib = (ImageButton) convertView.findViewById(R.id.ibPopUp);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Item i = getItem(position);
        final String name = i.item;
        final int catId = i.cat_id;

        holder.t1.setText(name);
        holder.t1.setTextColor(Color.parseColor("#222222"));

        // Maps a category id to its icon. Any id not listed, like 51, falls back to the
        // food-and-meals icon.
        if (catId == 58) {
            holder.iv1.setImageResource(R.drawable.ic_mc_cocktails_dark);
        } else if (catId == 1) {
            holder.iv1.setImageResource(R.drawable.ic_mc_movies_dark);
        } else if (catId == 2) {
            holder.iv1.setImageResource(R.drawable.ic_mc_music_dark);
        } else if (catId == 3) {
            holder.iv1.setImageResource(R.drawable.ic_mc_television_dark);
        } else if (catId == 4) {
            holder.iv1.setImageResource(R.drawable.ic_mc_restaurants_dark);
        } else if (catId == 5) {
            holder.iv1.setImageResource(R.drawable.ic_mc_games_dark);
        } else if (catId == 9) {
            holder.iv1.setImageResource(R.drawable.ic_mc_beer_dark);
        } else if (catId == 17) {
            holder.iv1.setImageResource(R.drawable.ic_mc_whisky_dark);
        } else if (catId == 18) {
            holder.iv1.setImageResource(R.drawable.ic_mc_celebrities_dark);
        } else if (catId == 32) {
            holder.iv1.setImageResource(R.drawable.ic_mc_companies_dark);
        } else if (catId == 51) {
            holder.iv1.setImageResource(R.drawable.ic_mc_food_meals_dark);
        } else {
            holder.iv1.setImageResource(R.drawable.ic_mc_food_meals_dark);
        }

        // Checked on every bind because recycled rows keep the old visibility. Both branches set
        // it, so a button from another owner's row never carries over.
        long loggedInUserId = PrefActivity.getLoggedInUserId(getContext());

        // Only the owner of the item gets the rename menu
        if (loggedInUserId == i.user_id) {
            holder.ib.setVisibility(View.VISIBLE);

            holder.ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The popup is anchored to the tapped button.
                    PopupMenu popup = new PopupMenu(getContext(), v);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            boolean result = true;
                            // Only the rename entry is handled; any other menu id returns false,
                            // so the click is not consumed.
                            switch (item.getItemId()) {
                                case R.id.rename:
                                    final Dialog dialog = new Dialog(getContext());
                                    dialog.setContentView(R.layout.dialog_edit_text);
                                    dialog.setTitle("Edit My Item");

                                    // Copies the dialog window's attributes and sets full width
                                    // with wrapped height; the attributes are applied after show
                                    // so they take effect on the live window.
                                    final android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();

                                    lp.copyFrom(dialog.getWindow().getAttributes());
                                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                                    dialog.show();
                                    dialog.getWindow().setAttributes(lp);

                                    dialog.show();

                                    final EditText etEdit = (EditText) dialog.findViewById(R.id.etEditReview);
                                    // Prefills the field with the current name.
                                    etEdit.setText(i.item);

                                    Button bInsert = (Button) dialog.findViewById(R.id.bInsert);
                                    bInsert.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            newName = etEdit.getText().toString();

                                            // Reads the item again by position when the button is
                                            // clicked.
                                            Item i = getItem(position);

                                            renamed = i;
                                            category = i.category;
                                            itemId = String.valueOf(i.item_id);

                                            // Empty input shows a toast and returns early, so no
                                            // request is sent and the dialog stays open.
                                            if (newName.equals("")) {
                                                Toast.makeText(getContext(), "Please add something first.", Toast.LENGTH_SHORT).show();
                                                return;
                                            } else {
                                                // The request runs asynchronously and the dialog
                                                // closes right away; the row's name changes only
                                                // when onPostExecute accepts the reply.
                                                new EditYourItem().execute();
                                                dialog.dismiss();
                                            }

                                            notifyDataSetChanged();
                                            dialog.dismiss();

                                        }

                                    });
                                    break;
                                default:
                                    result = false;
                                    break;
                            }
                            return result;
                        }
                    });

                    popup.inflate(R.menu.pop_up_user_items);
                    popup.show();
                }
            });

        } else {
            holder.ib.setVisibility(View.GONE);
        }
        return convertView;
    }


    /**
     * Runs the rename request off the UI thread using the values the insert click stored in the
     * adapter fields.
     */
    class EditYourItem extends AsyncTask<String, String, Void> {

        private String result;

        protected Void doInBackground(String... uri) {
            // Building Parameters
            Map<String, String> parameters = new HashMap<>();


            parameters.put("newName", newName);
            parameters.put("itemId", itemId);
            parameters.put("category", category);

            // The raw reply is kept in a field so onPostExecute can parse it on the UI thread.
            result = MyndCast.getData("items_edit-name.php", parameters, getContext());
            return null;
        }

        protected void onPostExecute(Void v) {

            try {
                String editResult;
                // Expects a JSON object with a "result" string. A null reply, bad JSON or a
                // missing key throws, is caught and printed, and the row stays unchanged.
                final JSONObject json = new JSONObject(result);
                editResult = json.getString("result");

                // Both branches show the server's message. Only a result other than "Already Used"
                // also renames the row.
                if (editResult.equals("Already Used")) {
                    Toast.makeText(getContext(), editResult, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), editResult, Toast.LENGTH_SHORT).show();
                    // Updates the Item captured at click time, then redraws so the row shows the
                    // new name.
                    renamed.item = newName;
                    notifyDataSetChanged();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }
    }

}
