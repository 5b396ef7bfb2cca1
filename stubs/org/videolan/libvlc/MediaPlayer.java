// Stand-in for libVLC's MediaPlayer, which ships only as Android native code. It plays the
// media's URI in the plainest way: play() opens it (http, https or a file) on a thread of its
// own and reads it to the end, counting the bytes, and sends the player's events as it goes.
// There is no demuxer: the track lists are empty until a caller fills them.
package org.videolan.libvlc;

import android.view.SurfaceView;
import android.view.ViewGroup;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public static class Event {
        /**
         * These type values are not libVLC's event codes, so listeners must compare against these
         * constants, not raw numbers.
         */
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;
        public static final int TimeChanged = 6;
        public static final int LengthChanged = 7;

        public final int type;
        private final long value;

        Event(int type, long value) {
            this.type = type;
            this.value = value;
        }

        public float getBuffering() {
            return value;
        }

        public long getTimeChanged() {
            return value;
        }

        public long getLengthChanged() {
            return value;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** How often, in ms of playing time, a TimeChanged is sent while bytes arrive. */
    private static final long TIME_STEP_MS = 100;

    public final List<TrackDescription> audioTracks = new ArrayList<>();
    public final List<TrackDescription> spuTracks = new ArrayList<>();
    public volatile float rate = 1f;

    private final Object lock = new Object();
    private volatile EventListener listener;
    private Media media;
    // The thread reading the media now; a reader that is no longer current ends after its next
    // read and closes its stream itself (closing it from here could wait on a stalled read).
    private Thread reader;
    private volatile boolean playing;
    private boolean paused;
    private long length = -1;
    // Playing time is anchorMs at anchorNanos, and runs on while playing.
    private long anchorMs;
    private long anchorNanos;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private VLCVideoLayout layout;
    private SurfaceView surface;

    /**
     * The LibVLC argument is ignored; open() reads instance options from the Media's own libVlc
     * instead.
     */
    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    private void send(int type, long value) {
        EventListener l = listener;
        if (l != null) l.onEvent(new Event(type, value));
    }

    public void setMedia(Media media) {
        stop();
        synchronized (lock) {
            this.media = media;
        }
    }

    public IMedia getMedia() {
        synchronized (lock) {
            return media;
        }
    }

    public void play() {
        synchronized (lock) {
            if (media == null) return;
            if (reader != null) {
                if (!paused) return;
                paused = false;
                anchorNanos = System.nanoTime();
                playing = true;
                lock.notifyAll();
            } else {
                Media m = media;
                Thread t = new Thread(() -> read(m), "libvlc-stand-in");
                t.setDaemon(true);
                reader = t;
                paused = false;
                anchorMs = 0;
                t.start();
                return;
            }
        }
        send(Event.Playing, 0);
    }

    public void pause() {
        synchronized (lock) {
            if (reader == null || paused) return;
            anchorMs = timeMs();
            paused = true;
            playing = false;
        }
        send(Event.Paused, 0);
    }

    /**
     * Sends no event, unlike libVLC's player, which reports a Stopped event.
     */
    public void stop() {
        synchronized (lock) {
            reader = null;
            paused = false;
            playing = false;
            lock.notifyAll();
        }
    }

    public void release() {
        stop();
        detachViews();
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isSeekable() {
        synchronized (lock) {
            return length >= 0;
        }
    }

    /**
     * Only moves the clock and reports the new time; the reader keeps reading from where it was,
     * whereas libVLC seeks the stream.
     */
    public void setTime(long ms) {
        synchronized (lock) {
            anchorMs = ms;
            anchorNanos = System.nanoTime();
        }
        send(Event.TimeChanged, ms);
    }

    /**
     * Only stored: timeMs ignores it, so playing time runs at normal speed whatever the rate.
     */
    public void setRate(float rate) {
        this.rate = rate;
    }

    /**
     * Always adds a plain SurfaceView and ignores displayManager, subtitles and textureView.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        this.layout = layout;
        surface = new SurfaceView(layout.getContext());
        layout.addView(surface, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void detachViews() {
        if (layout != null && surface != null) layout.removeView(surface);
        surface = null;
        layout = null;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks.isEmpty() ? null : audioTracks.toArray(new TrackDescription[0]);
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks.isEmpty() ? null : spuTracks.toArray(new TrackDescription[0]);
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setAudioTrack(int id) {
        if (!has(audioTracks, id)) return false;
        audioTrack = id;
        return true;
    }

    public boolean setSpuTrack(int id) {
        if (!has(spuTracks, id)) return false;
        spuTrack = id;
        return true;
    }

    private static boolean has(List<TrackDescription> tracks, int id) {
        for (TrackDescription t : tracks) if (t.id == id) return true;
        return false;
    }

    private long timeMs() {
        return playing ? anchorMs + (System.nanoTime() - anchorNanos) / 1_000_000 : anchorMs;
    }

    private boolean current() {
        return reader == Thread.currentThread();
    }

    private void read(Media m) {
        send(Event.Buffering, 0);
        InputStream in = null;
        try {
            in = open(m);
            byte[] buf = new byte[16 * 1024];
            long sentAt = -1;
            int n;
            while ((n = in.read(buf)) >= 0) {
                boolean first;
                synchronized (lock) {
                    while (paused && current()) lock.wait();
                    if (!current()) return;
                    m.readBytes += n;
                    first = !playing && sentAt < 0;
                    if (first) {
                        playing = true;
                        anchorNanos = System.nanoTime();
                    }
                }
                if (first) send(Event.Playing, 0);
                long now = timeMs();
                if (sentAt < 0 || now - sentAt >= TIME_STEP_MS) {
                    sentAt = now;
                    send(Event.TimeChanged, now);
                }
            }
            if (!finish()) return;
            send(Event.EndReached, 0);
        } catch (IOException | RuntimeException e) {
            if (finish()) send(Event.EncounteredError, 0);
        } catch (InterruptedException e) {
            finish();
        } finally {
            closeQuietly(in);
        }
    }

    /** Ends this reader's turn; false when it was already stopped or replaced. */
    private boolean finish() {
        synchronized (lock) {
            if (!current()) return false;
            reader = null;
            playing = false;
            return true;
        }
    }

    private InputStream open(Media m) throws IOException {
        String scheme = m.uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            File f = new File(m.uri.getPath());
            InputStream in = new FileInputStream(f);
            synchronized (lock) {
                length = f.length();
            }
            return in;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(m.uri.toString()).openConnection();
        List<String> options = new ArrayList<>(m.libVlc.options);
        options.addAll(m.options);
        for (String o : options) {
            String bare = o.replaceFirst("^(:|--)", "");
            if (bare.startsWith("http-user-agent=")) {
                conn.setRequestProperty("User-Agent", bare.substring(16));
            } else if (bare.startsWith("http-referrer=")) {
                conn.setRequestProperty("Referer", bare.substring(14));
            } else if (bare.startsWith("http-header=") && bare.indexOf(": ") > 12) {
                int colon = bare.indexOf(": ");
                conn.setRequestProperty(bare.substring(12, colon), bare.substring(colon + 2));
            }
        }
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("http " + code);
        }
        synchronized (lock) {
            // LengthChanged is never sent here, though libVLC reports the length once known; a
            // missing Content-Length gives -1, so isSeekable() is false.
            length = conn.getContentLengthLong();
        }
        return conn.getInputStream();
    }

    private static void closeQuietly(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
