/*
 * Manages the app's media files: it removes items from shared storage, reports the size, name and
 * path of a file or content URI, copies downloaded files into the system gallery after a type
 * check, and reports volume capacity. deleteMedia tries the content URI, then the system delete
 * request after a refusal, then MediaStore rows matched by path, and finally the plain file.
 * importFileToMediaStore picks a MIME type from the extension and the leading bytes through
 * matchesBytesAt. It writes through MediaStore on Android 10+ and rechecks the new row with
 * queryMediaInfo; on older versions it copies into a public folder and starts a media scan.
 */
package com.quanetra.mediahub;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Main activity. Deletes, inspects and imports media files into the system gallery and
 * reports storage statistics.
 */
public final class MainActivity extends Activity {

    public final String GALLERY_AUTHORITY = "com.quanetra.mediahub/gallery";
    /**
     * Request code under which the system delete dialog's result comes back to this activity.
     */
    public final int REQUEST_DELETE_MEDIA = 4610;

    /**
     * Deletes a media item by its content URI, then by its file path. When the URI delete is
     * refused on Android 11+, starts the system delete request and returns whether it launched.
     */
    public boolean deleteMedia(String absolutePath, String contentUri) {
        final ContentResolver resolver = getContentResolver();
        // A content URI is deleted directly first. A zero row count, a non-content scheme or any
        // exception other than a refusal drops through to the path-based steps below.
        if (contentUri != null && !contentUri.isEmpty()) {
            try {
                final Uri uri = Uri.parse(contentUri);
                if ("content".equals(uri.getScheme()) && resolver.delete(uri, null, null) > 0) {
                    return true;
                }
            } catch (SecurityException securityError) {
                // On Android 11+ a refusal becomes a system confirmation dialog. True means only
                // that the dialog started, not that the item is gone, and a failure to start it
                // returns false without trying the path. Below Android 11 the refusal falls
                // through to the path steps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        final PendingIntent request = MediaStore.createDeleteRequest(
                                getContentResolver(),
                                MediaStreams.requireOriginal(Uri.parse(contentUri))
                        );
                        startIntentSenderForResult(request.getIntentSender(), REQUEST_DELETE_MEDIA, null, 0, 0, 0);
                        return true;
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            } catch (Exception ignored) {
            }
        }
        // Without a content URI result and without a path, nothing more can be tried.
        if (absolutePath == null || absolutePath.isEmpty()) return false;
        final String[] args = { absolutePath };
        final Uri[] mediaUris = new Uri[] {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        };
        int deleted = 0;
        // Deletes rows whose DATA column equals the path, in the video, audio and image tables in
        // turn, and stops at the first table that removes a row; a table that throws is skipped.
        for (Uri uri : mediaUris) {
            try {
                deleted += resolver.delete(uri, MediaStore.MediaColumns.DATA + " = ?", args);
            } catch (Exception ignored) {
            }
            if (deleted > 0) return true;
        }
        final File file = new File(absolutePath);
        // Last resort: the result is true when the file is already absent or File.delete succeeds.
        return !file.exists() || file.delete();
    }

    /** Size, name and path of a file:// or content:// URI; null when missing or empty. */
    public Map<String, Object> queryMediaInfo(String uri) {
        try {
            final Uri parsed = Uri.parse(uri);
            if ("file".equals(parsed.getScheme())) {
                final String filePath = parsed.getPath();
                if (filePath == null) return null;
                final File file = new File(filePath);
                // A missing or zero-length file counts as no media. The size is stored as a boxed
                // Long, as in the cursor branch, and importFileToMediaStore relies on that type.
                if (!file.exists() || file.length() <= 0) return null;
                return MapUtils.mapOf(
                        new Pair<String, Object>("size", file.length()),
                        new Pair<String, Object>("path", file.getAbsolutePath()),
                        new Pair<String, Object>("name", file.getName())
                );
            }
            // The column order fixes the indexes read below: 0 is the size, 1 the display name and
            // 2 the data path.
            final String[] projection = {
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATA
            };
            try (Cursor cursor = getContentResolver().query(parsed, projection, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) return null;
                final long size = cursor.isNull(0) ? 0 : cursor.getLong(0);
                // A null or non-positive SIZE is handled like a missing row, so an empty entry
                // yields null.
                if (size <= 0) return null;
                return MapUtils.mapOf(
                        new Pair<String, Object>("size", size),
                        new Pair<String, Object>("name", cursor.isNull(1) ? null : cursor.getString(1)),
                        new Pair<String, Object>("path", cursor.isNull(2) ? null : cursor.getString(2))
                );
            }
        } catch (Exception ignored) {
            // Parse, query and cursor errors all return null, the same result as a missing item.
            return null;
        }
    }

    /** Byte-sniff a file already written to disk and register it with the system gallery. */
    public Map<String, Object> importFileToMediaStore(File source) throws IOException {
        // An absent or empty source returns null before any row or file is created.
        if (!source.exists() || source.length() == 0) return null;
        final String displayName = source.getName();
        // The extension is lowercased with Locale.ROOT, so PHOTO.JPG maps to image/jpeg. The mp4
        // and m4v extensions and any unlisted one fall back to video/mp4.
        final String extension = FileUtils.extension(source).toLowerCase(Locale.ROOT);
        final String fallbackMime;
        switch (extension) {
            case "mp3": fallbackMime = "audio/mpeg"; break;
            case "m4a": fallbackMime = "audio/mp4"; break;
            case "opus": fallbackMime = "audio/opus"; break;
            case "wav": fallbackMime = "audio/wav"; break;
            case "flac": fallbackMime = "audio/flac"; break;
            case "ogg": fallbackMime = "audio/ogg"; break;
            case "mkv": fallbackMime = "video/x-matroska"; break;
            case "webm": fallbackMime = "video/webm"; break;
            case "jpg": case "jpeg": fallbackMime = "image/jpeg"; break;
            case "png": fallbackMime = "image/png"; break;
            case "webp": fallbackMime = "image/webp"; break;
            case "gif": fallbackMime = "image/gif"; break;
            case "mp4": case "m4v": default: fallbackMime = "video/mp4"; break;
        }

        // Check the container's magic bytes; null when the header is unknown or unreadable.
        final byte[] header = new byte[32];
        int read;
        try (FileInputStream input = new FileInputStream(source)) {
            // A single read of up to 32 bytes. A failed open or read counts as zero bytes and
            // therefore as no sniffed type.
            read = input.read(header);
        } catch (Exception error) {
            read = 0;
        }
        final String sniffedMime;
        // At least 12 bytes are needed because the deepest checks read bytes 8 to 11; with read =
        // 11 the brand or RIFF form bytes would be missing.
        if (read < 12) {
            sniffedMime = null;
        } else if (matchesBytesAt(header, 4, 0x66, 0x74, 0x79, 0x70)) {
            // The four bytes at offsets 8 to 11 separate audio-only MP4 from video: a value
            // starting with M4A gives audio/mp4, and any other value gives video/mp4.
            final String brand = new String(header, 8, 4, StandardCharsets.UTF_8);
            sniffedMime = brand.startsWith("M4A") ? "audio/mp4" : "video/mp4";
        } else if (matchesBytesAt(header, 0, 0x1A, 0x45, 0xDF, 0xA3)) {
            sniffedMime = "video/webm";
        } else if (matchesBytesAt(header, 0, 0x52, 0x49, 0x46, 0x46)) {
            // Bytes 8..11 name the RIFF form: "WAVE" is audio, "WEBP" an image, anything else AVI.
            sniffedMime = matchesBytesAt(header, 8, 0x57, 0x41, 0x56, 0x45) ? "audio/wav"
                    : matchesBytesAt(header, 8, 0x57, 0x45, 0x42, 0x50) ? "image/webp" : "video/x-msvideo";
        } else if (matchesBytesAt(header, 0, 0xFF, 0xD8, 0xFF)) {
            sniffedMime = "image/jpeg";
        } else if (matchesBytesAt(header, 0, 0x89, 0x50, 0x4E, 0x47)) {
            sniffedMime = "image/png";
        } else if (matchesBytesAt(header, 0, 0x47, 0x49, 0x46, 0x38)) {
            sniffedMime = "image/gif";
        } else if (matchesBytesAt(header, 0, 0x49, 0x44, 0x33) || matchesBytesAt(header, 0, 0xFF, 0xFB)
                || matchesBytesAt(header, 0, 0xFF, 0xF3)) {
            sniffedMime = "audio/mpeg";
        } else if (matchesBytesAt(header, 0, 0x4F, 0x67, 0x67, 0x53)) {
            sniffedMime = "audio/ogg";
        } else if (matchesBytesAt(header, 0, 0x66, 0x4C, 0x61, 0x43)) {
            sniffedMime = "audio/flac";
        } else if (matchesBytesAt(header, 0, 0x47)) {
            // This one-byte test also matches the first byte of the GIF signature, so it has to
            // stay after the GIF check or GIF files would be labelled video/mp2t.
            sniffedMime = "video/mp2t";
        } else {
            sniffedMime = null;
        }

        // A sniffed type takes precedence over the extension's type; when nothing matches, the
        // extension decides.
        final String mimeType = sniffedMime != null ? sniffedMime : fallbackMime;
        // Reject a file whose sniffed type falls in another category than its extension's.
        if (sniffedMime != null && !MimeTypes.category(sniffedMime)
                .equals(MimeTypes.category(fallbackMime))) {
            // The check runs before any insert, so a rejected file leaves no row or copy behind.
            Logger.log("MEDIA_MISMATCH");
            return null;
        }

        final boolean isAudio = mimeType.startsWith("audio/");
        final boolean isImage = mimeType.startsWith("image/");
        // Audio goes under Music, while images and video both go under DCIM.
        final String relativeDir = isAudio
                ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_DCIM;

        // On Android 10+ the file is written through MediaStore into a Quanetra subfolder of the
        // chosen directory rather than through a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final Uri collection = isAudio
                    ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : isImage
                            ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDir + "/Quanetra");
            // IS_PENDING 1 hides the new row from other apps while bytes are copied. It is cleared
            // only after the copied length matches the source.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final ContentResolver resolver = getContentResolver();
            final Uri output = resolver.insert(collection, values);
            if (output == null) return null;
            final long copied;
            try {
                try (OutputStream out = resolver.openOutputStream(output)) {
                    if (out == null) {
                        // Returning null here would leave an empty row behind, so the row is
                        // removed first.
                        resolver.delete(output, null, null);
                        return null;
                    }
                    try (FileInputStream in = new FileInputStream(source)) {
                        copied = MediaStreams.copy(in, out);
                    }
                    out.flush();
                }
            } catch (SecurityException securityError) {
                // Every failure after the insert deletes the row first, so no pending, partly
                // written entry remains. A refusal returns null, and other errors are rethrown to
                // the caller.
                try { resolver.delete(output, null, null); } catch (Exception ignored) {}
                Logger.log("MEDIASTORE_NOT_OWNER");
                return null;
            } catch (Exception error) {
                try { resolver.delete(output, null, null); } catch (Exception ignored) {}
                throw error;
            }
            // The byte count from the copy must equal the source length. For example, 1,000 bytes
            // copied from a 1,048,576-byte file deletes the row and returns null.
            if (copied != source.length()) {
                try { resolver.delete(output, null, null); } catch (Exception ignored) {}
                Logger.log("MEDIASTORE_SHORT_WRITE");
                return null;
            }
            // The same ContentValues is reused holding only IS_PENDING 0, so the update publishes
            // the row without rewriting its other columns.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            try {
                resolver.update(output, values, null, null);
            } catch (SecurityException securityError) {
                try { resolver.delete(output, null, null); } catch (Exception ignored) {}
                Logger.log("MEDIASTORE_NOT_OWNER");
                return null;
            }
            // Re-read the row to verify the gallery sees a non-empty file.
            final Map<String, Object> info = queryMediaInfo(output.toString());
            final Object size = info != null ? info.get("size") : null;
            // Only a Long size from queryMediaInfo counts. A null result or any other type becomes
            // 0 and fails the check.
            final long realSize = size instanceof Long ? (Long) size : 0L;
            if (realSize <= 0) {
                try { resolver.delete(output, null, null); } catch (Exception ignored) {}
                Logger.log("MEDIASTORE_VERIFY_FAILED");
                return null;
            }
            String filePath;
            try (Cursor cursor = getContentResolver().query(
                    output, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
                // The DATA path is informational only: a missing value or a query error leaves the
                // path null without failing the import.
                filePath = cursor != null && cursor.moveToFirst() && !cursor.isNull(0)
                        ? cursor.getString(0) : null;
            } catch (Exception ignored) {
                filePath = null;
            }
            // Here the size is returned as a String, unlike the Long from queryMediaInfo.
            return MapUtils.mapOf(
                    new Pair<String, Object>("uri", output.toString()),
                    new Pair<String, Object>("path", filePath),
                    new Pair<String, Object>("size", String.valueOf(copied)),
                    new Pair<String, Object>("mimeType", mimeType)
            );
        }

        // Before Android 10 the file is copied straight into a public Quanetra folder, and the
        // display name becomes the file name.
        final File publicDir = new File(Environment.getExternalStoragePublicDirectory(relativeDir), "Quanetra");
        // A folder that doesn't exist and can't be created returns null.
        if (!publicDir.exists() && !publicDir.mkdirs()) return null;
        final File destination = new File(publicDir, displayName);
        FileUtils.copyTo(source, destination);
        if (!destination.exists() || destination.length() != source.length()) {
            Logger.log("MEDIASTORE_SHORT_WRITE");
            return null;
        }
        // The scan runs asynchronously with no callback, so the gallery may list the file only
        // after this method has returned.
        MediaScannerConnection.scanFile(
                this, new String[] { destination.getAbsolutePath() },
                new String[] { mimeType }, null
        );
        return MapUtils.mapOf(
                new Pair<String, Object>("uri", Uri.fromFile(destination).toString()),
                new Pair<String, Object>("path", destination.getAbsolutePath()),
                new Pair<String, Object>("size", String.valueOf(destination.length())),
                new Pair<String, Object>("mimeType", mimeType)
        );
    }

    /** True when the bytes from {@code start} on equal {@code expected}, compared unsigned. */
    public static boolean matchesBytesAt(byte[] bytes, int start, int... expected) {
        for (IndexedValue<Integer> item : new IndexedIterable<>(new ArrayIndices(0, expected))) {
            // Masking with 0xFF reads each byte as 0 to 255, so a stored -1 matches an expected
            // 0xFF. The caller must keep start plus the expected count within the array;
            // importFileToMediaStore uses its 32-byte buffer with offsets of at most 12.
            if ((bytes[start + item.index] & 0xFF) != item.value) return false;
        }
        return true;
    }

    public Map<String, Object> getStorageStats() {
        final File root = Environment.getExternalStorageDirectory();
        // Falls back to the app's private files directory when no external storage directory is
        // returned.
        final File stat = root != null ? root : getFilesDir();
        // Both figures describe the whole volume that holds the directory; available bytes are the
        // free bytes usable by apps.
        final StatFs fs = new StatFs(stat.getAbsolutePath());
        return MapUtils.mapOf(
                new Pair<String, Object>("totalBytes", fs.getTotalBytes()),
                new Pair<String, Object>("freeBytes", fs.getAvailableBytes())
        );
    }
}
