package com.dorrorio.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * StreamixPlayer — embedded native playback on Android.
 *
 * A libVLC surface is placed behind the WebView, at the coordinates the web
 * layer reports, so the web chrome draws on top of the video. The web layer
 * keeps control of the player logic; this class is a thin media sink plus a
 * few window responsibilities (immersive mode, screen-on, surface lifecycle)
 * that only the native side can perform.
 */
@CapacitorPlugin(name = "StreamixPlayer")
public class StreamixPlayerPlugin extends Plugin {

    // Default live buffer; the web layer may override it with "bufferMs".
    private static final long LIVE_CACHING_MS = 3000;
    // VOD gets a small fixed lead; the web layer seeks to a saved position.
    private static final int VOD_CACHING_MS = 1000;
    private static final long STATS_EVERY_MS = 1000;
    // Throttle for the timeline events sent to the web layer.
    private static final long TIME_EVERY_MS = 1000;
    // Opaque WebView background used whenever no video is showing through it.
    private static final int OPAQUE_BG = 0xFF0B1013;

    private LibVLC libVlc;
    private MediaPlayer player;
    private VLCVideoLayout videoLayout;
    private FrameLayout host;

    // Whether the WebView background is transparent right now. Tracked so the
    // background is only rewritten when it changes.
    private boolean transparentWebView = false;

    // Audio focus state.
    private boolean hasFocus = false;
    private boolean pausedByFocusLoss = false;
    // Paused because the activity left the screen. Tracked separately from
    // focus loss so resume never un-pauses a user who had paused in-app.
    private boolean pausedByBackground = false;
    private AudioFocusRequest focusRequest;
    // One listener instance, so the pre-O abandon call matches the request.
    private final AudioManager.OnAudioFocusChangeListener focusListener = this::onAudioFocusChange;

    private long lastStatsAt = 0;
    private volatile long lastTimeAt = 0;

