// Stand-in for the device's MediaStore provider (authority "media"), on SQLite, so that the code's
// own projections, selections and sort orders run for real. Tests and the example register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String FILES = "files";
    private static final String THUMBNAILS = "thumbnails";

    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        // With a null name, SQLiteOpenHelper keeps the tables in memory, so rows last only as long
        // as this provider, unlike the device's MediaStore, which keeps them.
        database = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER,"
                        + " bucket_id INTEGER, bucket_display_name TEXT, _data TEXT, title TEXT, _display_name TEXT,"
                        + " relative_path TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " datetaken INTEGER, width INTEGER, height INTEGER, mime_type TEXT, orientation INTEGER,"
                        + " duration INTEGER)");
                db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind INTEGER,"
                        + " image_id INTEGER, video_id INTEGER, _data TEXT, width INTEGER, height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** content://media/external/{file|images/media|video/media}[/ID] or .../{images|video}/thumbnails. */
    private static boolean isThumbnails(Uri uri) {
        return uri.getPathSegments().contains("thumbnails");
    }

    /** The media type that the collection holds, or null for all files. */
    private static Integer mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.contains("images")) return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        if (segments.contains("video")) return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        return null;
    }

    private static Long itemId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Integer mediaType = isThumbnails(uri) ? null : mediaType(uri);
        if (mediaType != null) {
            selection = DatabaseUtils.concatenateWhere(selection, "media_type=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{mediaType.toString()});
        }
        Long id = itemId(uri);
        if (id != null) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{id.toString()});
        }
        String table = isThumbnails(uri) ? THUMBNAILS : FILES;
        return database.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Keeps the row, with the collection's media type and, as MediaStore does, the bucket of the
     * file's folder, then tells the item, its collection and all files.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (isThumbnails(uri)) {
            return ContentUris.withAppendedId(uri, database.getWritableDatabase().insertOrThrow(THUMBNAILS, null, row));
        }
        Integer mediaType = mediaType(uri);
        if (mediaType != null) row.put("media_type", mediaType);
        String data = row.getAsString("_data");
        if (data != null) {
            File folder = new File(data).getParentFile();
            row.put("bucket_id", folder.getAbsolutePath().toLowerCase().hashCode());
            row.put("bucket_display_name", folder.getName());
        }
        Uri item = ContentUris.withAppendedId(uri, database.getWritableDatabase().insertOrThrow(FILES, null, row));
        getContext().getContentResolver().notifyChange(item, null);
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
        return item;
    }

    /** Opens the row's file, for reading or for writing (creating its folder). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String data = null;
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor.moveToFirst()) data = cursor.getString(0);
        }
        if (data == null) throw new FileNotFoundException(uri.toString());
        File file = new File(data);
        if (mode.contains("w")) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, unlike the device's MediaStore provider, which
        // reports MIME types for its items.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0 in this stub, where the device's provider removes the
        // matching rows and returns their count.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0 in this stub, where the device's provider updates the
        // matching rows and returns their count.
        return 0;
    }
}
