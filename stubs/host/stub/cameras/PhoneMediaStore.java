// Stand-in for the phone's media store (the MediaStore content provider the gallery apps read), for the host.
package stub.cameras;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the pictures and videos apps add to the phone's gallery: insert gives a new item's Uri, openFile its bytes
 * (a file in the app's cache), update changes its columns, query lists the items.
 */
public class PhoneMediaStore extends ContentProvider {

    private final Map<Long, ContentValues> items = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        items.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues item = items.get(ContentUris.parseId(uri));
        if (item == null) return 0;
        item.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return items.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_display_name", "relative_path", "_size"});
        for (Map.Entry<Long, ContentValues> e : items.entrySet()) {
            cursor.addRow(new Object[]{e.getKey(), e.getValue().getAsString("_display_name"), e.getValue().getAsString("relative_path"),
                    file(ContentUris.withAppendedId(uri, e.getKey())).length()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues item = items.get(ContentUris.parseId(uri));
        return item == null ? null : item.getAsString("mime_type");
    }

    /** Where an item's bytes are kept. */
    public File file(Uri uri) {
        File dir = new File(getContext().getCacheDir(), "media-store");
        dir.mkdirs();
        return new File(dir, String.valueOf(ContentUris.parseId(uri)));
    }
}
