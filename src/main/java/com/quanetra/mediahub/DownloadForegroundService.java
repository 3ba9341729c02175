/*
 * Keeps a download notification on screen and holds the service in the foreground while the app
 * works in the background. Each start command either carries the stop action, which leaves the
 * foreground and stops the service, or carries an optional title and text that build the
 * notification. The first such command enters the foreground, and later ones only replace the
 * notification under the same id. The isForeground flag decides between startForeground and
 * notify, and it guards the stopForeground calls in the stop action, onTaskRemoved and onDestroy.
 */
package com.quanetra.mediahub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that shows the ongoing download notification and keeps the process
 * running while downloads are active. Stops on the stop action or when the task is removed.
 */
public final class DownloadForegroundService extends Service {

    private static final String CHANNEL_ID = "quanetra_downloads_service";
    /**
     * One fixed id serves both startForeground and notify, so a later update replaces the shown
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1717;
    /**
     * True from startForeground until the next stopForeground; decides whether a command enters
     * the foreground or only refreshes the notification.
     */
    public boolean isForeground;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips this check and builds the notification with the default title and
        // text.
        if (intent != null && ACTION_STOP_DOWNLOADS.equals(intent.getAction())) {
            if (isForeground) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                isForeground = false;
            }
            stopSelf();
            // With START_NOT_STICKY the system does not recreate the service after its process is
            // killed, so it runs again only on a new start command.
            return START_NOT_STICKY;
        }

        final String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        final String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
        final String safeTitle = title != null ? title : "Downloading";
        final String safeText = text != null ? text : "Quanetra is downloading";

        // Channels exist only from Android 8.0, and the channel is created again on every command;
        // minimum importance keeps it quiet and without a badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Active downloads",
                    NotificationManager.IMPORTANCE_MIN
            );
            channel.setDescription("Keeps downloads running while the app is in the background");
            channel.setShowBadge(false);
            final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);
        }

        final Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens MainActivity and clears any activities above an existing
        // instance of it.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_IMMUTABLE
        );

        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        // Ongoing keeps the user from swiping it away, and only-alert-once stops repeated updates
        // from alerting again.
        final Notification notification = builder
                .setContentTitle(safeTitle)
                .setContentText(safeText)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();

        if (!isForeground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+ passes the dataSync foreground service type.
                startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                );
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            isForeground = true;
        } else {
            // Already in the foreground: only refresh the notification.
            final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // App task removed from recents: leave the foreground and stop.
        if (isForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            isForeground = false;
        }
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; a null binder means clients cannot bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        if (isForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            isForeground = false;
        }
        stopSelf();
        super.onDestroy();
    }

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String ACTION_STOP_DOWNLOADS = "com.quanetra.mediahub.action.STOP_DOWNLOADS";
}
