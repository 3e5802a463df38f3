/*
 * Stands in for the system's media provider (authority "media"), which Robolectric does not have.
 * Each insert becomes a row holding its values and a file in the app's cache folder, under the
 * inserted URI plus the row id; update merges values into the row, delete drops the row and its
 * file, openFile opens the file of an existing row, and query gives a row's values. Tests register
 * it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package com.telnorio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
  private final Map<Long, ContentValues> rows = new HashMap<>();
  private long lastId;

  @Override
  public boolean onCreate() {
    return true;
  }

  private File file(Uri uri) {
    return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    rows.put(++lastId, new ContentValues(values));
    return ContentUris.withAppendedId(uri, lastId);
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String where, String[] args) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row == null) return 0;
    row.putAll(values);
    return 1;
  }

  @Override
  public synchronized int delete(Uri uri, String where, String[] args) {
    file(uri).delete();
    return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
  }

  @Override
  public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    if (!rows.containsKey(ContentUris.parseId(uri))) throw new FileNotFoundException("" + uri);
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String where, String[] args,
      String order) {
    MatrixCursor c = new MatrixCursor(projection);
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row != null) {
      Object[] values = new Object[projection.length];
      for (int i = 0; i < values.length; i++) values[i] = row.get(projection[i]);
      c.addRow(values);
    }
    return c;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
