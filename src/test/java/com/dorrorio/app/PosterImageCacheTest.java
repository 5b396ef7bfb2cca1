/*
 * Tests the poster image path through the WebView client with a local server that counts every
 * hit. Large PNG and JPEG posters come back downscaled and are stored under the app's files
 * directory by SHA-256 name. Later requests are answered from disk even after the server stops.
 * Other cases checked: media URLs, ranged and non-GET requests and localhost are not intercepted,
 * the pure sizing and trimming helpers, adoption of files from the old cache location, and that
 * the service worker client reaches the same path.
 */
package com.dorrorio.app;

import static com.dorrorio.app.MainActivityTest.body;
import static com.dorrorio.app.MainActivityTest.get;
import static com.dorrorio.app.MainActivityTest.img;
import static com.dorrorio.app.MainActivityTest.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class PosterImageCacheTest extends AppHarness {

    /**
     * Counts requests that reach the server, so tests can prove whether a response came from disk
     * or from the network.
     */
    private final AtomicInteger hits = new AtomicInteger();

    private String posters() throws Exception {
        byte[] bigPng = image("png", 1200, 900);
        byte[] bigJpeg = image("jpg", 1000, 1400);
        byte[] small = image("png", 40, 30);
        // Four known paths with fixed bodies; any other path gets an empty 404, which lets tests
        // check pass-through of missing images.
        return serve(ex -> {
            hits.incrementAndGet();
            switch (ex.getRequestURI().getPath()) {
                case "/big.png": reply(ex, 200, "image/png", bigPng); break;
                case "/poster": reply(ex, 200, "image/jpeg", bigJpeg); break;
                case "/small.png": reply(ex, 200, "image/png", small); break;
                case "/text.png": reply(ex, 200, "text/plain", "hello".getBytes()); break;
                default: reply(ex, 404, "text/plain", new byte[0]);
            }
        });
    }

    private WebResourceResponse ask(String url, Map<String, String> headers) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldInterceptRequest(webView, get(url, headers));
    }

    private static BufferedImage decode(WebResourceResponse r) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(body(r)));
    }

    private File cached(String url, String ext) {
        return new File(activity.getFilesDir(), "poster-images/" + PosterImageCache.sha256(url) + "." + ext);
    }

    @Test
    public void postersAreDownscaledCachedAndServedFromDisk() throws Exception {
        String base = posters();
        WebResourceResponse png = ask(base + "/big.png", null);
        assertEquals("image/png", png.getMimeType());
        BufferedImage p = decode(png);
        // 1200×900 comes back as 600×450, so the aspect ratio is kept and the image is halved, and
        // the PNG is stored under its URL's hash.
        assertEquals(600, p.getWidth());
        assertEquals(450, p.getHeight());
        assertTrue(cached(base + "/big.png", "png").isFile());

        // An Accept header offering other image types still gets the JPEG as JPEG, halved from
        // 1000 to 500 wide.
        WebResourceResponse jpeg = ask(base + "/poster", Collections.singletonMap("Accept", "image/avif,image/*"));
        assertEquals("image/jpeg", jpeg.getMimeType());
        assertEquals(500, decode(jpeg).getWidth());

        // A small image is served byte for byte as received, not re-encoded.
        byte[] small = body(ask(base + "/small.png", null));
        assertArrayEquals(image("png", 40, 30), small);
        // A non-image content type is passed on with its own type and nothing is written to the
        // cache.
        assertEquals("text/plain", ask(base + "/text.png", null).getMimeType());
        assertFalse(cached(base + "/text.png", "png").isFile());
        // Null means the client declines, so WebView itself loads the missing image.
        assertNull(ask(base + "/gone.png", null));

        // With the servers stopped, the same two URLs must still answer, and the hit count must
        // not move.
        stopAll();
        int before = hits.get();
        assertEquals(600, decode(ask(base + "/big.png", null)).getWidth());
        assertArrayEquals(small, body(ask(base + "/small.png", null)));
        assertEquals(before, hits.get());
    }

    @Test
    public void mediaRangedOtherMethodsAndLocalhostAreLeftAlone() throws Exception {
        String base = posters();
        // Not even an image Accept header makes a playlist URL intercepted.
        assertNull(ask(base + "/live/1.m3u8", Collections.singletonMap("Accept", "image/*")));
        assertNull(ask(base + "/big.png", Collections.singletonMap("Range", "bytes=0-")));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertNull(client.shouldInterceptRequest(webView, request(base + "/big.png", "POST", null)));
        // Zero hits shows that none of the three declined requests reached the server.
        assertEquals(0, hits.get());
        // The arguments are scheme, host, path, method and Accept. A null method with no Accept is
        // handled, while an HTML Accept for an image-less path is not.
        assertFalse(PosterImageCache.shouldHandle("https", "localhost", "/a.png", "GET", null));
        assertTrue(PosterImageCache.shouldHandle("https", "image.tmdb.org", "/t/p/w500/x", null, null));
        assertFalse(PosterImageCache.shouldHandle("https", "cdn.example", "/api/poster", "GET", "text/html"));
    }

    @Test
    public void sampleSizesAndTrimAmounts() {
        // 2000×3000 against 480 gives a sample size of 4; 900×500 gives 1; a zero dimension also
        // gives 1.
        assertEquals(4, PosterImageCache.sampleSize(2000, 3000, 480));
        assertEquals(1, PosterImageCache.sampleSize(900, 500, 480));
        assertEquals(1, PosterImageCache.sampleSize(0, 500, 480));
        long gib = 1024L * 1024 * 1024, mib = 1024L * 1024;
        // With -1 second, the expected amount takes 1.2 GiB down to 0.9 GiB. With 100 MiB it is
        // the 50 MiB short of 150 MiB. With 0 it is capped at the 10 MiB present. With 600 MiB it
        // is nothing.
        assertEquals(gib * 12 / 10 - gib * 9 / 10, PosterImageCache.toRemove(gib * 12 / 10, -1, gib, 150 * mib));
        assertEquals(50 * mib, PosterImageCache.toRemove(200 * mib, 100 * mib, gib, 150 * mib));
        assertEquals(10 * mib, PosterImageCache.toRemove(10 * mib, 0, gib, 150 * mib));
        assertEquals(0, PosterImageCache.toRemove(200 * mib, 600 * mib, gib, 150 * mib));
    }

    @Test
    public void oldCacheFilesAreAdopted() throws Exception {
        // A file and a leftover ".tmp" file are placed in the old location inside the cache
        // directory before a cache is constructed.
        File old = new File(activity.getCacheDir(), "poster-images");
        old.mkdirs();
        java.nio.file.Files.write(new File(old, "abc.png").toPath(), new byte[] {1});
        java.nio.file.Files.write(new File(old, "abc.png.tmp").toPath(), new byte[] {1});
        new PosterImageCache(activity.getFilesDir(), activity.getCacheDir());
        // Adoption runs off the calling thread, hence the wait until the old directory is gone.
        // The finished file moves, while the ".tmp" one is not carried over.
        waitFor("adoption", () -> !old.exists());
        assertTrue(new File(activity.getFilesDir(), "poster-images/abc.png").isFile());
        assertFalse(new File(activity.getFilesDir(), "poster-images/abc.png.tmp").exists());
    }

    @Test
    public void serviceWorkerRequestsTakeTheSamePath() throws Exception {
        ServiceWorkerClient[] installed = {null};
        ServiceWorkerController controller = new ServiceWorkerController() {
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            public void setServiceWorkerClient(ServiceWorkerClient client) { installed[0] = client; }
        };
        // A proxy provider answers only `getServiceWorkerController`, returning a controller that
        // captures the client the activity installs; every other method returns null.
        Object provider = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
                (proxy, method, args) -> method.getName().equals("getServiceWorkerController") ? controller : null);
        // The static provider is reset in `finally` so later activities in the same JVM do not see
        // the proxy.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
        assertNotNull(installed[0]);
        String base = posters();
        WebResourceRequest poster = get(base + "/big.png", null);
        // The service worker client halves the 1200-wide poster to 600 and answers a missing
        // `_img` target with 404, the same as the page's client.
        assertEquals(600, ImageIO.read(installed[0].shouldInterceptRequest(poster).getData()).getWidth());
        assertEquals(404, installed[0].shouldInterceptRequest(get(img(base + "/gone.png"), null)).getStatusCode());
    }
}
