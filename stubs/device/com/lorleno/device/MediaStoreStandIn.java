// Part of the phone stand-in (see Phone): the phone's media store, holding the screenshots a user
// takes (the script's "screenshot" step). Robolectric has no media store; this one answers the
// queries and reads the app makes of it.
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    private record Image(long id, String name, String path, long added, long taken, byte[] png) {}

    private static final List<Image> images = new ArrayList<>();

    /** A screenshot just taken: a PNG of the given size, in the phone's Screenshots folder. */
    static synchronized Uri screenshot(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(61, 123, 245));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        long now = System.currentTimeMillis();
        Image image = new Image(images.size() + 1, "Screenshot_" + now + ".png", "Pictures/Screenshots/", now / 1000, now, png.toByteArray());
        images.add(image);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.id());
    }

    @Override public boolean onCreate() { return true; }

    /** Rows added since the time the selection names, newest first, with the asked-for columns. */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        long since = arguments != null && arguments.length > 0 ? Long.parseLong(arguments[0]) : 0;
        MatrixCursor rows = new MatrixCursor(projection);
        for (int i = images.size() - 1; i >= 0; i--) {
            Image image = images.get(i);
            if (image.added() < since) continue;
            Object[] row = new Object[projection.length];
            for (int column = 0; column < projection.length; column++) {
                row[column] = switch (projection[column]) {
                    case MediaStore.Images.Media._ID -> image.id();
                    case MediaStore.Images.Media.DISPLAY_NAME -> image.name();
                    case MediaStore.Images.Media.RELATIVE_PATH -> image.path();
                    case MediaStore.Images.Media.DATE_ADDED -> image.added();
                    case MediaStore.Images.Media.DATE_TAKEN -> image.taken();
                    default -> null;
                };
            }
            rows.addRow(row);
        }
        return rows;
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        for (Image image : images) {
            if (image.id() != id) continue;
            try {
                File file = File.createTempFile("screenshot", ".png");
                try (FileOutputStream out = new FileOutputStream(file)) { out.write(image.png()); }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException error) {
                throw new FileNotFoundException(error.getMessage());
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override public String getType(Uri uri) { return "image/png"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
