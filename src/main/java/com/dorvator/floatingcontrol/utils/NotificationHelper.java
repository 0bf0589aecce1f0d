/*
 * Builds and posts this app's notifications through one shared NotificationManager, which is
 * fetched lazily by whichever method runs first. createNotification must run before
 * showNotification, because it creates the cached persistent builder and, on Android O and later,
 * the channel that every builder here names. showNotification posts that persistent notification
 * and may make the service foreground. The one-shot methods post separate alerting notifications
 * in one of two id slots, and removeNotification clears the foreground state and all three ids.
 */
package com.dorvator.floatingcontrol.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.activity.MainActivity;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceActivity;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.GraceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * notification 관련 util 함수 모음
 */
public final class NotificationHelper {

    /**
     * The channel created in createNotification and every builder on Android O and later use this
     * id, so they must match for the notifications to appear there.
     */
    private static String channelId = "default_channel_id";
    private static NotificationManager notificationManager;

    /**
     * Built once and then reused, so the texts, intents and setWhen time of the persistent
     * notification are fixed at the first createNotification call in the process.
     */
    private static NotificationCompat.Builder notificationBuilder;

    public static Map<String, ArrayList<String>> mNotificationMap = new HashMap<>();

    /**
     * Request code for the grace notification's PendingIntent. With FLAG_CANCEL_CURRENT, a later
     * call that uses the same code replaces the earlier intent.
     */
    public static final int ONESHOT_LOCAL_REQUEST_CODE = 200;
    public static final int ONESHOT_SERVER_REQUEST_CODE = 201;

    public static void createNotification(Context context) {

        // Each method that posts or cancels repeats this lazy lookup, because none of them can
        // rely on another having run first.
        if ( notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(Service.NOTIFICATION_SERVICE);
        }

        if (notificationBuilder == null) {
            // Request codes 100, 101 and 102 differ, so the three PendingIntents stay separate.
            // FLAG_CANCEL_CURRENT cancels any earlier matching one and creates a new one.
            PendingIntent appearPendingIntent = PendingIntent.getActivity(context, 100, IntentUtils.getAppearIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);

            PendingIntent quitPendingIntent = PendingIntent.getActivity(context, 101,
                    new Intent(context, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .setAction(AppConstants.ACTION_QUIT), PendingIntent.FLAG_CANCEL_CURRENT);

            PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 102,
                    new Intent(context, SsyPreferenceActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .setAction(AppConstants.ACTION_SHOW_SETTING), PendingIntent.FLAG_CANCEL_CURRENT);

            // Only Android O and later take a channel id in the builder; older versions use the
            // one-argument constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder =  new NotificationCompat.Builder(context, channelId);
            } else {
                notificationBuilder =  new NotificationCompat.Builder(context);
            }

            // Ongoing keeps the user from swiping it away, and setOnlyAlertOnce stops sound or
            // vibration when the same notification is posted again.
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentTitle(context.getText(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(appearPendingIntent)
                    .setOnlyAlertOnce(true)
                    .setTicker(context.getString(R.string.msg_notification_content))
                    .setContentText(context.getString(R.string.msg_notification_content))
                    .addAction(android.R.drawable.ic_menu_preferences, context.getString(R.string.label_setting), settingPendingIntent)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.label_notification_stop), quitPendingIntent)
                    .setOngoing(true);
        }
        // Runs on every call, not just the first. Creating a channel whose id already exists does
        // not duplicate it, and low importance shows it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = context.getString(R.string.notification_channel_name);

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);

            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void showNotification(Service service) {
        if ( notificationManager == null) {
            notificationManager = (NotificationManager)service.getSystemService(Service.NOTIFICATION_SERVICE);
        }

        try {
            // The persistent id is shared with startForeground, so the foreground notification
            // takes the place of this one; removeNotification cancels the same id.
            notificationManager.notify(AppConstants.NOTIFICATION_PERSISTENT_ID, notificationBuilder.build());
            // The same notification is posted either way. Only when the status bar setting is on
            // does the service also go foreground with it.
            if (AppPreferences.getInstance().getBoolean(AppPreferences.KEY_SETTING_STATUS_BAR)){
                service.startForeground(AppConstants.NOTIFICATION_PERSISTENT_ID, notificationBuilder.build());
            }
        } catch (Exception e) {
            // Any exception from posting or going foreground is logged and not rethrown, so the
            // caller carries on without a notification.
            LogUtils.error(e);
        }
    }

