/*
 * Turns a push payload map into a posted notification. showPushNotification takes the title,
 * message, id, sound and image from the map and attaches a tap action built by
 * createPendingIntent. It then hands the result to postNotification, which makes sure the
 * "default" channel exists on Android O and later. Loading image_url through Picasso's get()
 * blocks until the download finishes, and Picasso forbids that call on the main thread, so
 * payloads with an image must be shown from a background thread.
 */
package com.solreto.auth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import com.solreto.ui.MainActivity;
import com.keepinmind.altoadige.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

public class NotificationHelper {
    /**
     * With restart set, MainActivity sits below the target intent in the back stack, so Back from
     * the target lands there. FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with the same
     * request code, here the notification id, so a newer push for that id replaces the older tap
     * action.
     */
    private static PendingIntent createPendingIntent(Context context, int id, Intent intent, boolean restart) {
        TaskStackBuilder taskBuilder = TaskStackBuilder.create(context);

        if (restart) {
            Intent sectionIntent = MainActivity.createIntent(context);
            taskBuilder.addNextIntent(sectionIntent);
        }

        taskBuilder.addNextIntent(intent);

        return taskBuilder.getPendingIntent(id, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    // Resolves the sound by the name of a raw resource field, falling back to the default push sound
    private static Uri parseSoundUri(Context context, String sound) {
        int soundId = R.raw.push;

        try {
            if (sound != null) {
                // A name with no matching field throws NoSuchFieldException, caught below, so the
                // default push sound stays in place.
                Field field = R.raw.class.getField(sound);
                soundId = field.getInt(field);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds an android.resource URI from the package name and the numeric resource id.
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
    }

    private static void postNotification(Context context, int id, Notification notification) {
        try {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O. There the channel id must match the one set on
            // the builder, or the notification is not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "default";
                String channelName = context.getString(R.string.notifications_default);
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

                // The channel is created on the first post only; later calls find it and leave its
                // settings as they are.
                if (channel == null) {
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setLightColor(context.getColor(R.color.primary));
                    channel.enableVibration(true);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            notificationManager.notify(id, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showPushNotification(Context context, HashMap<String, String> data, Intent intent, boolean restart) {
        // Falls back to the app name when title is missing or empty.
        String title = data.containsKey("title") && !data.get("title").isEmpty() ? data.get("title") : context.getString(R.string.app_name);
        int notificationId = 0;

        // Without item_id the id stays 0, so all such pushes share one id and each replaces the
        // last. A non-numeric item_id throws NumberFormatException out of this method.
        if (data.containsKey("item_id")) {
            notificationId = Integer.valueOf(data.get("item_id"));
        }

        // The channel id matches the channel postNotification creates. Priority and defaults take
        // effect only before Android O, where no channel exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(data.get("message"));
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setChannelId("default");
            builder.setColor(ContextCompat.getColor(context, R.color.primary));
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        // Without an intent the notification has no tap action.
        if (intent != null) {
            builder.setContentIntent(createPendingIntent(context, notificationId, intent, restart));
        }

        // Only an explicit sound key sets a sound on the builder. Otherwise the defaults above
        // request only vibration and lights.
        if (data.containsKey("sound")) {
            builder.setSound(parseSoundUri(context, data.get("sound")));
        }

        // The same bitmap serves as the large icon and the expanded picture, with the message
        // repeated as the summary. A failed download leaves the notification without an image.
        if (data.containsKey("image_url")) {
            try {
                Picasso picasso = Picasso.with(context);
                Bitmap bitmap = picasso.load(data.get("image_url")).get();

                builder.setLargeIcon(bitmap);

                NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
                    pictureStyle.setSummaryText(data.get("message"));
                    pictureStyle.bigPicture(bitmap);

                builder.setStyle(pictureStyle);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        postNotification(context, notificationId, builder.build());
    }
}
