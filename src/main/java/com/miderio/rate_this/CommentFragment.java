/*
 * Shows one review with its comments, and lets a logged-in user add a comment or toggle an upvote
 * on the review. onActivityCreated reads the review details from the fragment arguments, fills
 * header views found in the activity layout, and starts two background loads: the user's vote
 * state and the comment list, both from comments.php. Posting a comment runs CommentInsertTask,
 * which awards points and sets fromComment before rerunning CommentsTask, so the reloaded list
 * scrolls to its end. A vote tap changes upvoteCount and wasVoted locally and then calls
 * reviews_upvote.php. Both a posted comment and a vote tap store the current counts as the
 * activity's result under code 97.
 */
package com.miderio.rate_this;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentFragment extends ListFragment {

	private EditText EtComment;
	/**
	 * commentCount and upvoteCount come from the arguments or the server and are kept in step with
	 * local actions so they can be returned in the activity result; parentReviewId keys every
	 * server request.
	 */
	private long commentCount, upvoteCount, mainUserId, parentReviewId;
	/**
	 * wasVoted is 1 when the logged-in user has upvoted the review and 0 otherwise; mainPosition
	 * is the row index passed in the arguments and echoed back unchanged.
	 */
	private int wasVoted, mainPosition;
	private Drawable dVBlue, dVGray;
	private ImageView ivVoteTotal;

	private static final String TAG = "CommentFragment";
	/**
	 * Result code set on the hosting activity whenever a comment is posted or the vote changes.
	 */
	private static final int RESULT_FROM_COMMENTS = 97;	
	private String mainUser, mainCat, newComment, mainItem, mainRating, parentReviewText, whichFrag;	
	/**
	 * Starts at 0, so the first post is always far more than 30 seconds from it and passes the
	 * throttle.
	 */
	private long mainDate, commentTimeInputted = 0;
	/**
	 * Set after an insert so the next CommentsTask scrolls to the end of the list, then cleared.
	 */
	private boolean fromComment = false;

	private List<Comment> list;
	private LinearLayout pDialog;
	private ListView listView;
	private TextView tvTextCommentCount, tvVoteTotal;
	/**
	 * Static so setParentReviewText can be called without an instance; it stays null until
	 * onActivityCreated looks it up.
	 */
	private static TextView tvReview;

	public CommentFragment() {}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.comments, container, false);
		return rootView;	
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listView = getListView();
		pDialog = (LinearLayout)getActivity().findViewById(R.id.linlaHeaderProgress);		

		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Header and footer are added as non-selectable rows; both count toward
		// listView.getCount(), which matters for the scroll in CommentsTask.
		ViewGroup header = (ViewGroup)inflater.inflate(R.layout.comment_header, listView, false);
                ViewGroup footer = (ViewGroup)inflater.inflate(R.layout.footer_buffer, listView, false);
		listView.addHeaderView(header, null, false);
		listView.addFooterView(footer, null, false);

		listView.setClickable(false);

		// enable filtering of listview
		listView.setTextFilterEnabled(true);

		// The arguments must include "rating", since Float.parseFloat below throws on a null
		// string.
		Bundle extras = getArguments();

		if(extras != null){
			mainUser = extras.getString("username");
			mainUserId = extras.getLong("userId");
			mainCat = extras.getString("category");
			commentCount = extras.getLong("commentCount");
			mainItem = extras.getString("item");
			mainRating = extras.getString("rating");
			mainDate = extras.getLong("date");
			mainPosition = extras.getInt("position");
			parentReviewId = extras.getLong("reviewId");
			parentReviewText = extras.getString("review");
			whichFrag = extras.getString("whichFrag");
		}				

		TextView tvCat, tvDate, tvItem, tvUser;
		ImageView iPP;

		tvCat = (TextView)getActivity().findViewById(R.id.tvCatForComments);
		tvDate = (TextView)getActivity().findViewById(R.id.tvDateForComments);
		tvItem = (TextView)getActivity().findViewById(R.id.tvItemForComments);
		tvReview = (TextView)getActivity().findViewById(R.id.tvReviewForComments);
		tvUser = (TextView)getActivity().findViewById(R.id.tvUserForComments);
		ivVoteTotal = (ImageView)getActivity().findViewById(R.id.ivFollowingVoteImage);
		tvVoteTotal = (TextView)getActivity().findViewById(R.id.tvFollowingVoteTotal);

		tvReview.setTypeface(TypeFace.get(getActivity(), "roboto_light"));
		
		setParentReviewText(parentReviewText);
		tvUser.setText(mainUser);

		tvItem.setText(mainItem);		

		tvItem.setTypeface(TypeFace.get(getActivity(), "bpreplay"));
		tvCat.setText(mainCat);
		tvDate.setText(DateConvert.dateConvert(mainDate));

		// String.valueOf on a whole Float ends in ".0", so the chain strips it for 1 to 5; for
		// example "4" parses to 4.0, prints as "4.0" and is shown as "4", while "3.5" falls
		// through and is shown as "3.5".
		Float rating = Float.parseFloat(mainRating);

		final TextView tvRating = (TextView)getActivity().findViewById(R.id.tvRating);

		tvRating.setTypeface(TypeFace.get(getActivity(), "bebas_neue-webfont"));

		if(String.valueOf(rating).equals("5.0")){
			tvRating.setText("5");    	
		} else if(String.valueOf(rating).equals("4.0")){
			tvRating.setText("4");     	
		} else if(String.valueOf(rating).equals("3.0")){
			tvRating.setText("3");     	
		} else if(String.valueOf(rating).equals("2.0")){
			tvRating.setText("2");     	
		} else if(String.valueOf(rating).equals("1.0")){
			tvRating.setText("1");  
		} else{
			tvRating.setText(String.valueOf(rating));
		}

		RelativeLayout bUpVote = (RelativeLayout)getActivity().findViewById(R.id.llFollowingVoteLayout);		
		tvVoteTotal.setTypeface(TypeFace.get(getActivity(), "roboto_light_italic"));
		iPP = (ImageView)getActivity().findViewById(R.id.ivProfilePicForComments);

		// Both loads run in the background; the vote total and icon are set only when
		// CommentMyRatingTask finishes.
		new CommentMyRatingTask().execute();
                
		new CommentsTask().execute();
		        
		dVBlue = ContextCompat.getDrawable(getActivity(), R.drawable.ic_upvote_blue);
		dVGray = ContextCompat.getDrawable(getActivity(), R.drawable.ic_upvote_gray);                
		
		FloatingActionButton fabBtn = (FloatingActionButton) getActivity().findViewById(R.id.fabBtn);
		
		// if not logged in, don't show fab button
		if(!PrefActivity.getUserLoggedInStatus(getActivity()))		
			fabBtn.setVisibility(View.GONE);

		fabBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	

				AppCompatDialog dialog = new AppCompatDialog(getActivity());
				dialog.setContentView(R.layout.dialog_add_comment);
				dialog.setTitle("MyndCast");

				// EtComment and tvTextCommentCount are rebound to the views of each new dialog, so
				// the watcher and CommentInsertTask act on the most recently opened one.
				EtComment = (EditText)dialog.findViewById(R.id.etComment);
				EtComment.addTextChangedListener(mTextEditorWatcher);
				EtComment.clearFocus();

				tvTextCommentCount = (TextView)dialog.findViewById(R.id.tvCommentTextCount);

				ImageButton BCommentEnter = (ImageButton)dialog.findViewById(R.id.ibSubmitComment);
				BCommentEnter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(PrefActivity.getUserLoggedInStatus(getActivity())){		                                

							newComment = EtComment.getText().toString();

							if(!newComment.equals("")){

								// The timestamp is replaced on every non-empty submit, including
								// refused ones, so a second submit 10 seconds after the first is
								// refused and restarts the 30-second wait.
								long oldCommentTime = commentTimeInputted;
								commentTimeInputted = System.currentTimeMillis();

								if(Math.abs(oldCommentTime - commentTimeInputted) <= 30000){
									Toast.makeText(getActivity(), "Please wait 30 seconds.", Toast.LENGTH_SHORT).show();
								} else{
									// save comment on the server
									new CommentInsertTask().execute();                                    

									// closes keyboard upon posting comment
									final InputMethodManager imm = (InputMethodManager)
											getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(EtComment.getWindowToken(), 0);

									Intent in = new Intent();
									in.putExtra("wasVoted", wasVoted);									
									in.putExtra("upvoteCount", upvoteCount);
									// commentCount is raised before the insert finishes so the
									// result counts the new comment; the reload in CommentsTask
									// later overwrites it with the size of the fetched list.
									in.putExtra("commentCount", ++commentCount);
									in.putExtra("whichFrag", whichFrag);
									in.putExtra("position", mainPosition);
									getActivity().setResult(RESULT_FROM_COMMENTS, in);

									dialog.dismiss();
								}

							} else{
								Toast.makeText(getActivity(),
										"Please submit a comment first!", Toast.LENGTH_SHORT).show();
							}
						} else{
							Toast.makeText(getActivity(),
									"Please login first!", Toast.LENGTH_SHORT).show();

							Intent i = new Intent(getActivity(), LoginActivity.class);
							// On a logged-out submit the login screen is started for a result and
							// the options menu is rebuilt.
							startActivityForResult(i, 0);
							ActivityCompat.invalidateOptionsMenu(getActivity());

							final InputMethodManager imm = (InputMethodManager)
									getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(EtComment.getWindowToken(), 0);
						}            	
					}
				});

				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom(dialog.getWindow().getAttributes());
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

				dialog.show();
				dialog.getWindow().setAttributes(lp);
			}
		});

		// up vote
		bUpVote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// if user not logged in, don't allow vote
				if(PrefActivity.getUserLoggedInStatus(getActivity())){

					// 0 becomes 1 with the count raised and 1 becomes 0 with it lowered; any other
					// value leaves both unchanged, yet the result and server request below are
					// still sent.
					if(wasVoted == 0){
						wasVoted = 1;
						tvVoteTotal.setText(String.valueOf(++upvoteCount));
						ivVoteTotal.setBackground(dVBlue);
					} else if(wasVoted == 1){
						wasVoted = 0;						
						tvVoteTotal.setText(String.valueOf(--upvoteCount));
						ivVoteTotal.setBackground(dVGray);
					}

					// Same extras as after posting a comment: current counts plus the whichFrag
					// and position received in the arguments.
					Intent in = new Intent();
					in.putExtra("upvoteCount", upvoteCount);
					in.putExtra("position", mainPosition);
					in.putExtra("wasVoted", wasVoted);
					in.putExtra("commentCount", commentCount);
					in.putExtra("whichFrag", whichFrag);
					getActivity().setResult(RESULT_FROM_COMMENTS, in);

					// Only the review id is sent, not the toggle direction; the server's reply is
					// shown as a message.
					new HelpfulTask().execute();					
				} else{
					Toast.makeText(getActivity(),
							"You must be logged in to vote.", Toast.LENGTH_SHORT).show();
				}				
			}
		});

		try{
			// The profile picture is fetched by user id and cropped to a circle, with the
			// placeholder shown until it loads; any exception from the load setup is ignored.
			String profImage = String.valueOf(mainUserId);
			Picasso.with(getActivity()).load("http://www.ratethis.example/includes_rate/" +
					"profile_pics/" + profImage + ".jpg")
					.placeholder(R.drawable.usericon).transform(new CircularTransform())
					.into(iPP);
		} catch(Exception e){}

		// show dialog if first time only
		if(PrefActivity.getLoggedInUserId(getActivity()) == mainUserId &&
				getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("firstOpenMyCommentScreen",true)) {
			// Shown only when the review belongs to the logged-in user and the flag is still true;
			// only the "Got it!" button clears it, so closing the dialog any other way shows it
			// again next time.
			AlertDialog.Builder updates = new AlertDialog.Builder(getActivity());
			updates.setMessage("Want to Edit or Delete your review? Hit the menu button!");
			updates.setPositiveButton("Got it!",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
					.edit().putBoolean("firstOpenMyCommentScreen", false).commit();
				}
			});
			updates.show();
		}

		listView.setDivider(null);
	}

	/**
	 * Works only after onActivityCreated has set tvReview, and updates whichever view that call
	 * found.
	 */
	public static void setParentReviewText(String text){		
		tvReview.setText(text);
	}

	/**
	 * Fetches the review's comments from comments.php, parses them with Gson into list, and
	 * rebuilds the adapter.
	 */
	private class CommentsTask extends AsyncTask<String, String,Void> {

		private String result;

		@Override
		protected void onPreExecute() {
			pDialog.setVisibility(View.VISIBLE);
		}
		@Override
		protected Void doInBackground(String... params) {

			Map<String,String> map =new HashMap<String, String>(); 
			map.put("commentList", "true");
			map.put("parentReviewId",String.valueOf(parentReviewId));
			this.result=MyndCast.getData("comments.php", map, getActivity());

			Gson gson = new Gson();                
			Type collectionType = new TypeToken<List<Comment>>() {}.getType();                
			// list is replaced on the background thread and read in onPostExecute.
			list = gson.fromJson(this.result, collectionType);
			return null;
		}
		@Override
		protected void onPostExecute(Void v) {

			// If the fragment has been detached, the adapter is not rebuilt and the panel is left
			// as is.
			if(getActivity() != null){
				// update comment count (mainly for refresh/create case)
				commentCount = list.size();				
				
				CommentAdapter adapter = new CommentAdapter(getActivity(), list, parentReviewId);
				setListAdapter(adapter);
				pDialog.setVisibility(View.GONE);
			}
			
			// After a posted comment, scrolls once layout is done to the last position, which with
			// the footer added is the footer row, bringing the end of the comments into view.
			if(fromComment){
				listView.post(new Runnable() {

					@Override
					public void run() {
						listView.setSelection(listView.getCount()-1);
					}
				});	

				fromComment = false;
			}
		}
	}

	/**
	 * For example, 120 typed characters show "180" in the counter of the open dialog.
	 */
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// remaining characters out of 300
			tvTextCommentCount.setText(String.valueOf(300-s.length()));   
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Sends newComment to comments.php, then on completion awards points and reloads the list.
	 */
	private class CommentInsertTask extends AsyncTask<String, String, Void>{

		@Override
		protected void onPreExecute() {
			if(getActivity() != null)
				pDialog.setVisibility(View.VISIBLE);
		}
		@Override
		protected Void doInBackground(String... params) {
			Map<String,String> map =new HashMap<String, String>(); 
			map.put("insertComment", "true");
			map.put("newComment", newComment);
			map.put("parentReviewId", String.valueOf(parentReviewId));
			MyndCast.getData("comments.php", map, getActivity());
			return null;
		}
		@Override
		protected void onPostExecute(Void v) {

			// Set before the detached check, and the reload below starts in either case.
			fromComment = true;
			
			if(getActivity() != null){
				pDialog.setVisibility(View.GONE);

				// a comment is worth 2 points
				PrefActivity.setLoggedInUserScore(getActivity(), 
						PrefActivity.getLoggedInUserScore(getActivity())+2);
				// The profile widget and a points toast reflect the 2 points just added; the input
				// box is then emptied for the next comment.
				MainFragmentActivity.updatedProfileWidget(getActivity(), false);
				MainFragmentActivity.displayPointsToast(2, getActivity());
				EtComment.setText("");                
			}

			// Reloading replaces the list and resets commentCount from the server's copy.
			new CommentsTask().execute();
		}
	}

	/**
	 * Sent after each vote tap with the review id; the server's reply is shown on completion.
	 */
	private class HelpfulTask extends AsyncTask<String,Void,Void>{
		private String result;
		@Override
		protected Void doInBackground(String... params) {
			Map<String,String> map =new HashMap<String, String>(); 
			map.put("reviewId", String.valueOf(parentReviewId));
			result=MyndCast.getData("reviews_upvote.php", map, getActivity());                 

			return null;
		}
		@Override
		protected void onPostExecute(Void v){           
			MyndCast.getJSONMessage(result, getActivity()); 
		}
	}

	/**
	 * Loads the user's vote state and the vote total; the loop keeps the values of the last array
	 * element, and on a parse error the earlier values remain.
	 */
	private class CommentMyRatingTask extends AsyncTask<String, String, Void>{
		String result;

		@Override
		protected Void doInBackground(String... params) {
			Map<String,String> map =new HashMap<String, String>(); 
			map.put("reviewId", String.valueOf(parentReviewId));
			map.put("get_user_vote", "true");

			this.result = MyndCast.getData("comments.php", map, getActivity());

			try{
				JSONArray jArray = new JSONArray(result);                

				for(int i = 0; i < jArray.length(); i++){
					JSONObject json_data = jArray.getJSONObject(i);

					wasVoted = json_data.getInt("wasVoted");
					upvoteCount = json_data.getLong("vote_count");
				}
			} catch(Exception e){
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v){

			// The icon is gray when wasVoted is 0 and blue for any other value.
			if(getActivity() != null){
				tvVoteTotal.setText(String.valueOf(upvoteCount));
				try{                	                	
					if(wasVoted == 0) ivVoteTotal.setBackground(dVGray);
					else ivVoteTotal.setBackground(dVBlue);               	                	
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
