/*
 * Shows the mobile Wikipedia article for an item in a WebView, with the page language taken from
 * the device locale. The launching intent supplies the item name and id. While logged in, the user
 * can pick the report menu entry to send the last path segment of the page currently shown, with
 * the item id, to the server through ChangeWikiTask. A progress dialog covers the first page load,
 * and another covers the save request.
 */
package com.miderio.rate_this;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WikiActivity extends AppCompatActivity {
	private WebView mWebView;
	private String itemId;
	private String newRecommendedLink;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.wiki);

		// Shown right away and dismissed by the WebViewClient once the page has finished loading.
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setTitle("Loading...");
		pDialog.setMessage("Downloading Wiki Content.");
		pDialog.show();

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView toolBarTV = (TextView) findViewById(R.id.toolbarTitle);
		toolBarTV.setTypeface(TypeFace.get(this, "bpreplay"));
		toolBarTV.setText("Wiki View");

		// The intent must carry "itemName" and "itemId" extras, and itemId is kept for the report
		// request.
		String item = getIntent().getExtras().getString("itemName");
		itemId = getIntent().getExtras().getString("itemId");

		// language code of the default locale
		String[] localSplits = String.valueOf(Locale.getDefault()).split(
				"\\_");

		mWebView = (WebView) findViewById(R.id.webview);
		// Locale "en_US" splits to "en", giving en.m.wikipedia.org. The item name, URL-encoded, is
		// appended as the article title.
		mWebView.loadUrl("http://" + localSplits[0] + ".m.wikipedia.org/wiki/"
				+ Uri.encode(item));

		mWebView = (WebView) findViewById(R.id.webview);
		// JavaScript, wide viewport and zoom controls are switched on for the article page.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);

		// Without this client, the progress dialog would never be dismissed.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (WikiActivity.this != null) {
					pDialog.dismiss();
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_wiki, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home and report are handled here and return true, while other items go to the
		// superclass.
		boolean ret = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		case R.id.report:
			// Only logged-in users may send a link, and others get a toast.
			if (PrefActivity.getUserLoggedInStatus(this)) {
				newRecommendedLink = mWebView.getUrl();
				// The URL is taken from the WebView at tap time, so it reflects any link the user
				// followed. A page at /wiki/Some_Title yields "Some_Title".
				String[] newRecommendedLinks = newRecommendedLink.split("\\/");
				newRecommendedLink = newRecommendedLinks[newRecommendedLinks.length - 1];
				new ChangeWikiTask().execute();
			} else {
				Toast.makeText(this,
						"You must be logged to do this action.",
						Toast.LENGTH_SHORT).show();
			}

			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;

		}

		return ret;
	}

	/**
	 * Sends the chosen article title and item id to the server, then passes the response to
	 * MyndCast.getJSONMessage on the UI thread.
	 */
	private class ChangeWikiTask extends AsyncTask<String, String, Void> {

		private String result;
		private ProgressDialog pSaveDialog;

		@Override
		protected void onPreExecute() {
			if (WikiActivity.this != null) {
				pSaveDialog = new ProgressDialog(WikiActivity.this);
				pSaveDialog.setTitle("Please Wait");
				pSaveDialog.setMessage("Saving...");
				pSaveDialog.show();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			Map<String, String> map = new HashMap<>();
			// Both values come from fields of the activity, which are set before execute is
			// called.
			map.put("new_link", newRecommendedLink);
			map.put("item_id", itemId);

			result = MyndCast.getData("wiki.php", map,
					WikiActivity.this);

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			MyndCast
					.getJSONMessage(result, WikiActivity.this);

			// The dialog is dismissed only while the activity's fragment manager is not destroyed.
			if (!getSupportFragmentManager().isDestroyed()) {
				pSaveDialog.dismiss();
			}
		}

	}

}
