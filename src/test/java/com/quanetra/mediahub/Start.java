/*
 * Launches the activity that the package manager names as the launcher, the way the system would,
 * and prints its component and whether it reached the resumed state. It then starts
 * DownloadForegroundService with title and text taken from system properties and prints the
 * notification the service put in the foreground.
 */
package com.quanetra.mediahub;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import media.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric as Android would: `mvn -B test -Dtest=Start [-Dtitle=… -Dtext=…]`.
 * Not named *Test, so the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Registered first, so MediaStore calls made while the activity is set up reach a
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent, so whichever activity the manifest names is
        // started.
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println(activity.getComponentName().flattenToShortString()
                + (activity.isResumed() ? ": resumed" : ": not resumed"));

        // Without -Dtitle or -Dtext, System.getProperty returns null and the extras are put with
        // null values.
        final Intent download = new Intent(context, DownloadForegroundService.class)
                .putExtra("title", System.getProperty("title"))
                .putExtra("text", System.getProperty("text"));
        // startCommand(0, 1) passes flags 0 and start id 1; the shadow keeps the last notification
        // passed to startForeground.
        final Notification notification = shadowOf(Robolectric.buildService(DownloadForegroundService.class, download)
                .create().startCommand(0, 1).get()).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
