package com.quanetra.mediahub;

import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;

/** Stream and URI helpers for the media store. */
public final class MediaStreams {

    private MediaStreams() {}

    /** The URI, marked as requiring the original file, as the collection a media request takes. */
    public static Collection<Uri> requireOriginal(Uri uri) {
        return Collections.singletonList(MediaStore.setRequireOriginal(uri));
    }

    /** Copies all of {@code in} to {@code out} and returns the number of bytes copied. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
        }
        return total;
    }
}
