/*
 * Stand-in for LibVLC's org.videolan.libvlc.util.VLCVideoLayout, the view that the video surface
 * is attached to. The stand-in player draws nothing, so it is an empty FrameLayout that layouts
 * can inflate.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {

    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
