// Stand-in for the device's media store and media scanner (not Android's own provider), for the
// start and the tests, which install it at authority "media": Robolectric has no media store that
// indexes files. Video rows live in an in-memory SQLite table served for query, insert and delete.
// A receiver for the scanner's ACTION_MEDIA_SCANNER_SCAN_FILE broadcast adds a row for each video
// file at the path given (a file or a directory) and drops every row whose file is gone. Nothing
// here decodes video: duration and resolution stay empty unless a row is inserted with them.
package com.android.providers.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Video.Media;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    private static final String TABLE = "video";
    private static final Map<String, String> VIDEO_TYPES = new HashMap<>();
    private SQLiteDatabase db;

    static {
        VIDEO_TYPES.put("mp4", "video/mp4");
        VIDEO_TYPES.put("m4v", "video/mp4");
        VIDEO_TYPES.put("3gp", "video/3gpp");
        VIDEO_TYPES.put("mkv", "video/x-matroska");
        VIDEO_TYPES.put("webm", "video/webm");
        VIDEO_TYPES.put("avi", "video/avi");
        VIDEO_TYPES.put("mov", "video/quicktime");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Media.DATA + " TEXT UNIQUE, " + Media.TITLE + " TEXT, " + Media.DISPLAY_NAME + " TEXT, "
                + Media.BUCKET_ID + " TEXT, " + Media.BUCKET_DISPLAY_NAME + " TEXT, " + Media.SIZE + " INTEGER, "
                + Media.DATE_ADDED + " INTEGER, " + Media.DATE_TAKEN + " INTEGER, " + Media.MIME_TYPE + " TEXT, "
                + Media.DURATION + " INTEGER, " + Media.RESOLUTION + " TEXT)");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scan(new File(intent.getData().getPath()));
            }
        }, filter, Context.RECEIVER_EXPORTED);
        return true;
    }

    private void scan(File target) {
        Cursor rows = db.query(TABLE, new String[]{Media.DATA}, null, null, null, null, null);
        while (rows.moveToNext()) {
            if (!new File(rows.getString(0)).exists()) {
                db.delete(TABLE, Media.DATA + " = ?", new String[]{rows.getString(0)});
            }
        }
        rows.close();
        index(target);
    }

    private void index(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                index(child);
            }
            return;
        }
        String name = file.getName();
        String mimeType = VIDEO_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (!file.isFile() || mimeType == null) {
            return;
        }
        File folder = file.getParentFile();
        ContentValues values = new ContentValues();
        values.put(Media.DATA, file.getAbsolutePath());
        values.put(Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put(Media.DISPLAY_NAME, name);
        values.put(Media.BUCKET_ID, String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode()));
        values.put(Media.BUCKET_DISPLAY_NAME, folder.getName());
        values.put(Media.SIZE, file.length());
        values.put(Media.DATE_ADDED, file.lastModified() / 1000);
        values.put(Media.MIME_TYPE, mimeType);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates no media row");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
