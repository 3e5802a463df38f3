package com.telnorio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Placeholder until the service is written (issue 5).
public class DownloadService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
