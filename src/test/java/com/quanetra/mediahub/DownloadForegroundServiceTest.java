/*
 * Drives DownloadForegroundService straight through onStartCommand and onTaskRemoved under
 * Robolectric, reading its notification back from the shadow NotificationManager. The field
 * initializer builds and creates a fresh service for each test. The tests require that a later
 * start updates the same notification without leaving the foreground, that missing extras fall
 * back to default texts, and that the stop action or a removed task leaves the foreground, removes
 * the notification and stops the service.
 */
package com.quanetra.mediahub;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadForegroundServiceTest {

    private final DownloadForegroundService service =
            Robolectric.buildService(DownloadForegroundService.class).create().get();

    private static Intent start(String title, String text) {
        return new Intent(RuntimeEnvironment.getApplication(), DownloadForegroundService.class)
                .putExtra("title", title).putExtra("text", text);
    }

    private void assertNotification(String title, String text) {
        // The lookup is by id 1717, so the service must post under that id for these checks to
        // find anything.
        final Notification notification = shadowOf(service.getSystemService(NotificationManager.class))
                .getNotification(1717);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void startShowsTheNotificationAndALaterStartRefreshesIt() {
        service.onStartCommand(start("clip.mp4", "10%"), 0, 1);
        assertTrue(service.isForeground);
        assertNotification("clip.mp4", "10%");

        service.onStartCommand(start("clip.mp4", "60%"), 0, 2);
        assertTrue(service.isForeground);
        // A second start must refresh in place: the foreground state is never dropped between the
        // two starts.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotification("clip.mp4", "60%");
    }

    @Test
    public void startWithoutExtrasShowsTheDefaultTexts() {
        // A null intent carries no extras at all, so both texts must come from the service's
        // defaults.
        service.onStartCommand(null, 0, 1);
        assertNotification("Downloading", "Quanetra is downloading");
    }

    @Test
    public void stopActionAndTaskRemovalLeaveTheForegroundAndStop() {
        service.onStartCommand(start("a", "b"), 0, 1);
        service.onStartCommand(new Intent("com.quanetra.mediahub.action.STOP_DOWNLOADS"), 0, 2);
        assertStopped(shadowOf(service));

        // A second instance is built because the first has already stopped itself.
        final DownloadForegroundService other = Robolectric.buildService(DownloadForegroundService.class).create().get();
        other.onStartCommand(start("a", "b"), 0, 1);
        other.onTaskRemoved(new Intent());
        assertStopped(shadowOf(other));
    }

    private static void assertStopped(ShadowService shadow) {
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
        assertTrue(shadow.isStoppedBySelf());
    }
}
