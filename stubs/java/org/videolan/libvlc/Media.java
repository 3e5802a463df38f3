/*
 * Stand-in for LibVLC's org.videolan.libvlc.Media: a source (local path, URI or file descriptor)
 * with its ":start-time=" option. Nothing is read or decoded; canOpen tells whether the source
 * can be opened, as the player would find out: a local file must exist and be readable and a
 * descriptor must be valid. Network sources are not fetched and always open.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {

    private final String path;
    private final Uri uri;
    private final FileDescriptor fd;
    /** Where playback starts, in ms, from the ":start-time=<seconds>" option. */
    long startTime = 0;

    public Media(ILibVLC libVLC, String path) {
        this(path, null, null);
    }

    public Media(ILibVLC libVLC, Uri uri) {
        this(null, uri, null);
    }

    public Media(ILibVLC libVLC, FileDescriptor fd) {
        this(null, null, fd);
    }

    private Media(String path, Uri uri, FileDescriptor fd) {
        this.path = path;
        this.uri = uri;
        this.fd = fd;
    }

    public void addOption(String option) {
        if (option.startsWith(":start-time=")) {
            startTime = Math.round(Double.parseDouble(option.substring(12)) * 1000);
        }
    }

    /** No decoder runs here, hardware or software. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** Holds no native instance, so there is nothing to free. */
    public void release() {
    }

    boolean canOpen() {
        if (fd != null) return fd.valid();
        if (uri != null && uri.getScheme() != null && !"file".equals(uri.getScheme())) return true;
        File f = new File(uri != null ? uri.getPath() : path);
        return f.isFile() && f.canRead();
    }
}
