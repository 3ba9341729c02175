/*
 * Exercises MainActivity's media methods under Robolectric with MediaStoreProvider registered for
 * the media authority, so imports, queries and deletes run against provider rows and files in the
 * emulated external storage. Each test writes small cache files that start with known container
 * headers. Import must sniff content, choose the audio, video or images collection and its folder,
 * and refuse an empty file or an .mp4 whose brand marks audio. Other tests cover queries on file
 * and content URIs, deletion by URI, path or plain file, the system delete request for another
 * package's row, and storage totals.
 */
package com.quanetra.mediahub;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import media.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() {
        // The provider is registered before the activity is built, so MediaStore calls made during
        // setup already reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.quanetra.mediahub");
        // The launcher intent resolved from the manifest must name MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.isResumed());
    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits of each header value; 100 zero bytes
     * follow, so MP4 gives a 112-byte file.
     */
    private File file(String name, int... header) throws IOException {
        final File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int b : header) out.write(b);
            out.write(new byte[100]);
        }
        return file;
    }

    /**
     * Both are ftyp headers that differ only in the four brand bytes after "ftyp"; the mismatch
     * test relies on that difference.
     */
    private static final int[] MP4 = { 0, 0, 0, 0x20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm' };
    private static final int[] M4A = { 0, 0, 0, 0x20, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ' };

    /**
     * The import result reports size as a String, while queryMediaInfo reports it as a long; the
     * URI must be the collection followed by "/" and a row id.
     */
    private void assertImported(File source, Uri collection, String folder, String mimeType) throws IOException {
        final Map<String, Object> result = activity.importFileToMediaStore(source);
        final String uri = (String) result.get("uri");
        assertTrue(uri, uri.startsWith(collection + "/"));
        assertTrue(((String) result.get("path")).endsWith(folder + "/" + source.getName()));
        assertEquals(String.valueOf(source.length()), result.get("size"));
        assertEquals(mimeType, result.get("mimeType"));
        assertEquals(source.length(), activity.queryMediaInfo(uri).get("size"));
    }

    @Test
    public void importSniffsAndPublishesIntoItsCollection() throws IOException {
        final Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        assertImported(file("clip.mp4", MP4), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Quanetra", "video/mp4");
        assertImported(file("song.mp3", 'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 0, 0), audio, "Music/Quanetra", "audio/mpeg");
        assertImported(file("photo.jpg", 0xFF, 0xD8, 0xFF, 0xE0, 0, 0x10, 'J', 'F', 'I', 'F', 0, 1), images,
                "DCIM/Quanetra", "image/jpeg");
        // RIFF holds audio and images too, and GIF, FLAC and Ogg are named by their extensions.
        assertImported(file("tone.wav", 'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E'), audio, "Music/Quanetra", "audio/wav");
        assertImported(file("photo.webp", 'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'E', 'B', 'P'), images, "DCIM/Quanetra", "image/webp");
        // Only four header bytes here, so this file is 104 bytes long.
        assertImported(file("anim.gif", 'G', 'I', 'F', '8'), images, "DCIM/Quanetra", "image/gif");
        assertImported(file("track.flac", 'f', 'L', 'a', 'C'), audio, "Music/Quanetra", "audio/flac");
        assertImported(file("track.ogg", 'O', 'g', 'g', 'S'), audio, "Music/Quanetra", "audio/ogg");
    }

    @Test
    public void importRefusesAMismatchedOrEmptyFile() throws IOException {
        // Clearing the log makes entry 0 the code that Logger writes for this import.
        ShadowLog.clear();
        assertNull(activity.importFileToMediaStore(file("song.mp4", M4A)));
        assertEquals("MEDIA_MISMATCH", ShadowLog.getLogsForTag("Quanetra").get(0).msg);

        // A zero-byte file made by createNewFile must also give null.
        final File empty = new File(activity.getCacheDir(), "empty.mp4");
        assertTrue(empty.createNewFile());
        assertNull(activity.importFileToMediaStore(empty));
    }

    @Test
    public void queryGivesSizeNameAndPathOrNull() throws IOException {
        final File source = file("clip.mp4", MP4);
        // A plain file URI works too, with name and path taken from the file itself.
        final Map<String, Object> plain = activity.queryMediaInfo(Uri.fromFile(source).toString());
        assertEquals(source.length(), plain.get("size"));
        assertEquals("clip.mp4", plain.get("name"));
        assertEquals(source.getAbsolutePath(), plain.get("path"));

        final Map<String, Object> imported = activity.importFileToMediaStore(source);
        final Map<String, Object> media = activity.queryMediaInfo((String) imported.get("uri"));
        assertEquals("clip.mp4", media.get("name"));
        assertEquals(imported.get("path"), media.get("path"));

        // A missing file and an unknown row id both give null, not an empty map.
        assertNull(activity.queryMediaInfo(Uri.fromFile(new File(source.getParent(), "gone.mp4")).toString()));
        assertNull(activity.queryMediaInfo(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/999"));
    }

    @Test
    public void deleteByUriByPathOrPlainFile() throws IOException {
        final String byUri = (String) activity.importFileToMediaStore(file("a.mp4", MP4)).get("uri");
        // The first argument is a path and the second a URI; either may be null.
        assertTrue(activity.deleteMedia(null, byUri));
        assertNull(activity.queryMediaInfo(byUri));

        final Map<String, Object> byPath = activity.importFileToMediaStore(file("b.jpg", 0xFF, 0xD8, 0xFF));
        assertTrue(activity.deleteMedia((String) byPath.get("path"), null));
        assertNull(activity.queryMediaInfo((String) byPath.get("uri")));
        // Deleting by path must remove both the provider row and its file.
        assertFalse(new File((String) byPath.get("path")).exists());

        final File plain = file("c.mp4", MP4);
        // A path with no media row behind it is still deleted as a plain file.
        assertTrue(activity.deleteMedia(plain.getAbsolutePath(), null));
        assertFalse(plain.exists());
    }

    @Test
    public void refusedDeleteStartsTheSystemRequest() {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "theirs.jpg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Other");
        values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, "com.example.other");
        // The row names another package as owner, so the provider refuses to delete it and throws
        // SecurityException.
        final Uri theirs = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // The refusal must not surface: deleteMedia still returns true and starts the system
        // request with REQUEST_DELETE_MEDIA.
        assertTrue(activity.deleteMedia(null, theirs.toString()));
        assertEquals(activity.REQUEST_DELETE_MEDIA, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void storageStatsGiveTotalAndFreeBytes() {
        // Registers 100 blocks, 20 free and 10 available, and the shadow reports 4096-byte blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        final Map<String, Object> stats = activity.getStorageStats();
        assertEquals(100L * 4096, stats.get("totalBytes"));
        // Free bytes follow the available blocks, not the free ones: 10 × 4096 = 40960, against a
        // total of 100 × 4096 = 409600.
        assertEquals(10L * 4096, stats.get("freeBytes"));
    }
}
