/*
 * Handles Firebase Cloud Messaging callbacks. Each token refresh is published to
 * Firebase.deviceToken and renews the topic subscription. Each incoming data message becomes a
 * system notification that reopens AppActivity. Messages with an offerId get a separate channel,
 * notification id and PendingIntent request code from plain reminders, and the offerId and
 * notification id reach the activity as intent extras.
 */
package com.evvelio.realvegas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingService2 extends FirebaseMessagingService {
	
	private static Log log = new Log("FirebaseMessagingServ2");
	
	
	/**
	 * Stores the new device token and subscribes to the "main" topic.
	 */
	@Override
	public void onNewToken(String newToken) {
  		super.onNewToken(newToken);

		log.method();

		log.d("newToken: " + newToken);

		// Shared static state, read later through Firebase.getDeviceToken.
		Firebase.deviceToken = newToken;

		FirebaseMessaging.getInstance().subscribeToTopic("main");
    }

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		log.method();

		// Only the data payload is read. A message that lacks either title or message is ignored
		// and shows nothing.
		Map<String, String> data = remoteMessage.getData();
		log.d("data: " + data);

		String title = data.get("title");
		String message = data.get("message");
		if (title == null || message == null) {
			return;
		}

		String offerId = data.get("offerId");

		// Get an instance of NotificationManager
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			return;
		}

		// Create intent for this app (to resume app)
		Intent resumeIntent = new Intent(this, AppActivity.class);
		// SINGLE_TOP delivers the intent to an AppActivity already on top instead of starting
		// another copy.
		resumeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (offerId != null) {
			resumeIntent.putExtra("offerId", offerId);
		}

		// Create pending intent for launching the app via a notification
		// Each kind uses a fixed id: reminders use 1 and offers use 2. A new offer replaces the
		// previous offer notification and a new reminder replaces the previous reminder, while one
		// of each can be shown at the same time. Distinct request codes keep their PendingIntents
		// separate.
		int requestCode = 1, notificationId = 1;
		if (offerId != null) {
			requestCode = 2;
			notificationId = 2;
		}

		log.d("notificationId: "+notificationId);

		resumeIntent.putExtra("notificationId", notificationId);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// activity receives the latest offerId.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Make a large icon for the notification
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification2);
		
		// Make some default ringtone
		Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// Create notification builder object
		Notification.Builder builder;
		// Channels exist only on API 26 and later. The channel is looked up first and created only
		// when absent, so its settings come from the first creation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId;
			String channelName;
			if (offerId != null) {
				channelId = "offers";
				channelName = "Special Offers";
			} else {
				channelId = "reminders";
				channelName = "Reminders";
			}
			log.d("channelId: "+channelId);
			log.d("channelName: "+channelName);

			// create channel for Android >=8.0
			NotificationChannel channel = notificationManager.getNotificationChannel(channelId);			
			if (channel == null) {
				log.d("creating channel");

				channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);				
			}

			builder = new Notification.Builder(this, channelId);
		} else {
			builder = new Notification.Builder(this);   // create basic notification for Android <8.0
		}

		// Auto-cancel removes the notification when it is tapped.
		builder.setContentIntent(pendingIntent)	// Apply PendingIntent 
			   .setContentTitle(title)			// Title text
			   .setContentText(message)			// Message text
			   .setWhen(System.currentTimeMillis())	// Event time
			   .setSmallIcon(R.drawable.ic_notification)
			   .setLargeIcon(largeIcon)
			   .setStyle(new Notification.BigTextStyle().bigText(message))	// expandable text
			   .setSound(ringtone)
			   .setAutoCancel(true);

		// Issue the notification
	    notificationManager.notify(notificationId, builder.build());

		// Tracked only after a notification was issued; the early returns above skip it.
		Firebase.trackEvent("notification_data_received");
    }

} // end class
