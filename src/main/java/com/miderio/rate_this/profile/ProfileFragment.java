/*
 * Shows a user's profile as a list of their reviews under a header with name, level, rank,
 * hometown, follow counts and a round profile picture. onActivityCreated takes the user from the
 * fragment arguments, or from the logged-in user when there are none, and wires the header
 * buttons. It then starts ProfileSetupTask for the stats and ReviewTask for the reviews; both post
 * the user id to the server and fill views in onPostExecute. The list view and adapter sit in
 * static fields, so the static update methods can patch a row when CommentActivity returns. A new
 * picture passes through permission checks, a gallery pick or camera shot, a square crop and a
 * Base64 upload.
 */
package com.miderio.rate_this.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miderio.rate_this.CircularTransform;
import com.miderio.rate_this.CommentActivity;
import com.miderio.rate_this.MyndCast;
import com.miderio.rate_this.PrefActivity;
import com.miderio.rate_this.R;
import com.miderio.rate_this.Review;
import com.miderio.rate_this.TypeFace;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileFragment extends ListFragment {

    private static final String TAG = "ProfileFragment";
    /**
     * These two are result codes sent back by CommentActivity, not request codes; onActivityResult
     * compares them with resultCode only when the request was REQUEST_FROM_COMMENTS.
     */
    private static final int RESULT_DELETE_REVIEW = 47;
    private static final int RESULT_EDIT_REVIEW = 48;
    /**
     * Both constants are 97: one tags the request to CommentActivity, the other is matched against
     * the reply's resultCode, so the same number plays both roles.
     */
    private static final int REQUEST_FROM_COMMENTS = 97;
    private static final int RESULT_FROM_COMMENTS = 97;
    private static final int GALLERY_REQUEST = 9162;
    /**
     * Tags the camera intent; onActivityResult tests it first and does not look at the result code
     * in that branch.
     */
    private static final int CAMERA_REQUEST = 3;
    // Identifier for request for multiple permission
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 10;

    /**
     * Static, so they are shared by every instance; adapter stays null until the first
     * ReviewTask.onPostExecute assigns it, and the static update methods depend on that having
     * happened.
     */
    private static ListView listView;
    private static ProfileAdapter adapter;
    private FragmentManager fm;
    /**
     * An inline loading layout found in the activity, shown and hidden by ReviewTask;
     * DeleteProfilePicture declares its own pDialog that hides this one inside that class.
     */
    private static LinearLayout pDialog;

    protected Menu menu;

    private Button bFollow;
    private TextView tvUser;
    private TextView tvLevel;
    private TextView tvRank;
    private TextView tvHometown;
    private ImageView iPP;
    private Button bUFollowing;
    private Button bUFans;
    /**
     * Filled on the background thread by ReviewTask and wrapped by a new adapter in its
     * onPostExecute.
     */
    private ArrayList<Review> profileList;
    /**
     * Created anew by each FollowTask and dismissed when that task finishes.
     */
    private ProgressDialog pDialogHeader;
    /**
     * Shared between separate onActivityResult calls: the camera or gallery branch sets it and the
     * later crop branch reads the cropped image from it.
     */
    private Uri destination;
    /**
     * Saved in onCreateContextMenu so that getProfileMenu can fill the menu Android is about to
     * show.
     */
    private ContextMenu profileContextMenu;

    /**
     * Defaults stand until onActivityCreated fills them; isFriend is 1 when the logged-in user
     * follows this profile, set from the server by ProfileSetupTask and flipped locally by the
     * follow button.
     */
    private long userId = 0;
    private String userName = "";
    private int isFriend = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.profile, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the activity, which works because onCreateView has already
        // put this fragment's layout into the activity's hierarchy.
        pDialog = (LinearLayout) getActivity().findViewById(R.id.linlaHeaderProgress);
        fm = getFragmentManager();

        // With arguments the fragment shows another user under the keys userprofile and
        // userIdprofile, the same keys it passes to FollowFragment and UserItemsFragment below;
        // without them it shows the logged-in user.
        Bundle args = getArguments();
        if(args != null) {
            userName = args.getString("userprofile");
            userId = args.getLong("userIdprofile");
        }
        else if(args == null) {
            userName = PrefActivity.getLoggedInUserName(getActivity());
            userId = PrefActivity.getLoggedInUserId(getActivity());
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.profile_header, listView, false);

        listView = getListView();
        // The header is added as not selectable, so it occupies list position 0 and every review
        // sits one position lower than its adapter index.
        listView.addHeaderView(headerView, null, false);
        listView.setDivider(null);
        listView.setFastScrollEnabled(true);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int pos, long id) {

                // pos counts the header, so tapping the first review gives pos 1 and adapter item
                // 0; the same adapter index is sent as position and comes back in
                // onActivityResult.
                Review r = adapter.getItem(pos-1);

                Intent intent = new Intent(getActivity(), CommentActivity.class);
                intent.putExtra("review", r.review);
                intent.putExtra("reviewId", r.review_id);
                intent.putExtra("user", r.username);
                intent.putExtra("userId", r.user_id);
                intent.putExtra("item", r.item);
                intent.putExtra("itemId", r.item_id);
                intent.putExtra("category", r.category);
                intent.putExtra("date", r.date);
                intent.putExtra("rating", r.rating);
                intent.putExtra("upVote", r.voteCount);
                intent.putExtra("userRated", r.wasVoted);
                intent.putExtra("position", pos-1);
                intent.putExtra("commentCode", "97");
                // onActivityResult checks whichFrag equals profile before applying vote and
                // comment counts from the reply.
                intent.putExtra("whichFrag", "profile");
                intent.putExtra("wiki", r.wiki);
                // Started from the fragment rather than the activity, so the reply reaches this
                // fragment's onActivityResult.
                startActivityForResult(intent, REQUEST_FROM_COMMENTS);

            }
        });

        bFollow = (Button) getActivity().findViewById(R.id.bProfileFollow);
        bFollow.setTypeface(TypeFace.get(getActivity(),"roboto_light"));
         // The follow button is hidden only when someone is logged in and the profile shown is
         // their own.
         if(PrefActivity.getUserLoggedInStatus(getActivity())) {
             if(userId == PrefActivity.getLoggedInUserId(getActivity())) {
                 bFollow.setVisibility(View.GONE);
             }
         }

        bFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users only get a toast; logged-in users see the button change at
                // once, before FollowTask reaches the server.
                if(PrefActivity.getUserLoggedInStatus(getActivity()) == true) {
                    if (isFriend == 1) {
                        // Setup alert dialog box
                        AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
                        alertbox.setMessage("Are you sure you want to unfollow this user?");

                        // Keep following the user
                        alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                d.cancel();
                            }
                        });

                        // Unfollow the user
                        alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The request FollowTask sends carries only the user name, not
                                // whether to follow or unfollow; if the reply is neither Follow
                                // nor Unfollow, the button keeps this new look and only a toast
                                // appears.
                                isFriend = 0;
                                bFollow.setText("FOLLOW  +");
                                bFollow.setBackgroundColor(Color.parseColor("#086485"));
                                bFollow.setTextColor(Color.parseColor("#fefefe"));
                                new FollowTask().execute();
                            }
                        });

                        // display the confirmation dialog
                        alertbox.show();
                    } else {
                        // Following needs no confirmation, unlike unfollowing above.
                        isFriend = 1;
                        bFollow.setText("YOU'RE A FAN!");
                        bFollow.setBackgroundResource(R.drawable.profile_button_press);
                        bFollow.setTextColor(Color.parseColor("#fefefe"));
                        //and follow them
                        new FollowTask().execute();
                    }
                } else {
                    Toast.makeText(getActivity(), "You must login first.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        tvUser = (TextView) getActivity().findViewById(R.id.tvProfileName);
        tvUser.setTypeface(TypeFace.get(getActivity(),"roboto_regular"));
        // The name shown here is read back by the following and fans buttons as the username they
        // pass on.
        tvUser.setText(userName);

        tvLevel = (TextView) getActivity().findViewById(R.id.tvProfileLevel);
        tvLevel.setTypeface(TypeFace.get(getActivity(), "roboto_light"));

        tvRank = (TextView) getActivity().findViewById(R.id.tvProfileRank);
        tvRank.setTypeface(TypeFace.get(getActivity(),"roboto_light"));

        tvHometown = (TextView) getActivity().findViewById(R.id.tvProfileHometown);
        tvHometown.setTypeface(TypeFace.get(getActivity(), "roboto_light"));

        iPP = (ImageView) getActivity().findViewById(R.id.ibPP);
        iPP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the owner can open the picture menu; the request climbs to the list view,
                // registered at the end of this method, so onCreateContextMenu sees the header's
                // position 0.
                if(userId == PrefActivity.getLoggedInUserId(getActivity())) {
                    v.showContextMenu();
                }
            }
        });

        bUFollowing = (Button) getActivity().findViewById(R.id.bUserFollowing);
        bUFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction t = fm.beginTransaction();
                ListFragment f = new FollowFragment();

                String username = tvUser.getText().toString();

                Bundle args = new Bundle();
                args.putString("follow", "watching");
                args.putString("userprofile", username);
                args.putLong("userIdprofile", userId);
                f.setArguments(args);
                // Replaces the main container with the list of users this profile follows; the
                // named back-stack entry makes Back return to this profile.
                t.replace(R.id.main_frag, f, "watching_frag");
                t.addToBackStack("watching_frag");
                t.commit();
            }
        });

        bUFans = (Button) getActivity().findViewById(R.id.bUserFans);
        bUFans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction t2 = fm.beginTransaction();
                ListFragment f2 = new FollowFragment();

                String username = tvUser.getText().toString();

                Bundle args = new Bundle();
                // Same as the following button but with follow set to fans and an unnamed
                // back-stack entry.
                args.putString("follow", "fans");
                args.putString("userprofile", username);
                args.putLong("userIdprofile", userId);
                f2.setArguments(args);
                t2.replace(R.id.main_frag, f2, "fans_frag");
                t2.addToBackStack(null);
                t2.commit();
            }
        });

        LinearLayout llUI = (LinearLayout) getActivity().findViewById(R.id.bUserItems);
        llUI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction t3 = fm.beginTransaction();

                Bundle args = new Bundle();
                // Passes the userName field, not the text of tvUser as the follow buttons do.
                args.putString("userprofile", userName);
                args.putLong("userIdprofile", userId);

                ListFragment f3 = new UserItemsFragment();
                f3.setArguments(args);
                t3.replace(R.id.main_frag, f3, "stats_frag");
                t3.addToBackStack(null);
                t3.commit();
            }
        });

        // The stats request and the review list request are independent tasks, each updating its
        // own views when it finishes.
        new ProfileSetupTask().execute();

        try {
            // The picture is fetched by user id, shows the default icon until it loads and is cut
            // to a circle; any exception while setting up the load is only printed.
            Picasso.with(getActivity())
                    .load("http://www.profiles.example/includes_rate/profile_pics/"+userId+".jpg")
                    .placeholder(R.drawable.usericon)
                    .transform(new CircularTransform())
                    .into(iPP);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        new ReviewTask().execute();
        
        // Long presses on review rows also reach onCreateContextMenu, where they add no items
        // because their position is above 0.
        registerForContextMenu(getListView());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestPermissions is called on the fragment, so the answer arrives here rather than in
        // the activity.
        Log.d(TAG, "onRequestPermissionsResult " + String.valueOf(requestCode));
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Only the first entry of grantResults decides whether the picture menu is shown.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Opening the menu again reruns onCreateContextMenu, which now finds the
                    // permissions granted and builds the picture menu.
                    iPP.showContextMenu();
                } else {
                    Toast.makeText(getActivity(), "Some or All Permission Denied by User Needed to Complete This Action!", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {

                break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Menu items are offered only on the user's own profile, and only for the header at
        // position 0.
        if(userId == PrefActivity.getLoggedInUserId(getActivity())) {
            profileContextMenu = menu;
            menu.setHeaderTitle("Available Actions");
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            if (position <= 0) {
                // permissionsList gets every missing permission; permissionsNeeded gets only those
                // for which addPermission returned false, such as on a first request when Android
                // suggests no rationale.
                List<String> permissionsNeeded = new ArrayList<String>();
                final List<String> permissionsList = new ArrayList<String>();
                if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    permissionsNeeded.add("Write External Storage");
                if (!addPermission(permissionsList, Manifest.permission.CAMERA))
                    permissionsNeeded.add("Camera");

                // If any permission is still missing, the request or rationale dialog is shown and
                // this callback returns before super. The menu is left empty here and is shown
                // again from onRequestPermissionsResult.
                if (permissionsList.size() > 0) {
                    // If neither permission is granted and neither has a rationale flag, both
                    // lists hold two entries, the explanation dialog shows, and OK requests both;
                    // if only the rationale flag is set, the request is made without the dialog.
                    if (permissionsNeeded.size() > 0) {
                        // Need Rationale
                        String message = "You need to grant access to " + permissionsNeeded.get(0);
                        for (int i = 1; i < permissionsNeeded.size(); i++)
                            message = message + ", " + permissionsNeeded.get(i);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Permissions Required");
                        builder.setMessage("Hey, we need access to your camera and SD card so we can take and store your profile pics!  Are you in?");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Request the missing runtime permissions
                                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        });

                        builder.show();
                        return;
                    }
                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                    return;
                } else {
                    // Reached only when both permissions are already granted.
                    getProfileMenu();
                }
            }
        }
        // Also reached for a foreign profile and for review rows, leaving the menu empty.
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * This writes into the menu saved in onCreateContextMenu, not into a fresh one. The item ids 4,
     * 5 and 6 must match the cases in onContextItemSelected.
     */
    private void getProfileMenu() {
        // Clearing first keeps the three items from being added twice when the menu is built again
        // from onRequestPermissionsResult.
        profileContextMenu.clear();
        profileContextMenu.add(1, 4, 0, "Pick From Gallery");
        profileContextMenu.add(1, 5, 0, "Capture Picture");
        profileContextMenu.add(1, 6, 0, "Delete Picture");
    }

    /**
     * Appends the permission whenever it is not granted, and returns false only when it is missing
     * and Android reports no rationale to show; a granted permission returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    private File getFileOnSD() {
        // Returns null when external storage is not mounted, and onActivityResult then skips the
        // crop.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Log.e(TAG, "no sd card present!");
            return null;
        }
        // The file lives in a MyndCast folder under the public Pictures directory, created on
        // first use.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyndCast");
        if (!dir.exists()) {
            Log.i(TAG, "dir does not exist");
            dir.mkdir();
        }

        // Named after the logged-in user's id, so each new pick overwrites the earlier file; the
        // menu only appears when that id equals userId.
        String fileName = String.valueOf(PrefActivity.getLoggedInUserId(getActivity())) + ".jpg";
        return new File(dir, fileName);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item ids 4, 5 and 6 are those added in getProfileMenu.
        switch (item.getItemId()) {
            case 4:
                // Passing the fragment makes the pick result arrive in this fragment's
                // onActivityResult as Crop.REQUEST_PICK.
                Crop.pickImage(getActivity(), this);
                return true;

            case 5:
                // No output URI is set, so the camera app returns a small bitmap in the data
                // extra, which the CAMERA_REQUEST branch reads.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, CAMERA_REQUEST);
                return true;
            case 6:
                // The default icon appears at once, before the server confirms the deletion.
                iPP.setImageResource(R.drawable.usericon_t);
                new DeleteProfilePicture().execute();
                return true;
            default:
                return false;
        }
    }

    private class DeleteProfilePicture extends AsyncTask<String, String, Void> {
        private ProgressDialog pDialog;
        private String result;

        @Override
        protected void onPreExecute() {
            if(getActivity() != null){
                pDialog = new ProgressDialog(getActivity());
                pDialog.setTitle("Please Wait");
                pDialog.setMessage("Editing Review...");
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // No fields of its own are posted; the user whose picture is removed must be resolved
            // by MyndCast.getData or the server.
            Map<String, String> map = new HashMap<>();

            result = MyndCast.getData("profile_delete-user-image.php", map, getActivity());

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The reply is handed to MyndCast.getJSONMessage for reporting; the dialog is
            // dismissed only while the fragment is still attached.
            MyndCast.getJSONMessage(result, getActivity());

            if(getActivity() != null) {
                // close the progress dialog
                pDialog.dismiss();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        Log.d("requestCode", String.valueOf(requestCode));
        Log.d("resultCode", String.valueOf(resultCode));
        Log.d("data", String.valueOf(data));
        if (requestCode == CAMERA_REQUEST) {
            Log.d("onActivityResult()", "CAMERA_REQUEST");
            try {
                // The camera branch does not check resultCode; a cancelled shot leaves data null,
                // and the resulting exception is only printed.
                Bitmap selectedImage = (Bitmap) data.getExtras().get("data");
                // The thumbnail is saved to the device's image store so the crop screen has a URI
                // to read; input and output are the same URI, so the crop overwrites it.
                destination = getImageUri(getActivity(), selectedImage);
                Log.d("onActivityResult()", "CAMERA_REQUEST destination " + destination.toString());
                // A square crop of at most 300 by 300 pixels, started with the fragment so the
                // result returns here as Crop.REQUEST_CROP.
                Crop.of(destination, destination).asSquare().withMaxSize(300, 300).start(getActivity(), this);
                // Shows the uncropped image until the crop result replaces it.
                Picasso.with(getActivity()).load(destination).into(iPP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK && data != null) {
            Log.d("onActivityResult()", "REQUEST_PICK");
            // The gallery branch crops the picked image into the file from getFileOnSD; if storage
            // is not mounted, the pick is dropped after a log line.
            File theFile = getFileOnSD();
            if (theFile != null) {
                try {
                    destination = Uri.fromFile(theFile);
                    Crop.of(data.getData(), destination).asSquare().withMaxSize(300, 300).start(getActivity(), this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "There was a problem converting the image to a bitmap.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.d("onActivityResult()", "theFile is Null");
            }
        }
        // destination keeps the value set by the camera or gallery branch of an earlier callback,
        // and the cropped bitmap is read from it once the crop screen has saved it.
        if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            Log.d("onActivityResult()", "REQUEST_CROP");
            try {
                // Reads the cropped image from destination, shows it and uploads it; failures are
                // caught and reported with a toast.
                Bitmap selectedImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), destination);
                Picasso.with(getActivity()).load(destination).into(iPP);

                new UploadImage(selectedImage).execute();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "There was a problem converting the image to a bitmap.", Toast.LENGTH_SHORT).show();
            }
        }

        // The result codes 47, 48 and 97 are compared against what CommentActivity returns for the
        // request code 97.
        if(requestCode == REQUEST_FROM_COMMENTS && data != null) {
            // Positions are adapter indexes, already adjusted for the header when the intent was
            // built; a missing extra defaults to index 0.
            if(resultCode == RESULT_EDIT_REVIEW) {
                int position = data.getIntExtra("position", 0);
                String review = data.getStringExtra("newReview");

                ProfileFragment.updateReview(position, review);
            }
            if(resultCode == RESULT_DELETE_REVIEW) {
                // Removing through the adapter updates both its list and the rows on screen.
                adapter.remove(adapter.getItem(data.getIntExtra("position", 0)));
            }
            if(resultCode == RESULT_FROM_COMMENTS && data.getStringExtra("whichFrag").equals("profile")) {
                long voteCount = data.getLongExtra("upvoteCount", 0);
                long commentCount = data.getLongExtra("commentCount", 0);
                int wasVoted = data.getIntExtra("wasVoted", 0);
                int position = data.getIntExtra("position", 0);

                // Copies the vote count, voted flag and comment count from the reply into the
                // review at that position.
                ProfileFragment.updateVoteInAdapter(position, voteCount, wasVoted);
                ProfileFragment.updateComments(position, commentCount);
            }
        }
    }

    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // MediaStore.Images.Media.insertImage adds the bitmap to the shared image store under the
        // title Title and returns its content URI as a string, parsed here.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * The bitmap arrives through the constructor, so execute is called with no arguments and
     * params is not read.
     */
    private class UploadImage extends AsyncTask<Bitmap,Void,String> {
        private Bitmap bitmap;

        UploadImage (Bitmap b){
            bitmap = b;
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            // Returns an empty string once the request is sent and null only when the bitmap is
            // null; the server's reply is not examined, so the toast covers only the null case.
            String uploadImage = getStringImage(bitmap);
            if(uploadImage!= null){
                Map<String,String> map = new HashMap<>();
                map.put("File",uploadImage);
                MyndCast.getData("profile_upload-new-image.php", map, getActivity());

                return "";
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(s==null){
                Toast.makeText(getActivity(), "There was a problem sending the image to our server.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if(bmp!=null) {
            // JPEG at quality 100, then Base64.DEFAULT, which wraps the text in lines of 76
            // characters; a null bitmap returns null.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            return Base64.encodeToString(imageBytes, Base64.DEFAULT);
        }
        else {
            return null;
        }
    }

    /**
     * The static update methods change the Review object held by the static adapter in place and
     * call notifyDataSetChanged to redraw the rows.
     */
    public static void updateReview(int position, String review) {
        Review r = adapter.getItem(position);
        r.review = review;
        adapter.notifyDataSetChanged();
    }

    public static void updateComments(int position, long chatCount) {
        Review r = adapter.getItem(position);
        r.chatCount = chatCount;
        adapter.notifyDataSetChanged();
    }

    public static void updateVoteInAdapter(int position, long voteCount, int wasVoted) {
        Review r = adapter.getItem(position);
        // The new vote count is written to the good field of the review.
        r.good = voteCount;
        r.wasVoted = wasVoted;
        adapter.notifyDataSetChanged();
    }

    private class ReviewTask extends AsyncTask<String, String, Void> {

        private String result;

        @Override
        protected void onPreExecute() {
            if(getActivity() != null) {
                // Shows the inline loading layout only while the fragment is attached.
                pDialog.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            // set up HashMap which is used to send POST data to the server with the request
            Map<String, String> map = new HashMap<String, String>();
            // add the data to the HashMap
            map.put("profile_user_id", String.valueOf(userId));

            // Get the results from the server request
            result = MyndCast.getData("profile_user-reviews.php", map, getActivity());

            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic type List<Review> at run time, so
            // Gson builds Review objects rather than generic maps.
            Type collectionType = new TypeToken<List<Review>>(){}.getType();
            // Parsing runs on the background thread, so only the adapter creation waits for the UI
            // thread.
            profileList = gson.fromJson(result, collectionType);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if(getActivity() != null) {
                // Each run builds a new adapter and replaces the static one, so the static update
                // methods always work on the newest list.
                adapter = new ProfileAdapter(getActivity(), profileList);
                ProfileFragment.listView.setAdapter(adapter);

                pDialog.setVisibility(View.GONE);
            }
        }
    }

    private class ProfileSetupTask extends AsyncTask<String, String, Void> {

        private String result;

        @Override
        protected Void doInBackground(String... params) {
            // set up HashMap which is used to send POST data to the server with the request
            Map<String, String> map = new HashMap<String, String>();
            // add the data to the HashMap
            map.put("profile_user_id", String.valueOf(userId));

            // Get the results from the server request
            result = MyndCast.getData("profile_stats.php", map, getActivity());

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            //Convert result to JSON
            try {
                // Every key is read before any view is set, so a missing key or unreadable reply
                // throws, is printed, and leaves the header at its layout defaults.
                JSONObject jsonData = new JSONObject(result);
                String homeTown = jsonData.getString("hometown");
                String userRank = jsonData.getString("rank");
                String watching = jsonData.getString("countFollowing");
                String fans = jsonData.getString("countFans");
                // isFriend is stored before score is read, so it keeps the server value even if
                // reading score fails.
                isFriend = jsonData.getInt("isFriend");
                long score = jsonData.getLong("score");
                long level = 0;

                tvHometown.setText(homeTown);

                // Below LEVEL_UP the level is 1, otherwise 1 plus whole multiples; with LEVEL_UP
                // of 100, a score of 250 gives level 3; the first branch also keeps a negative
                // score at level 1.
                if(score < MyndCast.LEVEL_UP) {
                    level = 1;
                }
                else if(score >= MyndCast.LEVEL_UP) {
                    level = 1 + (score / MyndCast.LEVEL_UP);
                }

                tvRank.setText(userRank);
                tvLevel.setText(String.valueOf(level));
                bUFollowing.setText("FOLLOWING\n"+watching);
                bUFans.setText("FANS\n"+fans);

                // Only the following state is styled here; otherwise the button keeps its layout
                // look.
                if(isFriend == 1) {
                    bFollow.setText("YOU'RE A FAN!");
                    bFollow.setBackgroundResource(R.drawable.profile_button_press);
                    bFollow.setTextColor(Color.parseColor("#fefefe"));
                    bFollow.setTypeface(null, Typeface.BOLD);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class FollowTask extends AsyncTask<String, String, Void>  {
        private String result;

        @Override
        protected void onPreExecute() {
            // The dialog is built with getActivity without an attached check, so the task must
            // start while the fragment is attached, as it does from the click handler.
            pDialogHeader = new ProgressDialog(getActivity());
            pDialogHeader.setTitle("Updating...");
            pDialogHeader.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            // set up HashMap which is used to send POST data to the server with the request
            Map<String, String> map = new HashMap<String, String>();
            // add the data to the HashMap
            map.put("followUsername", userName);

            // Get the results from the server request
            result = MyndCast.getData("profile_follow-user.php", map, getContext());

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                JSONObject jsonData = new JSONObject(result);
                String Result = jsonData.getString("result");

                // Follow and Unfollow are accepted silently; any other result shows a toast, and a
                // reply that is not JSON is only printed.
                if(Result.equals("Follow")) {

                }
                else if(Result.equals("Unfollow")) {

                }
                else {
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), "There was a problem!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if(getActivity() != null) {
                // Dismissed only while the fragment is attached.
                pDialogHeader.dismiss();
            }
        }
    }
}
