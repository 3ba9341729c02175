package com.quanetra.mediahub;

public final class MimeTypes {

    private MimeTypes() {}

    /** The top-level type of a MIME type, the text before '/' ("video" for "video/mp4"). */
    public static String category(String mimeType) {
        final int slash = mimeType.indexOf('/');
        return slash < 0 ? mimeType : mimeType.substring(0, slash);
    }
}
