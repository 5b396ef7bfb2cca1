// Stand-in for libVLC's IMedia: a media and the statistics of its playback.
package org.videolan.libvlc.interfaces;

public interface IMedia {

    Stats getStats();

    void release();

    /** Playback counters; the stand-in counts only the bytes it read. */
    class Stats {
        public final long readBytes;
        public final long demuxReadBytes;
        public final int demuxCorrupted;
        public final int decodedVideo;
        public final int decodedAudio;
        public final int displayedPictures;
        public final float inputBitrate;

        public Stats(long readBytes) {
            this.readBytes = readBytes;
            this.demuxReadBytes = readBytes;
            this.demuxCorrupted = 0;
            this.decodedVideo = 0;
            this.decodedAudio = 0;
            this.displayedPictures = 0;
            this.inputBitrate = 0f;
        }
    }
}