    private void keepScreenOn(boolean on) {
        getActivity().runOnUiThread(() -> {
            if (on) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Request permanent media focus (AUDIOFOCUS_GAIN); the listener pauses on
     * any loss and resumes on regain if the loss was what paused us.
     */
    private void requestAudioFocus() {
        if (hasFocus) return;
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
            // On denial hasFocus stays false, so the next play() or load() asks again. Playback
            // starts either way.
            hasFocus = am.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            hasFocus = am.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    private void abandonAudioFocus() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusRequest is null when focus was never requested on O+, and then the abandon call
            // is skipped.
            if (focusRequest != null) am.abandonAudioFocusRequest(focusRequest);
        } else {
            am.abandonAudioFocus(focusListener);
        }
        hasFocus = false;
        focusRequest = null;
    }

    private void onAudioFocusChange(int change) {
        if (player == null) return;
        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS:
            // Transient and can-duck losses pause just like a permanent loss; the player is never
            // ducked.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Only a pause made here is flagged, so a player the user had paused stays paused
                // when focus returns.
                if (player.isPlaying()) {
                    pausedByFocusLoss = true;
                    player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (pausedByFocusLoss) {
                    pausedByFocusLoss = false;
                    player.play();
                }
                break;
        }
    }

    /**
     * Enter/leave immersive (hide system bars). Called when the web layer enters
     * or leaves the player view, so the HUD feels like a real player.
     */
    private void applyImmersive(boolean on) {
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController c = window.getInsetsController();
                if (c == null) return;
                if (on) {
                    c.hide(WindowInsets.Type.systemBars());
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    c.show(WindowInsets.Type.systemBars());
                }
            } else {
                View decor = window.getDecorView();
                @SuppressWarnings("deprecation")
                int flags = on
                        ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                        : View.SYSTEM_UI_FLAG_VISIBLE;
                decor.setSystemUiVisibility(flags);
            }
        });
    }

    @PluginMethod
    public void setImmersive(PluginCall call) {
        applyImmersive(Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve();
    }

    @PluginMethod
    public void setAwake(PluginCall call) {
        keepScreenOn(Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve();
    }

    // Pause whenever the activity leaves the foreground (home button, task
    // switch). No background playback.
    @Override
    protected void handleOnPause() {
        // The flag is set only when this pause actually stopped playback.
        if (player != null && player.isPlaying()) {
            pausedByBackground = true;
            player.pause();
        }
        keepScreenOn(false);
        super.handleOnPause();
    }

    // Resume only our own backgrounded pause — never un-pause an in-app pause.
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        if (pausedByBackground && player != null) {
            pausedByBackground = false;
            player.play();
            // The screen-on flag is restored only along with the resumed playback.
            keepScreenOn(true);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Stop, detach, then release, and all before libVlc is released, because the player was
        // created from it.
        if (player != null) {
            player.stop();
            player.detachViews();
            player.release();
            player = null;
        }
        if (libVlc != null) {
            libVlc.release();
            libVlc = null;
        }
        if (relay != null) {
            relay.shutdown();
            relay = null;
        }
        abandonAudioFocus();
        super.handleOnDestroy();
    }

    // Loopback relay; created on demand, shut down with the plugin.
    private OneConnectionRelay relay;

    /**
     * Synchronized so that concurrent first uses create only one relay.
     */
    private synchronized OneConnectionRelay relay() {
        if (relay == null) relay = new OneConnectionRelay();
        return relay;
    }

    private static Map<String, String> headerMap(JSObject headers) {
        Map<String, String> out = new LinkedHashMap<>();
        if (headers == null) return out;
        Iterator<String> it = headers.keys();
        while (it.hasNext()) {
            String k = it.next();
            // An entry whose value cannot be read is skipped; the rest are kept.
            try {
                out.put(k, headers.getString(k));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private ArrayList<String> vlcOptions(String userAgent) {
        ArrayList<String> o = new ArrayList<>();
        // These are instance-wide defaults. Each media set in load() adds its own
        // :network-caching, which applies to that media.
        o.add("--network-caching=2500"); // ms
        o.add("--file-caching=1500");
        if (userAgent != null && !userAgent.isEmpty()) {
            // The web layer passes the user agent to present to the server.
            o.add("--http-user-agent=" + userAgent);
        }
        o.add("--http-reconnect"); // survive brief drops of long-lived live streams
        o.add("--no-video-title-show");
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            o.add("-q"); // keep VLC's own log quiet in debuggable builds
        }
        return o;
    }

    /**
     * Attach libVLC's media statistics to an event. Used for error events and,
     * rate-limited, for time events; any failure is swallowed.
     */
    private void attachStats(JSObject data) {
        try {
            // The field is copied to a local so that a player nulled by handleOnDestroy() between
            // the check and the use does not throw.
            MediaPlayer p = player;
            IMedia m = p == null ? null : p.getMedia();
            if (m == null) return;
            try {
                IMedia.Stats s = m.getStats();
                if (s != null) {
                    data.put("readBytes", s.readBytes);
                    data.put("demuxReadBytes", s.demuxReadBytes);
                    data.put("demuxCorrupted", s.demuxCorrupted);
                    data.put("decodedVideo", s.decodedVideo);
                    data.put("decodedAudio", s.decodedAudio);
                    data.put("displayedPictures", s.displayedPictures);
                    data.put("inputBitrate", s.inputBitrate);
                }
            } finally {
                // Releasing the IMedia returned by getMedia() happens in finally, so it runs even
                // when getStats() throws.
                m.release();
            }
        } catch (Throwable ignored) {
            // Diagnostics must never turn into a crash.
        }
    }

    /**
     * Synchronized with the null check, so concurrent loads create one LibVLC and one player.
     */
    private synchronized void ensurePlayer(String userAgent) {
        if (player != null) return;
        // libVlc is created once, so the user agent from the first load stays the instance-wide
        // one. Later loads can still set it per media through the headers.
        libVlc = new LibVLC(getContext(), vlcOptions(userAgent));
        player = new MediaPlayer(libVlc);
        player.setEventListener(ev -> {
            JSObject data = new JSObject();
            switch (ev.type) {
                case MediaPlayer.Event.Playing:
                    data.put("state", "playing");
                    break;
                case MediaPlayer.Event.Paused:
                    data.put("state", "paused");
                    break;
                case MediaPlayer.Event.Buffering:
                    data.put("state", "buffering");
                    data.put("buffered", ev.getBuffering());
                    break;
                case MediaPlayer.Event.EndReached:
                    data.put("state", "ended");
                    break;
                case MediaPlayer.Event.EncounteredError:
                    data.put("state", "error");
                    attachStats(data);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    // Coalesce to ~1Hz here, in the callback, before anything
                    // reaches the bridge.
                    long nowT = SystemClock.uptimeMillis();
                    // The zero check lets the first time event after load() or seek() through at
                    // once. After that, events closer than TIME_EVERY_MS are dropped: with the
                    // last one sent at 10400, an event at 11100 is dropped (700 < 1000) and one at
                    // 11450 is sent.
                    if (lastTimeAt != 0 && nowT - lastTimeAt < TIME_EVERY_MS) return;
                    lastTimeAt = nowT;
                    data.put("state", "time");
                    data.put("timeMs", ev.getTimeChanged());
                    // Stats are rate-limited separately to ~1Hz.
                    long nowS = SystemClock.uptimeMillis();
                    // lastStatsAt is never reset, so after a load or seek the first time event
                    // carries stats only if a full second has passed since stats were last
                    // attached.
                    if (nowS - lastStatsAt >= STATS_EVERY_MS) {
                        lastStatsAt = nowS;
                        attachStats(data);
                    }
                    break;
                case MediaPlayer.Event.LengthChanged:
                    data.put("state", "length");
                    data.put("lengthMs", ev.getLengthChanged());
                    break;
                default:
                    return;
            }
            // Event types not handled above return early and never reach the web layer.
            notifyListeners("playerEvent", data);
        });
    }

    private void ensureSurface() {
        if (videoLayout != null) return;
        getActivity().runOnUiThread(() -> {
            // Checked again on the UI thread because setBounds() and load() can each post a
            // creation before the first one has run.
            if (videoLayout != null) return;
            View webView = getBridge().getWebView();
            ViewGroup root = (ViewGroup) webView.getParent();

            videoLayout = new VLCVideoLayout(getContext());
            videoLayout.setBackgroundColor(Color.BLACK);

            host = new FrameLayout(getContext());
            host.setBackgroundColor(Color.TRANSPARENT); // web layer owns the chrome
            host.addView(videoLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
            // Index 0 puts the host first among the WebView's siblings, so it is drawn behind the
            // WebView and shows only where the WebView is transparent.
            root.addView(host, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

            // The host stays hidden until load() reveals it, so an early setBounds() only sizes
            // it.
            host.setVisibility(View.GONE);
        });
    }

    /**
     * Switch the WebView background between transparent (so the video behind
     * it shows through) and opaque.
     */
    private void webViewIsWindow(boolean on) {
        // Skips redundant background writes. In this class it is called only from UI-thread
        // lambdas.
        if (transparentWebView == on) return;
        transparentWebView = on;
        getBridge().getWebView().setBackgroundColor(on ? Color.TRANSPARENT : OPAQUE_BG);
    }

    /**
     * What the platform can decode, read from MediaCodecList (ALL_CODECS), so
     * the web layer can choose its profiles.
     */
    @PluginMethod
    public void capabilities(PluginCall call) {
        // Insertion-ordered so the payload is stable across calls.
        Map<String, JSObject> byMime = new LinkedHashMap<>();
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    // The type is lowercased, so decoders reporting different casing share one
                    // entry.
                    String mime = type.toLowerCase();
                    JSObject entry = byMime.get(mime);
                    if (entry == null) {
                        entry = new JSObject();
                        entry.put("mime", mime);
                        entry.put("hardware", false);
                        entry.put("decoders", new JSArray());
                        byMime.put(mime, entry);
                    }
                    // Google's reference decoders are software; everything else
                    // is counted as hardware.
                    boolean hw = !(info.getName().startsWith("OMX.google.")
                                || info.getName().startsWith("c2.android."));
                    if (hw) entry.put("hardware", true);
                    try { ((JSArray) entry.get("decoders")).put(info.getName()); } catch (JSONException ignored) {}
                }
            }
        } catch (Exception e) {
            // On failure nothing partial is returned; the call is rejected.
            call.reject("could not read the platform codec list: " + e.getMessage());
            return;
        }
        JSObject out = new JSObject();
        JSArray codecs = new JSArray();
        for (JSObject entry : byMime.values()) codecs.put(entry);
        out.put("codecs", codecs);
        // libVLC can decode in software when no hardware decoder fits.
        out.put("engine", "libvlc");
        out.put("softwareFallback", true);
        call.resolve(out);
    }

    @PluginMethod
    public void load(PluginCall call) {
        // A new title is about to repopulate the timeline; re-open the gate so
        // it is not stuck waiting out the previous 1Hz window.
        lastTimeAt = 0;
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }
        // This user agent is used when the web layer sends none.
        String userAgent = call.getString("userAgent", "VLC/3.0.20 LibVLC/3.0.20");
        long startAtMs = PluginArgs.longOf(call, "startAtMs", 0L);
        boolean live = Boolean.TRUE.equals(call.getBoolean("live", false));
        boolean software = Boolean.TRUE.equals(call.getBoolean("software", false));
        // Live buffer from the web layer; clamped below.
        long liveBufferMs = PluginArgs.longOf(call, "bufferMs", LIVE_CACHING_MS);
        JSObject headers = call.getObject("headers", new JSObject());
        // Whether the web layer allows playing through the loopback relay.
        boolean relayed = !Boolean.FALSE.equals(call.getBoolean("relay", true));

        try {
            ensurePlayer(userAgent);
        } catch (Throwable t) {
            // Catches LinkageError too — an uncaught Error here would crash the app.
            call.reject("libVLC could not be loaded on this device: " + t);
            return;
        }
        // ensureSurface() posts its work to the UI thread before the lambda below is posted, so by
        // the time that lambda runs, videoLayout and host exist.
        ensureSurface();

        getActivity().runOnUiThread(() -> {
            try {
                // Reveal the host; it is hidden again by stop().
                if (host != null) host.setVisibility(View.VISIBLE);
                // A load is what shows the surface, so the WebView goes
                // transparent here; stop() makes it opaque again.
                webViewIsWindow(true);
                // Detaching first means a second load on the same player does not attach the views
                // twice.
                player.detachViews();
                // Passing false for the texture-view flag makes libVLC render into a SurfaceView,
                // which ambient() looks up with findSurface() and reads with PixelCopy.
                player.attachViews(videoLayout, null, true, false);
                String toPlay = url;
                if (relayed && OneConnectionRelay.eligible(url)) {
                    try {
                        toPlay = relay().wrap(url, userAgent, headerMap(headers));
                    } catch (Throwable t) {
                        // Relay failing degrades to direct playback.
                        toPlay = url;
                    }
                } else if (relay != null) {
                    // Switching to the direct path releases the relay.
                    relay.release();
                }
                // If wrap() threw, toPlay is still url, so this is false and the headers below go
                // straight to libVLC.
                boolean viaRelay = !toPlay.equals(url);

                Media media = new Media(libVlc, Uri.parse(toPlay));
                if (live) {
                    media.addOption(":network-caching="
                        + Math.max(1500L, Math.min(60000L, liveBufferMs)));
                }
                if (!live) {
                    media.addOption(":network-caching=" + VOD_CACHING_MS);
                    if (startAtMs > 0) {
                        // start-time takes whole seconds, so the milliseconds are truncated: 90500
                        // becomes 90, and anything under 1000 becomes 0.
                        media.addOption(":start-time=" + (startAtMs / 1000));
                    }
                }
                if (software) {
                    // Force software decoding.
                    media.setHWDecoderEnabled(false, false);
                    media.addOption(":avcodec-hw=none");
                    media.addOption(":avcodec-threads=0");
                } else {
                    media.setHWDecoderEnabled(true, false);
                }
                // Forward the provider headers only on the direct path; the
                // relay already received them.
                if (headers != null && !viaRelay) {
                    Iterator<String> it = headers.keys();
                    while (it.hasNext()) {
                        String name = it.next();
                        String value = headers.getString(name);
                        // User-Agent and Referer/Referrer go to libVLC's dedicated options; the
                        // match ignores case, and every other header is sent as a raw header line.
                        if (name.equalsIgnoreCase("User-Agent")) {
                            media.addOption(":http-user-agent=" + value);
                        } else if (name.equalsIgnoreCase("Referer") || name.equalsIgnoreCase("Referrer")) {
                            media.addOption(":http-referrer=" + value);
                        } else {
                            media.addOption(":http-header=" + name + ": " + value);
                        }
                    }
                }
                player.setMedia(media);
                // Once setMedia() returns, the player keeps its own reference, so this drops only
                // the local one.
                media.release();

                requestAudioFocus();
                keepScreenOn(true);
                player.play();
                // Live titles are positioned after play() with setTime() in milliseconds, not with
                // the start-time option used for VOD.
                if (live && startAtMs > 0) {
                    player.setTime(startAtMs);
                }
                call.resolve();
            } catch (Exception e) {
                call.reject("native playback failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        requestAudioFocus();
        keepScreenOn(true);
        // An explicit play supersedes focus loss — the user wants it now.
        pausedByFocusLoss = false;
        if (player != null) player.play();
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        if (player != null) player.pause();
        call.resolve();
    }

    @PluginMethod
    public void seek(PluginCall call) {
        // Re-open the timeline gate so the new position is reported promptly.
        lastTimeAt = 0;
        // Negative targets are clamped to the start.
        long ms = Math.max(0L, PluginArgs.longOf(call, "timeMs", 0L));
        getActivity().runOnUiThread(() -> {
            // Media that can't seek ignores the request.
            if (player != null && player.isSeekable()) player.setTime(ms);
        });
        // This resolves before the posted seek has run.
        call.resolve();
    }

    @PluginMethod
    public void setRate(PluginCall call) {
        Double rate = call.getDouble("rate", 1.0);
        if (player != null) player.setRate(rate.floatValue());
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (player != null) {
                player.stop();
                player.detachViews();
            }
            // release() here, unlike shutdown() in handleOnDestroy(), leaves the field set, so
            // relay() hands back the same instance on the next load.
            if (relay != null) relay.release();
            if (host != null) host.setVisibility(View.GONE);
            webViewIsWindow(false);
            keepScreenOn(false);
            abandonAudioFocus();
            // The call resolves only after the surface is hidden and the WebView is opaque again.
            call.resolve();
        });
    }

    /**
     * Position the native surface over a rect given in CSS pixels (the web layer
     * reports its player box). Converted to device pixels here.
     */
    @PluginMethod
    public void setBounds(PluginCall call) {
        double x = call.getDouble("x", 0d);
        double y = call.getDouble("y", 0d);
        double w = call.getDouble("width", 0d);
        double h = call.getDouble("height", 0d);
        ensureSurface();
        getActivity().runOnUiThread(() -> {
            if (host == null) return;
            float density = getContext().getResources().getDisplayMetrics().density;
            int px = (int) (x * density);
            int py = (int) (y * density);
            // Sizes are at least 1 px. With density 2.75, a width of 360 becomes 990 px, and x =
            // 10.5 truncates to 28.
            int pw = Math.max(1, (int) (w * density));
            int ph = Math.max(1, (int) (h * density));
            // The rect is in the WebView's own space, but the host is a sibling
            // of the WebView, so offset by the WebView's top-left.
            View webView = getBridge().getWebView();
            int offX = webView == null ? 0 : webView.getLeft();
            int offY = webView == null ? 0 : webView.getTop();
            px += offX;
            py += offY;
            ViewGroup.LayoutParams current = host.getLayoutParams();
            // Position with margins when the layout params support them,
            // otherwise with padding. Padding is zeroed in the margin branch so
            // no stale offset is left behind.
            if (current instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) current;
                lp.width = pw;
                lp.height = ph;
                lp.leftMargin = px;
                lp.topMargin = py;
                host.setPadding(0, 0, 0, 0);
                host.setLayoutParams(lp);
            } else {
                current.width = pw;
                current.height = ph;
                host.setLayoutParams(current);
                // Without margin support, the offset is applied as padding inside a box of size pw
                // x ph.
                host.setPadding(px, py, 0, 0);
            }
            host.requestLayout();
            call.resolve();
        });
    }

    /**
     * Report available audio and subtitle (SPU) tracks so the web layer can
     * draw its track sheets.
     */
    @PluginMethod
    public void tracks(PluginCall call) {
        JSObject out = new JSObject();
        JSArray audio = new JSArray();
        JSArray subs = new JSArray();
        if (player != null) {
            MediaPlayer.TrackDescription[] a = player.getAudioTracks();
            if (a != null) {
                for (MediaPlayer.TrackDescription t : a) {
                    JSObject o = new JSObject();
                    o.put("id", t.id);
                    // Falls back to the numeric id when the track has no name.
                    o.put("label", t.name != null ? t.name : String.valueOf(t.id));
                    audio.put(o);
                }
            }
            MediaPlayer.TrackDescription[] s = player.getSpuTracks();
            if (s != null) {
                for (MediaPlayer.TrackDescription t : s) {
                    JSObject o = new JSObject();
                    o.put("id", t.id);
                    o.put("label", t.name != null ? t.name : String.valueOf(t.id));
                    subs.put(o);
                }
            }
            out.put("audioSelected", player.getAudioTrack());
            out.put("subtitleSelected", player.getSpuTrack());
        }
        out.put("audio", audio);
        out.put("subtitles", subs);
        call.resolve(out);
    }

    /**
     * Average colour of the left and right edges of the current video frame,
     * read with PixelCopy into a small bitmap.
     *
     * When the frame cannot be read, the result is lit:false with a reason.
     */
    @PluginMethod
    public void ambient(PluginCall call) {
        // PixelCopy needs API 24 (N); older devices always get unlit("api").
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            call.resolve(unlit("api"));
            return;
        }
        // Fields are copied to finals because the checks below and the UI-thread lambda must see
        // the same objects.
        final MediaPlayer mp = player;
        final VLCVideoLayout layout = videoLayout;
        if (mp == null || layout == null || !mp.isPlaying()) {
            call.resolve(unlit("idle"));
            return;
        }
        // Nothing to measure while the player host is hidden.
        if (host == null || host.getVisibility() != View.VISIBLE) {
            call.resolve(unlit("hidden"));
            return;
        }
        getActivity().runOnUiThread(() -> {
            final SurfaceView sv = findSurface(layout);
            if (sv == null || sv.getHolder().getSurface() == null
                    || !sv.getHolder().getSurface().isValid()
                    || sv.getWidth() == 0 || sv.getHeight() == 0) {
                call.resolve(unlit("nosurface"));
                return;
            }
            // Small target bitmap; it only needs to carry the edges' average.
            final Bitmap shot = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
            try {
                PixelCopy.request(sv, shot, res -> {
                    try {
                        if (res != PixelCopy.SUCCESS) {
                            // The PixelCopy result code is appended, giving reasons such as "copy"
                            // followed by the code.
                            call.resolve(unlit("copy" + res));
                            return;
                        }
                        call.resolve(edgeShade(shot));
                    } catch (Throwable t) {
                        call.resolve(unlit("read"));
                    } finally {
                        // Recycled in finally, after the result has been built, whatever the copy
                        // outcome.
                        shot.recycle();
                    }
                }, new Handler(Looper.getMainLooper()));
            } catch (Throwable t) {
                // The callback never runs when request() throws, so the bitmap has to be recycled
                // here.
                shot.recycle();
                call.resolve(unlit("refused"));
            }
        });
    }

    private static JSObject unlit(String why) {
        JSObject o = new JSObject();
        o.put("lit", false);
        o.put("why", why);
        return o;
    }

    /** Mean colour of the outer eighth on each side of the bitmap. */
    private static JSObject edgeShade(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        // For the 32-wide bitmap, band = round(32 / 8) = 4, so columns 0-3 and 28-31 over 18 rows
        // give 144 samples. With a width of 1, the single column is counted twice.
        int band = Math.max(1, Math.round(w / 8f));
        long r = 0, g = 0, bl = 0, n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < band; x++) {
                for (int px : new int[] { x, w - 1 - x }) {
                    int c = b.getPixel(px, y);
                    // Alpha is ignored; only RGB is averaged.
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    bl += c & 0xFF;
                    n++;
                }
            }
        }
        // n is zero only when the bitmap has no rows.
        if (n == 0) return unlit("empty");
        JSObject o = new JSObject();
        o.put("lit", true);
        o.put("r", (int) (r / n));
        o.put("g", (int) (g / n));
        o.put("b", (int) (bl / n));
        return o;
    }

    private static SurfaceView findSurface(View v) {
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                SurfaceView found = findSurface(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @PluginMethod
    public void selectTrack(PluginCall call) {
        String type = call.getString("type", "audio");
        // A missing id sends -1 to the player.
        Integer id = call.getInt("id", -1);
        if (player != null && id != null) {
            // Any type other than "subtitle", including a missing one, selects an audio track.
            if ("subtitle".equals(type)) player.setSpuTrack(id);
            else player.setAudioTrack(id);
        }
        call.resolve();
    }
}
