/*
 * Drives MainActivity end to end through the harness to check startup and the WebView client's
 * behaviour. Startup covers the plugins, the page, the bars and the crash handler. The client is
 * checked for back and remote keys, the `_img` route, the stuck-page watchdog, renderer loss and
 * SSL errors. Requests are built as anonymous `WebResourceRequest` objects and passed straight to
 * the client's `shouldInterceptRequest`, with their bodies read through
 * `PosterImageCache.readAll`. Time-based behaviour is driven by advancing the main looper with
 * `idleFor`.
 */
package com.dorrorio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class MainActivityTest extends AppHarness {

    /**
     * True only when neither status nor navigation bars are among the requested visible types.
     */
    private boolean barsHidden(MainActivity a) {
        return (a.getWindow().getInsetsController().getRequestedVisibleTypes()
                & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars())) == 0;
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void startsWithPluginsAndPage() throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("WebView loaded: " + url);
        for (String p : new String[] {"StreamixPlayer", "StreamixDevice", "StreamixListen"}) {
            assertNotNull(p, activity.getBridge().getPlugin(p));
            System.out.println("Plugin registered: " + p);
        }
        assertEquals("https://localhost", url);
        // Loading "/" from the intercepted origin returns the bundled page itself, which must
        // contain the app's root element.
        String page = new String(body(client().shouldInterceptRequest(webView, get(url + "/", null))), StandardCharsets.UTF_8);
        assertTrue(page.contains("<main id=\"app\">"));
        assertTrue(barsHidden(activity));
        // The app must have replaced the default uncaught-exception handler saved by the harness.
        assertNotSame(handlerBefore, Thread.getDefaultUncaughtExceptionHandler());
        JSONObject hw = ok("StreamixDevice", "hardware", "{}");
        assertEquals(35, hw.getInt("sdk"));
    }

    @Test
    public void everyCommittedIdResolves() throws Exception {
        // Walks every resource type class in R and checks that each field's id resolves back to a
        // resource of that type whose name, with dots replaced by underscores, is the field name.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (java.lang.reflect.Field f : type.getFields()) {
                String name = activity.getResources().getResourceEntryName(f.getInt(null));
                assertEquals(f.getName(), name.replace('.', '_'));
                assertEquals(type.getSimpleName(), activity.getResources().getResourceTypeName(f.getInt(null)));
            }
        }
    }

    @Test
    public void barsStayOnTelevisionAndReturnWithFocus() {
        // Bars shown from outside must be hidden again once the window regains focus.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertTrue(barsHidden(activity));

        // With the leanback feature present, a newly built activity leaves the bars visible.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.software.leanback", true);
        MainActivity tv = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(barsHidden(tv));
    }

    @Test
    public void backAsksThePage() {
        // Back is consumed and handed to the page's `__streamixBack`, whose argument is false for
        // a first press. The page answering "true" means it handled back, so the task stays in
        // front.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__streamixBack(false)"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // A repeated back key, with repeat count 1, passes true to the page. The answer "false"
        // given to the latest callback then moves the task to the back.
        KeyEvent repeat = KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), 0, 1);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, repeat);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__streamixBack(true)"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void listedRemoteKeysReachThePage() {
        // A key on the app's list is consumed and dispatched to the page as a 'streamix:remotekey'
        // event carrying its key code.
        assertTrue(activity.onKeyDown(85, new KeyEvent(KeyEvent.ACTION_DOWN, 85)));
        pump();
        assertTrue(scripts.get(scripts.size() - 1).contains("'streamix:remotekey',{detail:{keyCode:85}}"));
        int before = scripts.size();
        // A key not on the list is not consumed, and no script is evaluated for it.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        pump();
        assertEquals(before, scripts.size());
    }

    @Test
    public void imgRouteAnswersFromLogosPostersOrNotFound() throws Exception {
        byte[] png = image("png", 40, 30);
        String base = serve(ex -> reply(ex, ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, "image/png", png));
        String logo = "https://logos.example/a.png";
        // Getting the store first creates its directory, so the file written below, named by the
        // URL's SHA-256 plus ".png", is found there.
        LogoStore.get(activity);
        File dir = new File(activity.getFilesDir(), "logo-images");
        java.nio.file.Files.write(new File(dir, PosterImageCache.sha256(logo) + ".png").toPath(), png);

        // The logo host is never contacted, so an image answer here can only come from the file on
        // disk.
        WebResourceResponse r = client().shouldInterceptRequest(webView, get(img(logo), null));
        assertEquals("image/png", r.getMimeType());
        assertEquals(png.length, body(r).length);

        // A URL with no stored logo is fetched through the poster path from the test server.
        r = client().shouldInterceptRequest(webView, get(img(base + "/poster"), null));
        assertEquals(200, r.getStatusCode());
        assertEquals(png.length, body(r).length);

        // An upstream 404 is passed to the page with "no-store", so the WebView does not keep the
        // failure.
        r = client().shouldInterceptRequest(webView, get(img(base + "/missing"), null));
        assertEquals(404, r.getStatusCode());
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
    }

    @Test
    public void watchdogReloadsAStuckPageTwiceWithNotes() {
        // Each round advances the looper 15 s so the watchdog probes the page. Answering
        // "\"stuck\"" in rounds 1 and 2 reloads once each, while round 3 gets no answer.
        for (int i = 1; i <= 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            if (i <= 2) {
                shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"stuck\"");
                assertEquals(i, shadowOf(webView).getReloadInvocations());
            }
        }
        // Even after 20 more seconds the count stays at two reloads, and a note records that the
        // limit was reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(2, shadowOf(webView).getReloadInvocations());
        assertTrue(CrashNotes.take(activity).contains("Reloaded (2 of 2)"));
    }

    @Test
    public void watchdogLeavesAnAnsweringPage() {
        // A page that answers "\"ok\"" to the probe is not reloaded in the following 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void goneRendererIsNotedAndTheActivityRecreated() {
        // Returning true tells WebView the app dealt with the lost renderer; the old WebView must
        // be destroyed and detached, and a note kept.
        assertTrue(client().onRenderProcessGone(webView, null));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(webView.getParent());
        assertTrue(CrashNotes.take(activity).contains("renderer was killed"));
    }

    @Test
    public void sslErrorsAreCancelled() {
        boolean[] cancelled = {false};
        // Only `cancel` is overridden and no error object is passed: the client must cancel
        // whatever the error.
        client().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    static String img(String url) {
        // Same-origin route used by the page for remote images, with the target URL
        // percent-encoded in `u`.
        return "https://localhost/_img?u=" + Uri.encode(url);
    }

    static WebResourceRequest get(String url, Map<String, String> headers) {
        return request(url, "GET", headers);
    }

    static WebResourceRequest request(String url, String method, Map<String, String> headers) {
        // A null header map becomes an empty mutable map, so the client can read headers without a
        // null check.
        Map<String, String> h = headers == null ? new HashMap<>() : headers;
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return h; }
        };
    }

    static byte[] body(WebResourceResponse r) throws Exception {
        // Reads the whole response stream with the app's own helper, which the tests compare byte
        // for byte.
        return PosterImageCache.readAll(r.getData());
    }
}
