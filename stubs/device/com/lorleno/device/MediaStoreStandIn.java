// Part of the phone stand-in (see Phone): the phone's media store, holding the screenshots a user
// takes (the script's "screenshot" step) and what the app saves to Downloads or Pictures.
// Robolectric has no media store; this one answers the queries, reads and writes the app makes.
package com.lorleno.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private record Item(long id, String name, String path, long added, long taken, File file) {}

    private static final List<Item> items = new ArrayList<>();

    /** A screenshot just taken: a PNG of the given size, in the phone's Screenshots folder. */
    static Uri screenshot(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(61, 123, 245));
        long now = System.currentTimeMillis();
        Item item = add("Screenshot_" + now + ".png", "Pictures/Screenshots/");
        try (FileOutputStream out = new FileOutputStream(item.file())) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id());
    }

    /** The newest item, as a user picks the first one the picker shows; null when there is none. */
    static synchronized Uri newest() {
        return items.isEmpty() ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, items.get(items.size() - 1).id());
    }

    private static synchronized Item add(String name, String path) throws IOException {
        long now = System.currentTimeMillis();
        File file = File.createTempFile("media", null);
        file.deleteOnExit();
        Item item = new Item(items.size() + 1, name, path, now / 1000, now, file);
        items.add(item);
        System.out.println("[phone] media store: " + path + name);
        return item;
    }

    private static synchronized Item find(Uri uri) throws FileNotFoundException {
        String last = uri.getLastPathSegment();
        for (Item item : items) if (last != null && last.equals(Long.toString(item.id()))) return item;
        throw new FileNotFoundException(uri.toString());
    }

    @Override public boolean onCreate() { return true; }

    /** One item by its uri, or those added since the time the selection names, newest first. */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        long since = arguments != null && arguments.length > 0 ? Long.parseLong(arguments[0]) : 0;
        String wanted = uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+") ? uri.getLastPathSegment() : null;
        MatrixCursor rows = new MatrixCursor(projection);
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (item.added() < since || (wanted != null && !wanted.equals(Long.toString(item.id())))) continue;
            Object[] row = new Object[projection.length];
            for (int column = 0; column < projection.length; column++) {
                row[column] = switch (projection[column]) {
                    case MediaStore.Images.Media._ID -> item.id();
                    case MediaStore.Images.Media.DISPLAY_NAME -> item.name();
                    case MediaStore.Images.Media.RELATIVE_PATH -> item.path();
                    case MediaStore.Images.Media.DATE_ADDED -> item.added();
                    case MediaStore.Images.Media.DATE_TAKEN -> item.taken();
                    case MediaStore.Images.Media.SIZE -> item.file().length();
                    default -> null;
                };
            }
            rows.addRow(row);
        }
        return rows;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(find(uri).file(), ParcelFileDescriptor.parseMode(mode));
    }

    /** A new item the app writes next, as saving to Downloads or Pictures does. */
    @Override public Uri insert(Uri uri, ContentValues values) {
        try {
            Item item = add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/");
            return ContentUris.withAppendedId(uri, item.id());
        } catch (IOException error) {
            return null;
        }
    }

    @Override public String getType(Uri uri) { return "image/png"; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
