package com.dorrorio.app;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    /** Whether the IME was showing, so only a keyboard that CLOSES re-hides. */
    private boolean imeWasShowing = false;

    // Remote key codes that are handed to the page as 'streamix:remotekey' events
    // instead of being handled natively.
    private static final int[] FORWARDED = {
            KeyEvent.KEYCODE_CAPTIONS, KeyEvent.KEYCODE_TV_TELETEXT, KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK,
            KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_BOOKMARK,
            KeyEvent.KEYCODE_DVR, KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_TV, KeyEvent.KEYCODE_TV_CONTENTS_MENU,
            KeyEvent.KEYCODE_MEDIA_TOP_MENU, KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_GREEN,
            KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE, KeyEvent.KEYCODE_TV_ZOOM_MODE,
            KeyEvent.KEYCODE_ZOOM_IN, KeyEvent.KEYCODE_ZOOM_OUT, KeyEvent.KEYCODE_WINDOW, KeyEvent.KEYCODE_CHANNEL_UP,
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_LAST_CHANNEL, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD
    };

    // Cache that answers poster image requests made by the page.
    private PosterImageCache posterImages;
    
    // Whether the WebView has finished loading the page, set by onPageFinished.
    private boolean pageFinished = false;

    // Page watchdog: a page that still has no body after PAGE_CHECK_MS is reloaded,
    // at most PAGE_RELOADS times.
    private static final long PAGE_CHECK_MS = 15_000;
    private static final int PAGE_RELOADS = 2;
    private int pageReloads = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugins have to be registered before super.onCreate() creates the bridge.
        registerPlugin(StreamixPlayerPlugin.class);
        registerPlugin(StreamixDevicePlugin.class);
        registerPlugin(StreamixListenPlugin.class);
        // Install the crash handler before anything else runs.
        CrashNotes.catchEverything(getApplicationContext());
        super.onCreate(savedInstanceState);

        // Let the page decide what BACK does; if it cannot be asked, the app goes
        // to the background.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!askPageAboutBack(false)) moveTaskToBack(true);
            }
        });

        posterImages = new PosterImageCache(getFilesDir(), getCacheDir());
        bridge.setWebViewClient(new MediaFriendlyClient());
        routeServiceWorkerRequests();
        armPageWatchdog();
        // Hide the system bars, and hide them again once the on-screen keyboard closes.
        immersiveUnlessTelevision();
        rehideAfterKeyboard();
    }

    /**
     * Re-applies immersive mode when the on-screen keyboard closes. Not used on
     * leanback (TV) devices.
     */
    private void rehideAfterKeyboard() {
        if (getPackageManager().hasSystemFeature("android.software.leanback")) return;
        final View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            WindowInsetsCompat ins = androidx.core.view.ViewCompat.getRootWindowInsets(decor);
            // Insets are null until the view is attached; this pass is skipped and imeWasShowing
            // is left unchanged.
            if (ins == null) return;
            boolean showing =
                    ins.isVisible(WindowInsetsCompat.Type.ime());
            // Re-hide only when the keyboard goes from showing to hidden, not on every layout
            // pass.
            if (imeWasShowing && !showing) immersiveUnlessTelevision();
            imeWasShowing = showing;
        });
    }

    /**
     * Hides the system bars, letting a swipe show them transiently. Leanback (TV)
     * devices are left alone.
     */
    private void immersiveUnlessTelevision() {
        try {
            if (getPackageManager().hasSystemFeature("android.software.leanback")) return;
            View decor = getWindow().getDecorView();
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), decor);
            c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            // Failures are swallowed so that immersive mode never stops startup or a focus change.
            c.hide(WindowInsetsCompat.Type.systemBars());
        } catch (Throwable ignored) {}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hide the system bars whenever window focus returns.
        if (hasFocus) immersiveUnlessTelevision();
    }

    /**
     * Serves localhost/_img requests from the logo store or the poster cache.
     * Anything else returns null; an /_img request neither can answer gets a 404.
     */
    private WebResourceResponse nativeImage(WebResourceRequest request) {
        if (request == null || request.getUrl() == null) return null;
        android.net.Uri u = request.getUrl();
        // Only localhost /_img URLs are claimed here; returning null lets the other handlers try
        // the request.
        if (!"localhost".equalsIgnoreCase(u.getHost())) return null;
        if (!"/_img".equals(u.getPath())) return null;

        // Both stores receive the image's URL from the "u" query parameter, not the /_img URL
        // itself.
        WebResourceResponse logo =
                LogoStore.get(getApplicationContext()).serveUrl(u.getQueryParameter("u"));
        if (logo != null) return logo;

        WebResourceResponse found = posterImages == null
                ? null
                : posterImages.interceptUrl(u.getQueryParameter("u"));
        if (found != null) return found;

        // no-store: the image may be available a moment later, so the miss must
        // not be cached.
        java.util.Map<String, String> h = new java.util.HashMap<>();
        h.put("Cache-Control", "no-store");
        // The body is empty, so the page sees a plain 404 rather than a broken image stream.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", h,
                new java.io.ByteArrayInputStream(new byte[0]));
    }

    /**
     * Sends Service Worker requests through the same handling as
     * MediaFriendlyClient (API 24 and up).
     */
    private void routeServiceWorkerRequests() {
        // ServiceWorkerController exists only from API 24, so older devices keep the default
        // handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        try {
            android.webkit.ServiceWorkerController.getInstance()
                .setServiceWorkerClient(new android.webkit.ServiceWorkerClient() {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                        // Same order as MediaFriendlyClient: native images, the local
                        // server, logos, then posters.
                        WebResourceResponse image = nativeImage(request);
                        if (image != null) return image;

                        // The local server is reached through the bridge here because this client
                        // does not extend BridgeWebViewClient.
                        WebResourceResponse local = bridge.getLocalServer().shouldInterceptRequest(request);
                        if (local != null) return local;
                        WebResourceResponse logo = LogoStore.get(getApplicationContext()).serve(request);
                        if (logo != null) return logo;
                        return posterImages == null ? null : posterImages.intercept(request);
                    }
                });
        } catch (Throwable ignored) {
        }
    }

    /** Check the page once PAGE_CHECK_MS has passed. */
    private void armPageWatchdog() {
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        main.postDelayed(() -> checkPage(main), PAGE_CHECK_MS);
    }

    private void checkPage(final android.os.Handler main) {
        // Once PAGE_RELOADS reloads have happened, the watchdog stops rescheduling itself. For
        // example, with 15 s and 2, a page that never answers is reloaded at about 18 s and 36 s,
        // and the check at about 51 s returns here.
        if (isFinishing() || bridge == null || pageReloads >= PAGE_RELOADS) return;
        final WebView wv = bridge.getWebView();
        if (wv == null) return;

        // Reload if the page has no body, or does not answer within 3 seconds.
        final boolean[] answered = {false};
        Runnable reload = () -> {
            // Only the first of the script callback and the 3-second timeout may call this; the
            // limit is checked again at run time.
            if (isFinishing() || pageReloads >= PAGE_RELOADS) return;
            pageReloads++;
            CrashNotes.write(getApplicationContext(),
                    "the page had not loaded after " + (PAGE_CHECK_MS / 1000) + "s",
                    "Reloaded (" + pageReloads + " of " + PAGE_RELOADS + "). "
                            + "Seen right after an update was installed over the app.");
            wv.reload();
            // check again after the reload, bounded by pageReloads
            main.postDelayed(() -> checkPage(main), PAGE_CHECK_MS);
        };

        // evaluateJavascript hands back a JSON-encoded result, so 'ok' arrives wrapped in quotes;
        // contains() matches it either way. A null result also counts as stuck.
        wv.evaluateJavascript("document.body ? 'ok' : 'stuck'", v -> {
            // An answer after the timeout has fired is dropped: that check has already reloaded.
            if (answered[0]) return;
            answered[0] = true;
            if (v == null || !v.contains("ok")) reload.run();
        });
        // If the script has not answered within 3000 ms, the page is treated as stuck, even when
        // it has a body.
        main.postDelayed(() -> { if (!answered[0]) { answered[0] = true; reload.run(); } }, 3000);
    }

    /**
     * Asks the page to handle BACK; unless it answers true, the app goes to the
     * background. Returns false only when there is no WebView to ask.
     */
    private boolean askPageAboutBack(boolean repeated) {
        // Returning false lets the caller send the app to the background right away.
        if (bridge == null || bridge.getWebView() == null) return false;
        bridge.getWebView().evaluateJavascript(
                "(function(){try{return !!(window.__streamixBack && window.__streamixBack("
                        + repeated + "))}catch(e){return false}})()",
                value -> { if (!"true".equals(value)) moveTaskToBack(true); });
        // True means the question was asked, not that the page handled BACK; the outcome is
        // decided later in the callback.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK goes to the page first.
        if (keyCode == KeyEvent.KEYCODE_BACK && askPageAboutBack(event.getRepeatCount() > 0)) {
            // BACK is consumed here; the page's answer arrives asynchronously.
            return true;
        }

        // Listed remote keys are forwarded to the page.
        for (int forwarded : FORWARDED) {
            if (forwarded != keyCode) continue;
            // Without a WebView, the key falls through to super.onKeyDown.
            if (bridge == null || bridge.getWebView() == null) break;
            final String js = "window.dispatchEvent(new CustomEvent('streamix:remotekey',{detail:{keyCode:"
                    + keyCode + "}}))";
            // The script is posted so it runs on the WebView's thread after this key event
            // returns.
            bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(js, null));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private final class MediaFriendlyClient extends BridgeWebViewClient {
        MediaFriendlyClient() { super(bridge); }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageFinished = true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse image = nativeImage(request);
            if (image != null) return image;

            WebResourceResponse local = super.shouldInterceptRequest(view, request);
            if (local != null) return local;

            WebResourceResponse logo = LogoStore.get(getApplicationContext()).serve(request);
            if (logo != null) return logo;
            return posterImages == null ? null : posterImages.intercept(request);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // didCrash() exists only from API 26; below that, every renderer loss is reported as a
            // memory kill.
            boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null && detail.didCrash();
            CrashNotes.write(getApplicationContext(),
                    "the web page's renderer " + (crashed ? "crashed" : "was killed to reclaim memory"),
                    "The picture and the whole interface are drawn by this process. Android ends "
                            + "it when the box runs out of memory, and the app is restarted here "
                            + "rather than left to be killed with it.");
            // The renderer is gone: drop the dead WebView and recreate the activity.
            try {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) parent.removeView(view);
                view.destroy();
            } catch (Throwable ignored) {}
            // The removed WebView must not be used again, so the activity builds a new bridge and
            // WebView.
            MainActivity.this.recreate();
            // Returning true reports the loss as handled, so the app process is not ended along
            // with the renderer.
            return true;
        }

        // Certificate errors are never bypassed.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }
}
