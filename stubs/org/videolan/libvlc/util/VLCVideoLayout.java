// Stand-in for libVLC's VLCVideoLayout: the frame that holds the surface the video is drawn on.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
