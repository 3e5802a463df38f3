/*
 * Links downloaded files with the shared video collection. export copies a finished file into
 * MediaStore's videos, in the Movies folder (on API 29 and later the entry stays pending until
 * the copy is written), and returns the entry's URI for the item's galleryUri, or null after
 * logging a failure. deleteFile removes an item's file and, when it has one, its gallery entry;
 * galleryUri is "" rather than null on a reloaded item that has none.
 */
package com.telnorio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class GalleryExporter {
  private static final String TAG = "GalleryExporter";

  private GalleryExporter() {}

  static void deleteFile(Context context, DownloadItem item) {
    if (item.filePath != null && !item.filePath.isEmpty()) new File(item.filePath).delete();
    if (item.galleryUri == null || item.galleryUri.isEmpty()) return;
    try {
      context.getContentResolver().delete(Uri.parse(item.galleryUri), null, null);
    } catch (Exception e) {
      Log.w(TAG, "gallery delete failed: " + item.galleryUri, e);
    }
  }

  /** Copies the item's file into the gallery; returns the new entry's URI, or null on failure. */
  static String export(Context context, DownloadItem item) {
    ContentResolver cr = context.getContentResolver();
    File file = new File(item.filePath);
    ContentValues v = new ContentValues();
    v.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
    v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      v.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
      // Hidden from other apps until the copy below is complete.
      v.put(MediaStore.Video.Media.IS_PENDING, 1);
    } else {
      v.put(MediaStore.Video.Media.DATA, new File(Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_MOVIES), file.getName()).getAbsolutePath());
    }
    Uri uri = null;
    try {
      uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
      if (uri == null) throw new IOException("MediaStore insert failed");
      try (InputStream in = new FileInputStream(file);
           OutputStream out = cr.openOutputStream(uri, "w")) {
        if (out == null) throw new IOException("No output stream for " + uri);
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        v.clear();
        v.put(MediaStore.Video.Media.IS_PENDING, 0);
        cr.update(uri, v, null, null);
      }
      return uri.toString();
    } catch (Exception e) {
      Log.w(TAG, "gallery export failed: " + item.filePath, e);
      // Leaves no half-written entry behind.
      if (uri != null) {
        try { cr.delete(uri, null, null); } catch (Exception ignored) {}
      }
      return null;
    }
  }
}