    public static void showGraceOneshotNotification(Service mService) {
        // 유료판에서만 보여줌
        if (!AppConstants.USE_SUBSCRIPTION) {
            return;
        }

        Date now = new Date();

        // Days, hours and minutes are all read against the same now, so the three values come from
        // one instant and fill the message's format arguments in that order.
        int restDats = GraceManager.getInstance().getGraceDate(now);
        int restHours = GraceManager.getInstance().getGraceHour(now);
        long restMinutes = GraceManager.getInstance().getGraceMinutes(now);

        String message = String.format(Locale.getDefault(), mService.getString(R.string.msg_setting_shortcut_row_grace),
                restDats, restHours, restMinutes);
        // The settings action and a data URI with a scrollTo query go to SsyPreferenceActivity.
        // Request code 200 keeps this PendingIntent apart from those of the persistent
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(mService, ONESHOT_LOCAL_REQUEST_CODE,
                new Intent(mService, SsyPreferenceActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .setAction(AppConstants.ACTION_SHOW_SETTING)
                        .setData(Uri.parse("floatingcontrol://settings?scrollTo=approw")),
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Goes through the three-argument overload, so the message lands in the local one-shot
        // slot.
        showOneshotnotification(mService, message,pendingIntent);
    }

    public static void showOneshotnotification(Service service,  String body, PendingIntent pendingIntent) {
        // Defaults isReplaceNoti to false, which selects the local one-shot id.
        showOneshotnotification(service, body, pendingIntent, false);
    }

    public static void showOneshotnotification(Service service,  String body, PendingIntent pendingIntent, boolean isReplaceNoti) {
        if ( notificationManager == null) {
            notificationManager = (NotificationManager)service.getSystemService(Service.NOTIFICATION_SERVICE);
        }

        try {
            // The old notification is cancelled first, so the new one counts as a fresh post and
            // alerts again despite setOnlyAlertOnce. The server id is the replaceable slot and the
            // local id the normal one.
            notificationManager.cancel(isReplaceNoti ? AppConstants.NOTIFICATION_ONESHOT_ID_SERVER : AppConstants.NOTIFICATION_ONESHOT_ID_LOCAL);
        } catch (Exception e) {
            LogUtils.error(e);
        }


        // A fresh builder is made on each call, unlike the cached persistent one, so the text and
        // intent always follow the arguments.
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder =  new NotificationCompat.Builder(service, channelId);
        } else {
            builder =  new NotificationCompat.Builder(service);
        }


        builder.setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_launcher))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentTitle(service.getText(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setTicker(body)
                .setContentText(body);

        Notification notification = builder.build();
        // Sound, vibration and lights are added to the built Notification's defaults field after
        // build. FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        try {
            // Posted under the same id that was cancelled above, so each one-shot slot holds at
            // most one notification.
            notificationManager.notify(isReplaceNoti ? AppConstants.NOTIFICATION_ONESHOT_ID_SERVER : AppConstants.NOTIFICATION_ONESHOT_ID_LOCAL, notification);
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    public static void removeNotification(Service service) {
        if (service == null ) {
            return;
        }

        if ( notificationManager == null) {
            notificationManager = (NotificationManager)service.getSystemService(Service.NOTIFICATION_SERVICE);
        }

        // stopForeground(true) drops the foreground state and removes its notification. The
        // cancels then clear the persistent post made by notify, even when the service never went
        // foreground, along with both one-shot slots.
        service.stopForeground(true);
        try {
            notificationManager.cancel(AppConstants.NOTIFICATION_PERSISTENT_ID);
            notificationManager.cancel(AppConstants.NOTIFICATION_ONESHOT_ID_SERVER);
            notificationManager.cancel(AppConstants.NOTIFICATION_ONESHOT_ID_LOCAL);
        } catch (Exception e) {
            LogUtils.error(e);
        }

    }

}
