package com.telnorio;

import android.content.Context;

// Placeholder until the exporter is written (issue 6).
final class GalleryExporter {
  static void deleteFile(Context context, DownloadItem item) {}
}
