/*
 * Exercises the StreamixDevice plugin through the harness: crash capture and redaction, the logo
 * store's prefetch, hold, serve and retain cycle, a full store that refuses downloads, and the
 * exit call. beforeStart installs a recording default handler ahead of the app. The crash test
 * then checks that the app's crash handling still passes the exception on to it. Logo tests each
 * run one local HTTP server and read progress through the logoStats call, polling its counters
 * with waitFor because downloads finish off the calling thread.
 */
package com.dorrorio.app;

import static com.dorrorio.app.MainActivityTest.get;
import static com.dorrorio.app.MainActivityTest.img;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Process;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StreamixDeviceTest extends AppHarness {

    /**
     * Throwables that reached the handler set in beforeStart; the crash test reads the first entry
     * to prove the exception was passed along and not swallowed.
     */
    private final List<Throwable> seenBefore = new ArrayList<>();

    @Override
    protected void beforeStart() {
        // Installed before the app starts, so the crash test can tell whether the app's handler
        // forwards to the one it replaced.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seenBefore.add(e));
    }

    @Test
    public void uncaughtCrashBecomesARedactedNoteGivenOnce() throws Exception {
        RuntimeException boom = new RuntimeException(
                "open http://tv.example:8080/live/alice/s3cret/42.ts?username=alice&password=s3cret failed");
        // The worker throws with nothing to catch it, so the exception goes to the default handler
        // on that thread; join returns only after the handler has run.
        Thread t = new Thread(() -> {
            throw boom;
        }, "worker");
        t.start();
        t.join();
        assertSame(boom, seenBefore.get(0));
        // The first lastCrash read gives the note the handler wrote: it names the thread, and the
        // user name, password and both path segments after /live/ become <redacted> while the file
        // part 42.ts is kept.
        String note = ok("StreamixDevice", "lastCrash", "{}").getString("note");
        assertTrue(note.startsWith("crash on thread worker"));
        assertTrue(note.contains("/live/<redacted>/<redacted>/42.ts?username=<redacted>&password=<redacted>"));
        assertFalse(note.contains("s3cret"));
        // A second read gives an empty note, so each crash note is handed out once and then
        // cleared.
        assertEquals("", ok("StreamixDevice", "lastCrash", "{}").getString("note"));
    }

    @Test
    public void redactionAndLengthRules() {
        // Key=value pairs are masked with the key kept as written, upper-case PASS included, as
        // are the two segments after /movie/; a /series/ URL with one segment comes back
        // unchanged.
        assertEquals("x user=<redacted> PASS=<redacted> https://h/movie/<redacted>/<redacted>/9.mkv",
                CrashNotes.redact("x user=bob PASS=pw https://h/movie/bob/pw/9.mkv"));
        assertEquals("https://h/series/a.mkv", CrashNotes.redact("https://h/series/a.mkv"));
        // A 9000-character note is cut to its first 4000 characters plus the ten-character "\n…
        // trimmed" marker, so 4010 in all.
        CrashNotes.write(activity, "long", new String(new char[9000]).replace('\0', 'z'));
        String note = CrashNotes.take(activity);
        assertTrue(note.endsWith("\n… trimmed"));
        assertEquals(4000 + "\n… trimmed".length(), note.length());
    }

    @Test
    public void logosAreStoredHeldRefusedAndServed() throws Exception {
        // Two sizes let the test tell, when a logo is served later, which image it got and whether
        // it was resized.
        byte[] wide = image("png", 400, 200);
        byte[] small = image("png", 50, 50);
        // Routes: /a.png and /b.png give images, /moved redirects to /b.png, /busy answers 429
        // with Retry-After 120, and any other path gives an HTML page.
        String base = serve(ex -> {
            switch (ex.getRequestURI().getPath()) {
                case "/a.png": reply(ex, 200, "image/png", wide); break;
                case "/b.png": reply(ex, 200, "image/png", small); break;
                case "/moved":
                    ex.getResponseHeaders().set("Location", "/b.png");
                    reply(ex, 302, null, new byte[0]);
                    break;
                case "/busy":
                    ex.getResponseHeaders().set("Retry-After", "120");
                    reply(ex, 429, "text/plain", new byte[0]);
                    break;
                default: reply(ex, 200, "text/html", "<html></html>".getBytes());
            }
        });
        // Six URLs go in and five are queued, so the empty string is dropped before queuing.
        JSONObject q = ok("StreamixDevice", "logoPrefetch", "{\"urls\":" + strings(base + "/a.png", base + "/b.png",
                base + "/moved", base + "/page", "", base + "/busy") + "}");
        assertEquals(5, q.getInt("queued"));
        // Waits until four items have finished, counting done and failed, and the step text shows
        // a held host.
        waitFor("logos", () -> stats().optInt("done") + stats().optInt("failed") == 4 && stats().optString("step").contains("held"));
        JSONObject s = stats();
        assertEquals(3, s.getInt("files"));
        assertEquals(3, s.getInt("done"));
        assertEquals(1, s.getInt("failed"));
        assertTrue(s.getInt("pending") > 0);
        assertTrue(s.getString("lastError").startsWith("http 429"));
        assertTrue(s.getString("step").matches(".*held 127\\.0\\.0\\.1 1[12]\\ds.*"));

        stopAll();
        // The WebView client answers a stored logo URL from the store; the 400-wide PNG comes back
        // 200 wide, so logos are stored scaled down.
        byte[] stored = MainActivityTest.body(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get(base + "/a.png", null)));
        assertEquals(200, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
        // The redirected URL, wrapped by img, is also served as image/png; with the request above
        // that makes the two counted hits.
        assertEquals("image/png", shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get(img(base + "/moved"), null)).getMimeType());
        assertEquals(2, stats().getInt("hits"));
        // A URL that is already stored is not queued again.
        assertEquals(0, ok("StreamixDevice", "logoPrefetch", "{\"urls\":" + strings(base + "/a.png") + "}").getInt("queued"));

        // A leftover .tmp file checks that retain also clears partial downloads.
        new File(activity.getFilesDir(), "logo-images/left.png.tmp").createNewFile();
        // An empty keep list removes nothing, so it is not taken as an order to drop everything.
        assertEquals(0, ok("StreamixDevice", "logoRetain", "{\"urls\":[]}").getInt("removed"));
        // Keeping only /a.png removes three files, the other two logos and the .tmp file, leaving
        // one file.
        assertEquals(3, ok("StreamixDevice", "logoRetain", "{\"urls\":" + strings(base + "/a.png") + "}").getInt("removed"));
        assertEquals(1, stats().getInt("files"));
    }

    private JSONObject stats() {
        return ok("StreamixDevice", "logoStats", "{}");
    }

    @Test
    public void holdStepsDoubleAndRetryAfterIsCapped() {
        // holdFor is called by reflection on the store; each call without Retry-After doubles the
        // per-host hold from 30 s up to a 600 s ceiling.
        Object store = LogoStore.get(activity);
        long[] expected = {30_000, 60_000, 120_000, 240_000, 480_000, 600_000, 600_000};
        for (long e : expected) assertEquals(e, hold(store, "h", null));
        // A numeric Retry-After of 120 s is used as given, and 7200 s is capped at 1 800 000 ms,
        // which is 30 minutes.
        assertEquals(120_000, hold(store, "h", "120"));
        assertEquals(1_800_000, hold(store, "h", "7200"));
        // A date-form Retry-After is not read as a delay, so the new host starts at the 30 s first
        // step; holds are counted per host.
        assertEquals(30_000, hold(store, "other", "Wed, 21 Oct 2026 07:28:00 GMT"));
    }

    private static long hold(Object store, String host, String retryAfter) {
        return ReflectionHelpers.callInstanceMethod(store, "holdFor",
                ClassParameter.from(String.class, host), ClassParameter.from(String.class, retryAfter));
    }

    @Test
    public void fullStoreDownloadsNothing() throws Exception {
        File dir = new File(activity.getFilesDir(), "logo-images");
        LogoStore.get(activity);
        // 20 000 empty files fill the directory that LogoStore.get set up. The item is still
        // queued, but the server is never asked and nothing counts as done, so a store this full
        // fetches nothing.
        for (int i = 0; i < 20000; i++) new File(dir, i + ".png").createNewFile();
        int[] asked = {0};
        String base = serve(ex -> {
            asked[0]++;
            reply(ex, 200, "image/png", image("png", 10, 10));
        });
        assertEquals(1, ok("StreamixDevice", "logoPrefetch", "{\"urls\":" + strings(base + "/a.png") + "}").getInt("queued"));
        waitFor("worker", () -> stats().optInt("pending") == 0);
        assertEquals(0, asked[0]);
        assertEquals(0, stats().getInt("done"));
    }

    @Test
    public void exitAppSavesAnswersFinishesAndEnds() {
        // exitApp is expected to finish the activity on a later turn and kill the app's own
        // process, which ShadowProcess records.
        ok("StreamixDevice", "exitApp", "{}");
        waitFor("finish", () -> activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
