package com.quanetra.mediahub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    private FileUtils() {}

    /** The file name's text after its last dot, or "" when it has none. */
    public static String extension(File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** Copies {@code source} to {@code target}, replacing it. */
    public static void copyTo(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            MediaStreams.copy(in, out);
        }
    }
}
