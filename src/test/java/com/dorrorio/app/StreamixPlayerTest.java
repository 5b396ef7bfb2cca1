/*
 * Tests the StreamixPlayer plugin and OneConnectionRelay, reading libvlc's Media and MediaPlayer
 * fields such as options, rate and track lists directly. Streams come from a local server that
 * writes 1000-byte chunks at a set gap and records each request's headers. Player events come
 * through one playerEvent listener opened by the first load. The plugin's private player and host
 * fields are read by reflection. The last two tests drive the relay against a raw-socket upstream
 * that logs opens, Range lines and closes in one shared list, so the order of entries shows
 * whether upstream connections overlapped.
 */
package com.dorrorio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.sun.net.httpserver.Headers;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamixPlayerTest extends AppHarness {

    /** Request headers of each connection the stream server saw. */
    private final List<Headers> requests = new CopyOnWriteArrayList<>();
    /**
     * playerEvent listener id, created by the first load and reused, so events from every later
     * load land in the same list.
     */
    private String events;

    /** A stream of chunks of 1000 bytes, gapMs apart, with its length. */
    private String stream(int chunks, long gapMs) throws Exception {
        return serve(ex -> {
            requests.add(ex.getRequestHeaders());
            // Content-Length is declared up front as chunks × 1000; an interrupt during a gap ends
            // the body early.
            ex.sendResponseHeaders(200, chunks * 1000L);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < chunks; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    try {
                        Thread.sleep(gapMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
    }

    /**
     * The state field of each collected event, in arrival order.
     */
    private List<String> states() {
        List<String> out = new ArrayList<>();
        for (JSONObject e : events(events)) out.add(e.optString("state"));
        return out;
    }

    private void waitState(String state) {
        waitFor(state, () -> states().contains(state));
    }

    private MediaPlayer player() {
        // The plugin's private player; tests check its rate, tracks, playing flag and current
        // media through it.
        return ReflectionHelpers.getField(activity.getBridge().getPlugin("StreamixPlayer").getInstance(), "player");
    }

    private Media media() {
        return (Media) player().getMedia();
    }

    private View host() {
        // The plugin's private host view, whose visibility and layout params show where and
        // whether video is placed.
        return ReflectionHelpers.getField(activity.getBridge().getPlugin("StreamixPlayer").getInstance(), "host");
    }

    private JSONObject load(String options) {
        // The listener is opened before the first load, so no event from that load is missed.
        events = events == null ? listen("StreamixPlayer", "playerEvent") : events;
        return call("StreamixPlayer", "load", options);
    }

    private AudioManager audio() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    private boolean screenOn() {
        // FLAG_KEEP_SCREEN_ON on the window, which playback and setAwake set and clear.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void loadPlaysAStreamBehindTheWebViewToTheEnd() throws Exception {
        // Five chunks 150 ms apart make 5000 bytes over about 750 ms. The main looper is advanced
        // one second so timed updates fire. The expected order is buffering, playing, two time
        // events, then ended.
        String url = stream(5, 150) + "/film.mkv";
        assertTrue(load("{\"url\":\"" + url + "\",\"relay\":false,\"userAgent\":\"UA/1\","
                + "\"headers\":{\"X-Token\":\"t1\",\"Referer\":\"https://site/\"}}").optBoolean("success"));
        waitFor("first time", () -> states().contains("time"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitState("ended");
        List<String> s = states();
        assertEquals(List.of("buffering", "playing", "time", "time", "ended"), s);
        assertEquals(5000, media().getStats().readBytes);
        // With relay false the player fetches the URL itself, so the server sees the user agent
        // and headers given to load.
        Headers h = requests.get(0);
        assertEquals("UA/1", h.getFirst("User-Agent"));
        assertEquals("t1", h.getFirst("X-Token"));
        assertEquals("https://site/", h.getFirst("Referer"));
        // Playback shows the host, makes the WebView background transparent so video behind it
        // shows, requests audio focus and keeps the screen on.
        assertEquals(View.VISIBLE, host().getVisibility());
        assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());
        assertNotNull(shadowOf(audio()).getLastAudioFocusRequest());
        assertTrue(screenOn());
    }

    @Test
    public void loadWithoutUrlRejectsAndAnUnreachableOneErrs() throws Exception {
        // A load with no url is rejected. The port comes from a ServerSocket that has already
        // closed, so nothing listens on it; the load gives an error event with 0 bytes read.
        assertEquals("url is required", load("{}").getJSONObject("error").getString("message"));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        load("{\"url\":\"http://127.0.0.1:" + port + "/x.ts\"}");
        waitState("error");
        JSONObject error = events(events).get(states().indexOf("error"));
        assertEquals(0, error.getInt("readBytes"));
    }

    @Test
    public void loadOptionsForLiveVodAndSoftware() throws Exception {
        String url = stream(1, 0);
        // A live bufferMs of 200 still yields 1500 ms of network caching, and startAtMs 7000
        // appears as a time event at 7000.
        load("{\"url\":\"" + url + "/a.ts\",\"live\":true,\"bufferMs\":200,\"startAtMs\":7000}");
        waitFor("start", () -> events(events).stream().anyMatch(e -> e.optLong("timeMs") == 7000));
        assertTrue(media().options.contains(":network-caching=1500"));
        load("{\"url\":\"" + url + "/a.ts\",\"live\":true,\"bufferMs\":\"90000.5\"}");
        // A string bufferMs of "90000.5" is parsed and capped at 60000.
        assertTrue(media().options.contains(":network-caching=60000"));
        load("{\"url\":\"" + url + "/b.mp4\",\"startAtMs\":\"90500\",\"software\":true}");
        // The non-live mp4 gets 1000 ms caching, and startAtMs "90500" becomes start-time=90 whole
        // seconds. software adds avcodec-hw=none and threads=0 and turns hardware decoding off.
        assertEquals(List.of(":network-caching=1000", ":start-time=90", ":avcodec-hw=none", ":avcodec-threads=0"),
                media().options);
        assertFalse(media().hardwareDecoding);
    }

    @Test
    public void controlsFromThePage() throws Exception {
        load("{\"url\":\"" + stream(200, 20) + "/a.mkv\",\"relay\":false}");
        waitState("playing");
        ok("StreamixPlayer", "pause", "{}");
        waitState("paused");
        assertFalse(player().isPlaying());
        ok("StreamixPlayer", "play", "{}");
        waitFor("playing again", () -> player().isPlaying());
        // A negative seek lands at 0, seen as a time event with timeMs 0.
        ok("StreamixPlayer", "seek", "{\"timeMs\":-5}");
        waitFor("seek", () -> events(events).stream().anyMatch(e -> "time".equals(e.optString("state")) && e.optLong("timeMs") == 0));
        ok("StreamixPlayer", "setRate", "{\"rate\":1.5}");
        assertEquals(1.5f, player().rate, 0f);
        // Stop undoes what playback set: the host is GONE, the WebView gets its opaque background
        // back, focus is abandoned and keep-screen-on is cleared.
        ok("StreamixPlayer", "stop", "{}");
        assertFalse(player().isPlaying());
        assertEquals(View.GONE, host().getVisibility());
        assertEquals(0xFF0B1013, shadowOf(webView).getBackgroundColor());
        assertNotNull(shadowOf(audio()).getLastAbandonedAudioFocusRequest());
        assertFalse(screenOn());
    }

    @Test
    public void focusAndBackgroundResumeOnlyTheirOwnPauses() throws Exception {
        load("{\"url\":\"" + stream(300, 20) + "/a.mkv\",\"relay\":false}");
        waitState("playing");
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().listener;
        // A transient focus loss pauses and a regain resumes; an activity pause and resume through
        // the controller do the same.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player().isPlaying());
        controller.pause();
        assertFalse(player().isPlaying());
        controller.resume();
        assertTrue(player().isPlaying());

        // After the page pauses, neither a regain after full loss nor an activity resume restarts
        // playback, so automatic resumes only undo the pauses they caused.
        ok("StreamixPlayer", "pause", "{}");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        controller.pause();
        controller.resume();
        assertFalse(player().isPlaying());
    }

    @Test
    public void setBoundsTurnsCssPixelsIntoDevicePixelsOffsetByTheWebView() throws Exception {
        ok("StreamixPlayer", "setBounds", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        webView.setLeft(5);
        webView.setTop(7);
        // Each CSS value is multiplied by density, truncated, then offset by the WebView's left
        // and top: x 10.5 gives (int)(10.5 × d) + 5. A height of 0 becomes 1 pixel, and setBounds
        // alone leaves the host GONE.
        ok("StreamixPlayer", "setBounds", "{\"x\":10.5,\"y\":20,\"width\":360,\"height\":0}");
        float d = activity.getResources().getDisplayMetrics().density;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) host().getLayoutParams();
        assertEquals((int) (10.5 * d) + 5, lp.leftMargin);
        assertEquals((int) (20 * d) + 7, lp.topMargin);
        assertEquals((int) (360 * d), lp.width);
        assertEquals(1, lp.height);
        assertEquals(View.GONE, host().getVisibility());
    }

    @Test
    public void tracksAreListedAndSelected() throws Exception {
        load("{\"url\":\"" + stream(1, 0) + "/a.mkv\"}");
        // Tracks are added to the player's lists after load. selectTrack with no type picks audio.
        // A track with a null name is labelled by its id, "2".
        player().audioTracks.add(new MediaPlayer.TrackDescription(1, "English"));
        player().audioTracks.add(new MediaPlayer.TrackDescription(2, null));
        player().spuTracks.add(new MediaPlayer.TrackDescription(3, "Deutsch"));
        ok("StreamixPlayer", "selectTrack", "{\"type\":\"subtitle\",\"id\":3}");
        ok("StreamixPlayer", "selectTrack", "{\"id\":2}");
        JSONObject t = ok("StreamixPlayer", "tracks", "{}");
        assertEquals("[{\"id\":1,\"label\":\"English\"},{\"id\":2,\"label\":\"2\"}]", t.getJSONArray("audio").toString());
        assertEquals("Deutsch", t.getJSONArray("subtitles").getJSONObject(0).getString("label"));
        assertEquals(2, t.getInt("audioSelected"));
        assertEquals(3, t.getInt("subtitleSelected"));
    }

    @Test
    public void ambientReasonsAndEdgeShade() throws Exception {
        // ambient explains why it is off: idle before any load, nosurface while playing here, and
        // hidden once the host is GONE.
        assertEquals("idle", ok("StreamixPlayer", "ambient", "{}").getString("why"));
        load("{\"url\":\"" + stream(300, 20) + "/a.mkv\",\"relay\":false}");
        waitState("playing");
        assertEquals("nosurface", ok("StreamixPlayer", "ambient", "{}").getString("why"));
        activity.runOnUiThread(() -> host().setVisibility(View.GONE));
        assertEquals("hidden", ok("StreamixPlayer", "ambient", "{}").getString("why"));

        // The left half is 0x204060 and the right half 0x6080A0; edgeShade must answer lit with
        // the per-channel mean, (0x20 + 0x60) / 2 = 0x40, then 0x60 and 0x80.
        Bitmap b = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 18; y++) b.setPixel(x, y, x < 16 ? 0xFF204060 : 0xFF6080A0);
        JSONObject shade = ReflectionHelpers.callStaticMethod(StreamixPlayerPlugin.class, "edgeShade",
                ClassParameter.from(Bitmap.class, b));
        assertTrue(shade.getBoolean("lit"));
        assertArrayEquals(new int[] {0x40, 0x60, 0x80}, new int[] {shade.getInt("r"), shade.getInt("g"), shade.getInt("b")});
    }

    @Test
    public void capabilitiesComeFromThePlatformCodecList() throws Exception {
        // Codecs are registered in ShadowMediaCodecList. The answer lists each mime in lower case,
        // so AC3 becomes ac3, with its decoder names. The c2.android decoder counts as software
        // and the OMX.vendor one as hardware.
        codec("c2.android.aac.decoder", "audio/mp4a-latm");
        codec("OMX.vendor.ac3.decoder", "audio/AC3");
        JSONObject c = ok("StreamixPlayer", "capabilities", "{}");
        assertEquals("[{\"mime\":\"audio\\/mp4a-latm\",\"hardware\":false,\"decoders\":[\"c2.android.aac.decoder\"]},"
                + "{\"mime\":\"audio\\/ac3\",\"hardware\":true,\"decoders\":[\"OMX.vendor.ac3.decoder\"]}]",
                c.getJSONArray("codecs").toString());
        assertEquals("libvlc", c.getString("engine"));
    }

    private static void codec(String name, String mime) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(mime, 48000, 2)).build()).build());
    }

    @Test
    public void immersiveAndAwakeFromThePage() {
        // setImmersive false keeps status bars among the requested visible types and true removes
        // them; setAwake with no on field clears keep-screen-on.
        ok("StreamixPlayer", "setImmersive", "{\"on\":false}");
        assertTrue((activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0);
        ok("StreamixPlayer", "setImmersive", "{\"on\":true}");
        assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
        ok("StreamixPlayer", "setAwake", "{\"on\":true}");
        assertTrue(screenOn());
        ok("StreamixPlayer", "setAwake", "{}");
        assertFalse(screenOn());
    }

    @Test
    public void relayedLoadHandsLibVlcALoopbackUrlWithOneUpstreamConnection() throws Exception {
        String url = stream(3, 0) + "/live/1.ts";
        load("{\"url\":\"" + url + "\",\"userAgent\":\"UA/2\",\"headers\":{\"X-Key\":\"k\"}}");
        waitState("ended");
        assertEquals("127.0.0.1", media().uri.getHost());
        assertNotEquals(url, media().uri.toString());
        assertEquals(3000, media().getStats().readBytes);
        assertEquals(1, requests.size());
        assertEquals("UA/2", requests.get(0).getFirst("User-Agent"));
        assertEquals("k", requests.get(0).getFirst("X-Key"));
        assertFalse(media().options.toString().contains("X-Key"));

        // With relay false the source URL goes to libvlc as is; an .m3u8 URL keeps its path, and
        // eligible refuses rtsp and .mpd URLs.
        load("{\"url\":\"" + url + "\",\"relay\":false}");
        assertEquals(url, media().uri.toString());
        load("{\"url\":\"" + url.replace("1.ts", "index.m3u8") + "\"}");
        assertTrue(media().uri.toString().endsWith("/live/index.m3u8"));
        assertFalse(OneConnectionRelay.eligible("rtsp://h/a") || OneConnectionRelay.eligible("https://h/a.mpd"));
    }

    /** An upstream that answers each connection with an endless body and notes when the relay closes it. */
    private final List<String> upstream = new CopyOnWriteArrayList<>();

    private String endlessUpstream() throws Exception {
        // Listens on loopback with a backlog of 8. Each accept waits up to 2 s for the previous
        // connection's thread to end before logging the open. A prompt relay close therefore logs
        // closed before the next open; otherwise the open is marked "while the last is open".
        ServerSocket server = new ServerSocket(0, 8, java.net.InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            Thread last = null;
            for (int n = 1; ; n++) {
                try {
                    Socket s = server.accept();
                    if (last != null) last.join(2000);
                    upstream.add("open " + n + (last != null && last.isAlive() ? " while the last is open" : ""));
                    int id = n;
                    last = new Thread(() -> serveUntilClosed(s, id));
                    last.start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/tv.ts";
    }

    /**
     * Reads request headers up to the blank line and logs any Range line. It answers 206 with a
     * Content-Range only for bytes=100-, sends 500 of the 1 000 000 bytes declared, then blocks
     * until the client closes and logs "closed".
     */
    private void serveUntilClosed(Socket s, int id) {
        try (Socket c = s) {
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
            for (String line; (line = r.readLine()) != null && !line.isEmpty(); ) {
                if (line.startsWith("Range:")) upstream.add(id + " " + line);
            }
            boolean ranged = upstream.contains(id + " Range: bytes=100-");
            OutputStream out = c.getOutputStream();
            out.write(((ranged ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 100-999999/1000000\r\n"
                    : "HTTP/1.1 200 OK\r\n") + "Content-Type: video/mp2t\r\nContent-Length: 1000000\r\n\r\n").getBytes());
            out.write(new byte[500]);
            out.flush();
            while (c.getInputStream().read() >= 0) { }
        } catch (Exception ignored) {
        }
        upstream.add("closed " + id);
    }

    /**
     * Acts as a player client: opens the URL, with an optional Range header, reads exactly the 500
     * bytes sent and leaves the connection open.
     */
    private static HttpURLConnection player(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        InputStream in = c.getInputStream();
        assertEquals(500, in.readNBytes(500).length);
        return c;
    }

    @Test
    public void oneUpstreamConnectionAtATimeAndRangesPassThrough() throws Exception {
        OneConnectionRelay relay = new OneConnectionRelay();
        String up = endlessUpstream();
        // Each new player connection, even on the same wrapped URL, and each new wrap makes the
        // relay close the previous upstream before opening the next. That gives the strict
        // open-closed alternation expected below. The ranged request passes through, and its 206
        // and Content-Range come back unchanged; release closes the third upstream.
        String local = relay.wrap(up, "UA", Collections.emptyMap());
        player(local, null);
        HttpURLConnection second = player(local, "bytes=100-");
        assertEquals(206, second.getResponseCode());
        assertEquals("bytes 100-999999/1000000", second.getHeaderField("Content-Range"));
        player(relay.wrap(up, "UA", Collections.emptyMap()), null);
        relay.release();
        waitFor("closed 3", () -> upstream.contains("closed 3"));
        assertEquals(List.of("open 1", "closed 1", "open 2", "2 Range: bytes=100-", "closed 2", "open 3", "closed 3"),
                upstream.subList(0, 7));
        relay.shutdown();
    }
}
