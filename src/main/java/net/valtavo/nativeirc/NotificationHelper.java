package net.valtavo.nativeirc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/** The service's persistent notification and one per incoming private message or mention. */
final class NotificationHelper {
    private static final String STATUS = "irc_status", MESSAGES = "irc_messages";
    private NotificationHelper() {}

    static void init(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(STATUS, "Подключение к IRC", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(MESSAGES, "Личные сообщения и упоминания", NotificationManager.IMPORTANCE_HIGH));
    }
    private static Notification.Builder builder(Context context, String channel) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        return builder.setSmallIcon(android.R.drawable.stat_notify_chat);
    }
    static Notification persistent(Context context, String text) {
        return builder(context, STATUS).setContentTitle("ValtaVo IRC").setContentText(text).setOngoing(true).build();
    }
    /** A notification for the room, or only the default sound while the app is in front. */
    static void incomingOrPlay(Context context, String room, String user, String text, boolean direct) {
        if (IrcService.foregroundUi) {
            try { RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play(); }
            catch (Exception e) { Log.w("ValtaVo", "Sound not available", e); }
            return;
        }
        Notification notification = builder(context, MESSAGES).setContentTitle(direct ? user : room + " · " + user)
            .setContentText(text).setAutoCancel(true).build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(room.toLowerCase(Locale.ROOT).hashCode(), notification);
    }
}
