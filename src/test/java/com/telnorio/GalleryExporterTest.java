/*
 * Save to gallery and removal, on downloads run as in DownloadServiceTest: a finished download
 * gets a written gallery entry with its bytes, removing it with its file deletes both, removing
 * another without keeps its file. The system's media provider is played by MediaStoreProvider.
 */
package com.telnorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Video.Media;

import com.facebook.react.bridge.Promise;
import com.telnorio.stubs.MediaStoreProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryExporterTest {
  /**
   * Borrows the download test's fixture: its setUp, tearDown, add and runService drive the host,
   * module and service, and its film array is the expected content.
   */
  final DownloadServiceTest dl = new DownloadServiceTest();

  @Before
  public void setUp() throws Exception {
    dl.setUp();
    // Must follow dl.setUp, whose restartProcess puts saveToGallery back to false.
    DownloadModule.saveToGallery = true;
  }

  @After
  public void tearDown() {
    // Closes the host and the static mock of Arguments; one left open would make the next
    // mockStatic of that class fail on this thread.
    dl.tearDown();
  }

  @Test
  public void aFinishedDownloadIsExportedAndRemovedWithItsFileOrKept() throws Exception {
    // Registered before the downloads run, under the media authority that MediaStore URIs use.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    DownloadItem a = dl.add("a", "film.mp4", 0), b = dl.add("b", "film.mp4", 0);
    dl.runService();
    ContentResolver cr = dl.app.getContentResolver();
    Uri entry = Uri.parse(a.galleryUri);
    try (InputStream in = cr.openInputStream(entry)) {
      assertArrayEquals(dl.film, in.readAllBytes());
    }
    // IS_PENDING read back as 0 means the entry was published, and RELATIVE_PATH shows it landed
    // in Movies.
    try (Cursor c = cr.query(entry, new String[] {Media.IS_PENDING, Media.RELATIVE_PATH},
        null, null, null)) {
      c.moveToFirst();
      assertEquals(0, c.getInt(0));
      assertEquals("Movies", c.getString(1));
    }
    // b is removed with false, so its file must remain; a is removed with true and must lose both
    // its file and its gallery entry.
    dl.module.removeDownload("b", false, mock(Promise.class));
    assertTrue(new File(b.filePath).exists());
    dl.module.removeDownload("a", true, mock(Promise.class));
    assertFalse(new File(a.filePath).exists());
    assertThrows(FileNotFoundException.class, () -> cr.openInputStream(entry));
  }
}
