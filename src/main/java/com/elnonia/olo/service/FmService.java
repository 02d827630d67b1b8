/*
 * Turns each incoming push message into a system notification, and keeps device-token changes
 * registered with the server. onMessageReceived stores the message's data map as JSON in the App
 * value store and packs its key, title and body into an intent for ActInit. It then posts a
 * notification on the "channel_messaging_1" channel, creating that channel first on Android 8 and
 * later. Tapping the notification opens ActInit with openType "notification". onNewToken caches
 * the new token under "DeviceToken" and then asks WebApi to register it.
 */
package com.elnonia.olo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.platform.base.common.util.helper.CommonUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import app.web.AppConfig;
import app.web.WebApi;
import com.elnonia.olo.App;
import com.elnonia.olo.views.ActInit;
import com.elnonia.olomobile.app.neptunepalace.R;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

public class FmService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage)  {
    Map<String,String> msgData = remoteMessage.getData();
    // Kept for the open web views, which receive it when they resume.
    App.putValue("Notification_" + App.nextId(), new JSONObject(msgData).toString());

    Intent intent = new Intent(this, ActInit.class);
    // If ActInit is already in the task, the activities above it are closed and it receives this
    // intent.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("openType", "notification");
    // A missing key becomes an empty string, so each of these extras is set even when the message
    // lacks that field.
    intent.putExtra("key", (msgData.containsKey("key") ? msgData.get("key") : ""));
    intent.putExtra("title", (msgData.containsKey("title") ? msgData.get("title") : ""));
    intent.putExtra("body", (msgData.containsKey("body") ? msgData.get("body") : ""));

    // Request code 0 and FLAG_UPDATE_CURRENT mean all these notifications share one PendingIntent,
    // and each new message overwrites the extras of earlier ones. Android 12 and later also need a
    // mutability flag.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
            intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder(this, "channel_messaging_1");
    notificationBuilder.setSmallIcon(R.mipmap.notification);
    notificationBuilder.setContentTitle((msgData.containsKey("title") ? msgData.get("title") : ""));
    notificationBuilder.setContentText((msgData.containsKey("body") ? msgData.get("body") : ""));
    notificationBuilder.setColor(CommonUtils.getPrimaryColor(this.getApplicationContext()));
    notificationBuilder.setAutoCancel(true);
    notificationBuilder.setSound(defaultSoundUri);
    notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
    // Android 7 and later replace this with the high priority below; on Android 8 and later the
    // channel's importance decides instead.
    notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
    notificationBuilder.setContentIntent(pendingIntent);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // This runs on every message, with the channel named by the localized "Messaging" text.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        CharSequence channelName = CommonUtils.localize("FmService", "Messaging");
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel("channel_messaging_1", channelName, importance);
        notificationManager.createNotificationChannel(channel);
    }
    // notification id: seconds elapsed in the current year
    Calendar calendar = Calendar.getInstance();
    // Example: day 32 at 10:15:20 gives 32*86400 + 36000 + 900 + 20 = 2801720. The largest value,
    // 31708799 on day 366 at 23:59:59, fits in an int. Two messages in the same second get the
    // same id, so the later one replaces the earlier notification.
    int notificationId = calendar.get(Calendar.DAY_OF_YEAR)*24 * 3600;
    notificationId += calendar.get(Calendar.HOUR_OF_DAY) * 3600;
    notificationId += calendar.get(Calendar.MINUTE) * 60;
    notificationId += calendar.get(Calendar.SECOND);
    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
    notificationManagerCompat.notify(notificationId, notificationBuilder.build());
  }

  @Override
  public void onNewToken(String token)  {
    Log.d("MyFirebaseMsgService", "Device Token = "+ token);
    // The token is cached before the registration call, so it is kept even when that call fails
    // and its exception is swallowed.
    AppConfig.saveWebCache("DeviceToken", token);
    try{ WebApi.registerDeviceToken(); } catch(Exception ex){}
  }
}
