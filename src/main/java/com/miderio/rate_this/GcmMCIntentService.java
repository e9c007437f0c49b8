package com.miderio.rate_this;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver and turns them into notifications.
 */
public class GcmMCIntentService extends IntentService {

	public GcmMCIntentService() {
		super("GcmIntentService");
	}

	String TAG = "GCM";
	int i = 0;

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		Log.i(TAG, extras.toString());
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		Log.i(TAG, messageType);

		if (!extras.isEmpty()) // has effect of unparcelling Bundle
		{
			/*
			 * Filter messages based on message type, ignoring any message
			 * types that are not handled here.
			 */

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// Post notification of received message.
				sendNotification(extras.getString("message"));

				Log.i(TAG, "Received: " + extras.toString());

			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// handles the notification stacking and displaying
	private void sendNotification(String msg) {

		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// send extra to main activity, depending on what notification was
		// clicked on

		int NID = 1;
		// Activity events keep NID 1, so each new one replaces the stacked activity notification.
		Intent cIntent = new Intent(this, MainFragmentActivity.class);

		// used to check for the specific notifications
		// notify2 = commented
		if (msg.toLowerCase().contains("commented")) {
			cIntent.putExtra("notify", "notify2");
			// Ids fall in 100–149, 101–150 and 102–151. These ranges overlap, so a new
			// notification can replace an older one of any of these three kinds.
			NID = new Random().nextInt(50) + 100;

		} else if (msg.toLowerCase().contains("likes")) {
			// notify4 = likes
			cIntent.putExtra("notify", "notify4");
			NID = new Random().nextInt(50) + 101;
		} else if (msg.toLowerCase().contains("follower")) {
			// notify3 = follower
			cIntent.putExtra("notify", "notify3");
			NID = new Random().nextInt(50) + 102;

		} else {
			// notify1 = activity notification
			// add the event to the list and depending on how many, show it
			// collapsed or expanded
			MyndCast.events.add(msg);

			// The stacked notification is rebuilt from MyndCast.events every time.
			cIntent.putExtra("notify", "notify1");
		}

		// Using NID as the request code keeps each notification's own "notify" extra.
		PendingIntent contentIntent = PendingIntent.getActivity(this, NID,
				cIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// this is needed for the listener when notification is dismissed...
		Intent intent = new Intent(this, NotificationDeleteReceiver.class);

		// Using NID as the request code keeps a separate delete intent for each notification id.
		PendingIntent deleteIntent = PendingIntent.getBroadcast(
				getApplicationContext(), NID, intent, 0);

		// Check if need to buzz or not based on preference on how to
		// show notifications
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Defaults to showing notifications when the preference was never set.
		boolean notify = prefs.getBoolean("notify", true);

		// if toggle is on will notify, if off won't buzz pop up
		if (notify) {

			// single event or non-activity notification: show it on its own
			if ((MyndCast.events.size() == 1) || (NID > 10)) {

				// NID > 10 holds for every comment, like and follower message, so only activity
				// events can reach the inbox branch, and only when more than one is stored.
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						this)
						.setSmallIcon(R.drawable.ic_notify)
						.setContentTitle("MyndCast")
						.setLights(0xFF0000, 500, 500)
						.setDeleteIntent(deleteIntent) // handles when swiped
														// to delete
						.setContentText(msg)
						.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(msg));

				mBuilder.setAutoCancel(true);

				mBuilder.setContentIntent(contentIntent);
				mNotificationManager.notify(NID, mBuilder.build());

			} else {
				NotificationCompat.Builder mBuilder;
				mBuilder = new NotificationCompat.Builder(this);

				// set icon
				mBuilder.setSmallIcon(R.drawable.ic_notify);
				mBuilder.setContentTitle("MyndCast Activity");

				mBuilder.setLights(0xFF0000, 1000, 1000);
				mBuilder.setDeleteIntent(deleteIntent); // if swiped away

				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				// Sets a title for the Inbox style big view
				inboxStyle.setBigContentTitle("MyndCast Activity");
				// Create the stack of notifications
				for (int i = 0; i < MyndCast.events.size(); i++)

					// Will not show lines when the message is an "also commented" or
					// "following" message
					if (!(MyndCast.events.get(i).toLowerCase().contains("also commented")) &&
							!(MyndCast.events.get(i).toLowerCase().contains("following"))) {
						inboxStyle.addLine(MyndCast.events.get(i));
					}

				// Moves events into the big view
				if (MyndCast.events.size() >= 8) {
					// For example, 8 events gives "+1 more" and 12 gives "+5 more".
					inboxStyle.setSummaryText("+" + (MyndCast.events.size() - 7)
							+ " more MyndCast events...");
				} else {
					inboxStyle.setSummaryText("Recent MyndCast Notifications");
				}

				// Moves the big view style object into the notification
				// object.
				mBuilder.setStyle(inboxStyle);
				// The badge count is the number of stored activity events.
				mBuilder.setNumber(MyndCast.events.size());

				// set when looking at individual message
				mBuilder.setContentText(msg);

				// to remove after tapping
				mBuilder.setAutoCancel(true);
				// handles the action when the notification is clicked on
				mBuilder.setContentIntent(contentIntent);
				mNotificationManager.notify(NID, mBuilder.build());
			}
		}

	}

}
