// Stand-in for libVLC's LibVLC, which ships only as Android native code: it keeps the
// instance-wide options that MediaPlayer reads when it opens a stream.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    public void release() {
    }
}
