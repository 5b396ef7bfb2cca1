// Stand-in for libVLC's Media: a URI and its per-media options (":name=value").
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    final LibVLC libVlc;
    public final Uri uri;
    public final List<String> options = new ArrayList<>();
    public boolean hardwareDecoding = true;
    volatile long readBytes;

    public Media(LibVLC libVlc, Uri uri) {
        this.libVlc = libVlc;
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    /**
     * Only records enabled and ignores force; libVLC's Media turns both into decoder options.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hardwareDecoding = enabled;
    }

    @Override
    public Stats getStats() {
        return new Stats(readBytes);
    }

    @Override
    public void release() {
    }
}
