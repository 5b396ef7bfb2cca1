/*
 * Starts the real MainActivity under Robolectric before every test and lets subclasses talk to it
 * only the way the page would. Calls go in through the WebView's "androidBridge" JavaScript
 * interface as JSON messages. Answers come back as scripts the app evaluates in the WebView, and
 * `pump` and `record` collect those into `scripts`. `answers`, `call`, `ok` and `events` then
 * match them to a callback id. `serve` runs per-test HTTP servers, which `stopAll` stops after
 * each test along with restoring the default uncaught-exception handler.
 */
package com.dorrorio.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does and talks to it the way the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    /** Every script the app ran in the page, in order. */
    protected final List<String> scripts = new ArrayList<>();
    /**
     * Reference of the last evaluated script seen, so the shadow's unchanged value is not recorded
     * again on every pump.
     */
    private String lastScript;
    private int nextId = 0;
    /**
     * Saved before the app starts so `stopAll` can put it back, because the app installs its own
     * default handler and it would otherwise leak into later tests.
     */
    protected Thread.UncaughtExceptionHandler handlerBefore;
    /**
     * Every server started by `serve` in this test, stopped in `stopAll`.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @Before
    public void startApp() {
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        // Clears the LogoStore singleton so each test starts from a fresh store instead of one
        // left by an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(LogoStore.class, "instance", null);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        // Set before the activity is built, since anything querying the WebView package during
        // startup reads it then.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Hook for subclasses, run after the shadows are prepared but before `setup()` creates and
        // resumes the activity.
        beforeStart();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // Runs the startup tasks queued on the main looper and records any scripts they evaluate.
        pump();
    }

    /** For a test class that sets up the device before the app starts. */
    protected void beforeStart() {
    }

    @After
    public void stopAll() {
        // `stop(0)` stops each server without waiting for open exchanges to finish.
        for (HttpServer s : servers) s.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    /** Runs the main looper's due tasks one at a time, keeping every script evaluated. */
    protected void pump() {
        // One task at a time, with a `record` after each, because only the last evaluated script
        // is kept by the shadow; running the looper in one go would lose every script but the
        // final one.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        record();
        while (!looper.isIdle()) {
            looper.runOneTask();
            record();
        }
    }

    private void record() {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Compares references, not text, so a script is skipped only when the shadow still returns
        // the same object as on the previous check.
        if (js != null && js != lastScript) scripts.add(js);
        lastScript = js;
    }

    protected void waitFor(String what, BooleanSupplier done) {
        // Gives a condition 10 seconds, pumping the main looper on each 5 ms poll so results
        // posted from worker threads get delivered before the check.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Sends a call as the page does and returns the callback id. */
    protected String send(String plugin, String method, String options) {
        // Callback ids count up from 1 within a test, so each call's answers can be told apart.
        String id = String.valueOf(++nextId);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        assertNotNull("androidBridge", bridge);
        // The message is put together by string concatenation: `options` must already be JSON
        // text, and the other arguments are inserted unescaped.
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** What came back to the page for a callback id, in order. */
    protected List<JSONObject> answers(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (String js : scripts) {
            if (!js.startsWith("window.Capacitor.fromNative(")) continue;
            // 28 is the length of "window.Capacitor.fromNative(", and the final character dropped
            // is the closing parenthesis, leaving the JSON argument.
            JSONObject o = json(js.substring(28, js.length() - 1));
            if (id.equals(o.optString("callbackId"))) out.add(o);
        }
        return out;
    }

    /** Calls a plugin method from the page and waits for its answer. */
    protected JSONObject call(String plugin, String method, String options) {
        String id = send(plugin, method, options);
        // Waits until at least one script for this id exists and returns only the first, so later
        // answers to the same id, such as listener events, are ignored here.
        waitFor(plugin + "." + method, () -> !answers(id).isEmpty());
        return answers(id).get(0);
    }

    /** Calls and expects success; returns the data. */
    protected JSONObject ok(String plugin, String method, String options) {
        JSONObject r = call(plugin, method, options);
        if (!r.optBoolean("success")) fail(method + " failed: " + r);
        // A successful answer without a data object yields an empty object, so callers can read
        // optional fields without null checks.
        return r.optJSONObject("data") == null ? new JSONObject() : r.optJSONObject("data");
    }

    /** Registers a page listener; its events are answers(id). */
    protected String listen(String plugin, String event) {
        // A listener's events come back under the id of its `addListener` call, which is why
        // `events` reads them through `answers`.
        return send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    protected List<JSONObject> events(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : answers(id)) out.add(a.optJSONObject("data"));
        return out;
    }

    protected interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    /** A test's own HTTP server on 127.0.0.1; returns its base URL. */
    protected String serve(Handler handler) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is routed to the one handler, and the exchange is closed in `finally` even
        // when the handler throws, so a client never hangs on a half-answered request.
        s.createContext("/", ex -> {
            try {
                handler.handle(ex);
            } finally {
                ex.close();
            }
        });
        s.start();
        servers.add(s);
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    protected static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        // HttpServer takes -1 as "no body" and 0 as "chunked", so an empty body is sent with -1.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    protected static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (org.json.JSONException e) {
            throw new AssertionError(text, e);
        }
    }

    /** A real PNG or JPEG of the given size, in two colours. */
    protected static byte[] image(String format, int w, int h) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Left half one colour, right half the other, so the encoded image is real but small to
        // build.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, x < w / 2 ? 0x2060A0 : 0xE0A030);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    protected static JSONArray strings(String... values) {
        return new JSONArray(java.util.Arrays.asList(values));
    }
}
