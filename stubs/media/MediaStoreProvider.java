package media;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the system's media provider, which Robolectric lacks; registered for the authority
 * "media" by the start and the tests. It keeps the rows of the external video, audio and images
 * collections, each with its file under the external storage folder at relative_path/_display_name,
 * and does only what the app calls: insert, query, update, delete, openFile and the delete request.
 */
public final class MediaStoreProvider extends ContentProvider {

    private static final String COLLECTION = "collection";

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        final long id = nextId++;
        final ContentValues row = new ContentValues(values);
        row.put(MediaColumns._ID, id);
        row.put(COLLECTION, collection.toString());
        if (!row.containsKey(MediaColumns.OWNER_PACKAGE_NAME)) {
            row.put(MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
        }
        rows.put(id, row);
        return ContentUris.withAppendedId(collection, id);
    }

    /**
     * Selection, its arguments and the sort order are ignored here, and a collection URI with no
     * row id gives an empty cursor; the system media provider filters by the selection and returns
     * every matching row of a collection.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(projection);
        final ContentValues row = row(uri);
        if (row == null) return cursor;
        final Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            final String column = projection[i];
            values[i] = MediaColumns.DATA.equals(column) ? file(row).getPath()
                    : MediaColumns.SIZE.equals(column) ? file(row).length() : row.get(column);
        }
        cursor.addRow(values);
        return cursor;
    }

    /**
     * The selection is ignored and only a URI ending in a row id updates anything, whereas the
     * system provider applies the selection.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final ContentValues row = row(uri);
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    /** Deletes the row of a row's URI, or the collection's rows whose file is at "_data = ?". */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final List<ContentValues> matches = new ArrayList<>();
        if (selection == null) {
            final ContentValues row = row(uri);
            if (row != null) matches.add(row);
        } else {
            for (ContentValues row : rows.values()) {
                if (uri.toString().equals(row.getAsString(COLLECTION))
                        && file(row).getPath().equals(selectionArgs[0])) {
                    matches.add(row);
                }
            }
        }
        for (ContentValues row : matches) {
            if (!getContext().getPackageName().equals(row.getAsString(MediaColumns.OWNER_PACKAGE_NAME))) {
                throw new SecurityException(getContext().getPackageName() + " has no access to " + uri);
            }
            rows.remove(row.getAsLong(MediaColumns._ID));
            file(row).delete();
        }
        return matches.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final ContentValues row = row(uri);
        if (row == null) throw new FileNotFoundException(uri.toString());
        final File file = file(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** "create_delete_request": a PendingIntent in "result" that asks the user about the URIs. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) return super.call(method, arg, extras);
        final Intent request = new Intent("media.action.DELETE_REQUEST");
        request.setClipData(extras.getParcelable("clip_data", ClipData.class));
        final Bundle result = new Bundle();
        result.putParcelable("result",
                PendingIntent.getActivity(getContext(), 0, request, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public String getType(Uri uri) {
        final ContentValues row = row(uri);
        return row == null ? null : row.getAsString(MediaColumns.MIME_TYPE);
    }

    private ContentValues row(Uri uri) {
        final String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? rows.get(Long.parseLong(last)) : null;
    }

    private static File file(ContentValues row) {
        return new File(Environment.getExternalStorageDirectory(),
                row.getAsString(MediaColumns.RELATIVE_PATH) + "/" + row.getAsString(MediaColumns.DISPLAY_NAME));
    }
}
