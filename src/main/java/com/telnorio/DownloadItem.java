/*
 * Holds one download entry's metadata, progress and schedule state, and converts it to and from a
 * JSONObject for persistence. toJson writes every null string as an empty string. fromJson reads
 * missing keys back as empty strings, zeros or false. So a round trip turns null into "" and an
 * absent number into 0, and code that reads a reloaded item must treat "" as no value.
 */
package com.telnorio;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadItem {
  public String id;
  public int postId;
  public String postTitle;
  // Read from JSON with "movie" as the default.
  public String postType;
  public String thumbnail;
  public String seasonName;
  public int seasonNumber;
  public String episodeName;
  public int episodeNumber;
  public String quality;
  public String subdub;
  public String url;
  public String fileName;
  public String filePath;
  public String filesize;
  public String galleryUri;
  public String status; // e.g. queued, downloading, paused, scheduled
  public int progress;
  public long bytesWritten;
  public long totalBytes;
  public long speed; // not persisted; reset to 0 on load
  // Transient control flags — not persisted.
  public volatile boolean pauseRequested;
  public volatile boolean cancelRequested;
  public String error;
  public long addedAt;
  public long completedAt;
  /**
   * A value of 0 means no pending time; reschedule skips entries whose value is not positive, and
   * fireDue sets it back to 0 when the entry is queued.
   */
  public long scheduledAt; // epoch ms when a "scheduled" download should auto-start
  public boolean fromSchedule; // true if it started because its schedule came due
  public int scheduleRetries;

  /**
   * Strings pass through orEmpty, so every key is always present and none holds JSON null; an
   * error cleared to null by fireDue is stored as an empty string.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject o = new JSONObject();
    o.put("id", orEmpty(id));
    o.put("postId", postId);
    o.put("postTitle", orEmpty(postTitle));
    o.put("postType", orEmpty(postType));
    o.put("thumbnail", orEmpty(thumbnail));
    o.put("seasonName", orEmpty(seasonName));
    o.put("seasonNumber", seasonNumber);
    o.put("episodeName", orEmpty(episodeName));
    o.put("episodeNumber", episodeNumber);
    o.put("quality", orEmpty(quality));
    o.put("subdub", orEmpty(subdub));
    o.put("url", orEmpty(url));
    o.put("fileName", orEmpty(fileName));
    o.put("filePath", orEmpty(filePath));
    o.put("filesize", orEmpty(filesize));
    o.put("galleryUri", orEmpty(galleryUri));
    o.put("status", orEmpty(status));
    o.put("progress", progress);
    o.put("bytesWritten", bytesWritten);
    o.put("totalBytes", totalBytes);
    o.put("error", orEmpty(error));
    o.put("addedAt", addedAt);
    o.put("completedAt", completedAt);
    o.put("scheduledAt", scheduledAt);
    o.put("fromSchedule", fromSchedule);
    o.put("scheduleRetries", scheduleRetries);
    return o;
  }

  /** Rehydrate a persisted entry. "downloading" is demoted to "paused". */
  public static DownloadItem fromJson(JSONObject o) throws JSONException {
    DownloadItem it = new DownloadItem();
    // optString gives an empty string for a missing key, so a reloaded id is never null, but an
    // entry saved without an id comes back with "".
    it.id = o.optString("id");
    it.postId = o.optInt("postId");
    it.postTitle = o.optString("postTitle");
    it.postType = o.optString("postType", "movie");
    it.thumbnail = o.optString("thumbnail");
    it.seasonName = o.optString("seasonName");
    it.seasonNumber = o.optInt("seasonNumber");
    it.episodeName = o.optString("episodeName");
    it.episodeNumber = o.optInt("episodeNumber");
    it.quality = o.optString("quality");
    it.subdub = o.optString("subdub");
    it.url = o.optString("url");
    it.fileName = o.optString("fileName");
    it.filePath = o.optString("filePath");
    it.filesize = o.optString("filesize");
    it.galleryUri = o.optString("galleryUri");
    // A missing status becomes queued. Example: a saved entry with status downloading and progress
    // 40 loads as paused with progress 40, so hasQueued does not count it and it stays put until
    // something resumes it.
    String status = o.optString("status", "queued");
    it.status = "downloading".equals(status) ? "paused" : status;
    // Progress and byte counts are restored as saved, so a paused item keeps the position it had
    // reached.
    it.progress = o.optInt("progress");
    it.bytesWritten = o.optLong("bytesWritten");
    it.totalBytes = o.optLong("totalBytes");
    it.speed = 0;
    it.error = o.optString("error");
    it.addedAt = o.optLong("addedAt");
    it.completedAt = o.optLong("completedAt");
    it.scheduledAt = o.optLong("scheduledAt");
    // optBoolean gives false for a missing key, so older entries read as not started by a
    // schedule.
    it.fromSchedule = o.optBoolean("fromSchedule");
    it.scheduleRetries = o.optInt("scheduleRetries");
    return it;
  }

  private static String orEmpty(String s) {
    return s == null ? "" : s;
  }
}
