/*
 * Turns an alarm broadcast into a notification on the local_pushes channel. Title and message come
 * from the intent's extras, and the id extra becomes the notification id, so a newer alarm with
 * the same id replaces the one shown.
 */
package com.telsaro.base.localpushes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

// Shows the notification of an alarm that LocalPushesPlugin scheduled; a tap opens the app.
public class LocalPushesReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "local_pushes";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0. Creating one that already exists does nothing, so
        // it is done on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Every notification gets request code 0 and the same launch intent, so all of them share
        // one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // A missing id extra falls back to 0.
        manager.notify(intent.getIntExtra("id", 0), builder.build());
    }
}
