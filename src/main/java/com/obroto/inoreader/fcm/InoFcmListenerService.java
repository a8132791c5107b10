/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging and turns a matching
 * message into a grouped system notification. A message is acted on only when its userId equals
 * the stored user's id and its token field equals the CRC32 of the registration token kept in
 * shared preferences. If the token does not match and a token is stored, a background request asks
 * the server to delete the token value that arrived. For an accepted message, the payload is
 * copied into a NotifBody and shown by sendNotification. When the device is online, the linked
 * article is then fetched on a separate thread and saved to the local database. onNewToken passes
 * refreshed tokens to SendTokenToServer for storage.
 */
package com.obroto.inoreader.fcm;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.Html;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.BootstrapActivity;
import com.obroto.inoreader.httpreq.JsonInoArticles;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.inotypes.NotifBody;
import com.obroto.inoreader.inotypes.UserInfo;
import com.obroto.inoreader.utils.Log;

import java.util.Map;
import java.util.zip.CRC32;

public class InoFcmListenerService extends FirebaseMessagingService {
	public static final String TAG = "FCM SERVICE";

	/**
	 * Called by the messaging library whenever the registration token changes, and hands the new
	 * token straight to SendTokenToServer.
	 */
	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token received");
		SendTokenToServer(token);
	}

	/**
	 * Makes no request itself: it sets the app-wide regid field and passes the token to
	 * storeRegistrationId on the application object.
	 */
	public void SendTokenToServer(String token)
	{
		InoReaderApp.regid = token;
		((InoReaderApp)getApplication()).storeRegistrationId(InoReaderApp.context, token);
	}

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.w(TAG, "InoFcmListenerService onMessageReceived: " + remoteMessage.getData().toString());
		// Stays empty when no user is stored or the lookup throws, so the user check below rejects
		// any message that carries a non-empty userId.
		String userId = "";
		NotifBody nb;
		try {
			UserInfo ui = InoReaderApp.db.getUserInfo();
			if (ui != null)
				userId = ui.userId;
		} catch (Exception e) {
			Log.e(TAG, "onMessageReceived exception: " + e.toString());
		}
		nb = new NotifBody();

		Map<String, String> gcmData = remoteMessage.getData();

		// Messages that lack either userId or token are dropped without a notification or a
		// stale-token report.
		if(gcmData.get("userId") != null && gcmData.get("token") != null)
		{
			// The token field carries a decimal CRC32 value, which can reach 4294967295 and so
			// needs a long. A non-numeric value throws out of this method.
			long receivedToken = Long.parseLong(gcmData.get("token").toString());
			// Holds an empty string when no token is stored; it is still checksummed, but the
			// empty case turns off the stale-token report further down.
			String regid = getRegistrationId(this);
			long tokenCRC = calcCRC32(regid);
			Log.i("BBB", "tokenCRC = " + tokenCRC + " token = " + receivedToken);

			// Messages addressed to another account are ignored entirely.
			if((gcmData.get("userId").equals(userId)))
			{
				// Equal checksums mean the message was addressed to this device's current
				// registration token.
				if(receivedToken == tokenCRC)
				{
					// Requires the stored userId to be a decimal integer, otherwise parseInt
					// throws here.
					nb.userID = Integer.parseInt(userId);
					if(gcmData.get("link") != null)
						nb.link = gcmData.get("link").toString();

					// A missing title falls back to the app name string, so the notification
					// always has a heading.
					if(gcmData.get("title") != null)
						nb.title = gcmData.get("title").toString();
					else
						nb.title = getString(R.string.app_name);

					if(gcmData.get("text") != null)
						nb.text = gcmData.get("text").toString();

					if(gcmData.get("tid") != null)
						nb.tid = gcmData.get("tid").toString();

					if(gcmData.get("collapse_key") != null)
						nb.collapse_key = gcmData.get("collapse_key").toString();

					// Any sound value above zero makes sendNotification add the default
					// notification sound and the vibration pattern.
					if(gcmData.get("sound") != null)
						nb.sound = Integer.parseInt(gcmData.get("sound").toString());

					Log.w(TAG, "sendNotification: " + nb.text + "[" + nb.link + "]");
					sendNotification(nb);

					// The article prefetch runs only after the notification is posted, so devices
					// that are offline still see the message.
					if (InoReaderApp.isOnline()) {
						String articleId = "";
						// The article id is the text after the first slash, up to "/c/" when
						// present. For example, "a/123/c/9" gives substring(2, 5) = "123", and
						// "a/123" gives the same result.
						if (nb.link.contains("/c/"))
							articleId = nb.link.substring(nb.link.indexOf("/") + 1, nb.link.indexOf("/c/"));
						else
							articleId = nb.link.substring(nb.link.indexOf("/") + 1, nb.link.length());

						// Requests the single article with its likes and comments, and appends
						// AppId and AppKey query parameters.
						String ArticlesUrl = InoReaderApp.server_address + "stream/contents/article/" + articleId;
						ArticlesUrl += "?ino=reader&likes=1&comments=1";
						final String finalArticles_url = ArticlesUrl + "&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY";

						// Network and database work run on a new thread so the message callback
						// does not wait for them. Any exception is only logged.
						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									JsonInoArticles jsonInoArticles = new JsonInoArticles();
									InoFeedArticleResult res = jsonInoArticles.GetInoArticles(finalArticles_url, null, InoReaderApp.magazineImageSize);

									if ((res != null) && res.success) {
										if (res.inoFeedArticles.size() > 0) {
											for (InoFeedArticle a : res.inoFeedArticles) {
												// Each fetched article is marked non_removeable and
												// given a plain-text copy of its HTML content. All
												// of them are then written in one
												// replaceintoArticles call; an empty or failed
												// result writes nothing.
												a.non_removeable = 1;
												a.textContent = Html.fromHtml(a.content).toString();
											}
											InoReaderApp.db.replaceintoArticles(res.inoFeedArticles);
										}
									}
								} catch (Exception e) {
									Log.e("INOREADER", "Notifcation get article content exception: " + e.toString());
								}
							}
						});
						t.start();
					}

				}
				else
				{
					// With no stored token there is nothing to compare against, so the mismatch is
					// not reported.
					if(!regid.isEmpty()) {
						Log.w("BBB", "Received gcm token is not actual one: " + receivedToken);
						if (InoReaderApp.isOnline()) {
							// Sends the mismatching token value from the message to the delete
							// endpoint, authenticated with the user key, on its own thread.
							Thread t = new Thread(new Runnable() {
								public void run() {
									String userKey = InoReaderApp.dataManager.userKey;
									String delUrl = InoReaderApp.server_address + "delete-gcm-token?ino=reader&token=" + receivedToken;
									Log.i("BBB", "Send to servre invalid token:" + delUrl);
									NetRequests nr = new NetRequests();
									String answer = nr.sendUrl(userKey, delUrl);
									Log.i("INOREADER", "Answer: " + answer);
									boolean ok = answer.equals("OK");
								}
							});
							t.start();
						}
					}
				}
			}
		}
	}

	/**
	 * Create and show a notification containing the received message.
	 *
	 */
	private void sendNotification(NotifBody nb) {
		Log.i(TAG, "Notifications enabled: " + String.valueOf(NotificationManagerCompat.from(this).areNotificationsEnabled()));
		// Vibration pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
		long[] vibro = {0, 100, 200, 300};
		// Casting the current time to int gives a per-notification id. It is also the
		// PendingIntent request code, so each notification keeps its own intent and extras instead
		// of sharing one PendingIntent.
		int notifyID = (int) System.currentTimeMillis();
		Log.i("BBB", "Create pending intent: " + notifyID);
		Intent intent = new Intent(getApplicationContext(), BootstrapActivity.class);
		intent.putExtra("NotificationId", notifyID);
		intent.putExtra("FromNotification", true);
		intent.putExtra("userID", nb.userID);
		intent.putExtra("link", nb.link);
		intent.putExtra("title", nb.title);
		intent.putExtra("text", nb.text);
		intent.putExtra("tid", nb.tid);
		intent.putExtra("collapse_key", nb.collapse_key);
		intent.putExtra("sound", nb.sound);
		// If BootstrapActivity is already in the task, the activities above it are removed before
		// the intent is delivered.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The mutability flag comes from the app-wide value rather than being chosen here.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notifyID, intent, InoReaderApp.Pending_Intent_FLAG_MUTABLE);

		// From API 26 a channel is required. Creating it again with the same id on every message
		// leaves an existing channel's importance and vibration settings unchanged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			int importance = NotificationManager.IMPORTANCE_HIGH;
			String id = "10001";
			NotificationChannel mChannel = new NotificationChannel(id, "Inoreader", importance);

			mChannel.enableLights(true);
			mChannel.enableVibration(true);
			mChannel.setDescription("Inoreader notifications");
			mChannel.setVibrationPattern(vibro);

			mNotificationManager.createNotificationChannel(mChannel);

			// The summary is posted under the fixed GROUP_NOTIFICATIONS_ID, so each new message
			// replaces the previous summary. Each message's own notification gets a distinct
			// notifyID.
			NotificationCompat.Builder groupNotification =
					new NotificationCompat.Builder(getApplicationContext())
							.setChannelId(id)
							.setSmallIcon(R.drawable.notify_icon)
							.setContentTitle(nb.title)
							.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(nb.text))
							.setAutoCancel(false)
							.setLights(Colors.INOSTAR_COLOR[Colors.currentTheme],500,500)
							.setContentText(nb.text)
							.setGroupSummary(true)
							.setGroup(Constants.GROUP_NOTIFICATIONS_KEY)
							.setContentIntent(pendingIntent);
			if(nb.sound > 0) {			//Add sound and vibration
				groupNotification.setVibrate(vibro);
				groupNotification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			mNotificationManager.notify(Constants.GROUP_NOTIFICATIONS_ID, groupNotification.build());

			NotificationCompat.Builder b =
					new NotificationCompat.Builder(getApplicationContext())
							.setChannelId(id)
							.setSmallIcon(R.drawable.notify_icon)
							.setContentTitle(nb.title)
							.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(nb.text))
							.setAutoCancel(false)
                            .setLights(Colors.INOSTAR_COLOR[Colors.currentTheme],500,500)
							.setContentText(nb.text)
							.setGroup(Constants.GROUP_NOTIFICATIONS_KEY)
							.setContentIntent(pendingIntent);
			if(nb.sound > 0) {			//Add sound and vibration
				b.setVibrate(vibro);
				b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}

			// Posted after the summary under the unique notifyID, so earlier messages stay listed
			// in the group.
			mNotificationManager.notify(notifyID, b.build());
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			NotificationCompat.Builder groupNotification =
					new NotificationCompat.Builder(getApplicationContext())
							.setSmallIcon(R.drawable.notify_icon)
							.setContentTitle(nb.title)
							.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(nb.text))
							.setAutoCancel(false)
                            .setLights(Colors.INOSTAR_COLOR[Colors.currentTheme],500,500)
							.setContentText(nb.text)
							.setGroupSummary(true)
							.setGroup(Constants.GROUP_NOTIFICATIONS_KEY)
							.setContentIntent(pendingIntent);
			if(nb.sound > 0) {			//Add sound and vibration
				groupNotification.setVibrate(vibro);
				groupNotification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				NotificationManagerCompat.from(this).notify(Constants.GROUP_NOTIFICATIONS_ID, groupNotification.build());
			}

			NotificationCompat.Builder b =
					new NotificationCompat.Builder(getApplicationContext())
							.setSmallIcon(R.drawable.notify_icon)
							.setContentTitle(nb.title)
							.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(nb.text))
							.setAutoCancel(false)
                            .setLights(Colors.INOSTAR_COLOR[Colors.currentTheme],500,500)
							.setContentText(nb.text)
							.setGroup(Constants.GROUP_NOTIFICATIONS_KEY)
							.setContentIntent(pendingIntent);
			if(nb.sound > 0) {			//Add sound and vibration
				b.setVibrate(vibro);
				b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				NotificationManagerCompat.from(this).notify(notifyID, b.build());
			}

		}
		else {
			NotificationCompat.Builder b =
					new NotificationCompat.Builder(getApplicationContext())
							.setSmallIcon(R.drawable.notify_icon)
							.setContentTitle(nb.title)
							.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(nb.text))
							.setAutoCancel(false)
                            .setLights(Colors.INOSTAR_COLOR[Colors.currentTheme],500,500)
							.setContentText(nb.text)
							.setContentIntent(pendingIntent);
			if (nb.sound > 0) {            //Add sound and vibration
				b.setVibrate(vibro);
				b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				NotificationManagerCompat.from(this).notify(notifyID, b.build());
			}
		}
}

	/**
	 * Returns the token saved under the registration_id key, or an empty string when none is
	 * saved. onMessageReceived treats the empty string as having no token.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration token not found.");
			return "";
		}

		Log.i(TAG, "Registration token found.");
		return registrationId;
	}

	/**
	 * All token data read here comes from the private InoReaderApp preferences file.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		return getSharedPreferences("InoReaderApp",
				Context.MODE_PRIVATE);
	}

	/**
	 * Checksums the token's bytes in the platform default charset. getValue returns the unsigned
	 * 32-bit result as a long between 0 and 4294967295, which is the decimal form compared against
	 * the message's token field.
	 */
	public long calcCRC32(String token)
	{
		CRC32 crc = new CRC32();
		crc.update(token.getBytes());
		return crc.getValue();
	}
}
