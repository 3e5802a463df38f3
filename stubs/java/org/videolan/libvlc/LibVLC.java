/*
 * Stand-in for LibVLC's org.videolan.libvlc.LibVLC, whose native libraries can't run on the JVM.
 * Like the real class it needs libvlc.so and libvlcjni.so in the app's native library folder and
 * fails with UnsatisfiedLinkError when they are missing. It loads and decodes nothing, so its
 * options have no effect.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {

    public LibVLC(Context context, List<String> options) {
        String dir = context.getApplicationInfo().nativeLibraryDir;
        for (String lib : new String[]{"libvlc.so", "libvlcjni.so"}) {
            if (dir == null || !new File(dir, lib).isFile()) {
                throw new UnsatisfiedLinkError("couldn't find \"" + lib + "\" in " + dir);
            }
        }
    }

    public LibVLC(Context context) {
        this(context, null);
    }

    /** Holds no native instance, so there is nothing to free. */
    public void release() {
    }
}
