package com.dorrorio.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Disk cache for poster images served to the WebView. Files are named by the SHA-256 of the
 * request URL plus a png or jpg extension, and large images are stored downscaled.
 */
final class PosterImageCache {

    static final int MAX_EDGE = 480;

    private static final String CACHE_DIR = "poster-images";
    private static final int CONNECT_MS = 3000;
    private static final int READ_MS = 5000;
    /**
     * Below 150 MiB free on the partition, cached files are deleted to give space back.
     */
    private static final long GIVE_BACK_FREE = 150L * 1024 * 1024;
    /**
     * Hard cap of 1 GiB. Crossing it trims the cache down to 90 % of the cap.
     */
    private static final long MAX_CACHE_BYTES = 1024L * 1024 * 1024;
    /**
     * Writes need at least 500 MiB free. Between 150 and 500 MiB free, nothing is written and
     * nothing is trimmed.
     */
    private static final long MIN_FREE = 500L * 1024 * 1024;
    // LRU trims are amortized, not per-write: the whole over-budget delta is freed in a
    // single pass (see toRemove and trimCache).

    // Re-stamping lastModified on every hit would turn repeat traffic into one syscall per
    // image; a granularity of a day is enough for oldest-first eviction.
    private static final long TOUCH_EVERY_MS = 24L * 60 * 60 * 1000;

    private final File dir;
    /**
     * Running byte size of the cache directory. -1 means unknown and forces a full walk on the
     * next trim. It is read and written only while holding this object's monitor.
     */
    private long total = -1;

    PosterImageCache(File filesRoot, File cacheRoot) {
        this.dir = new File(filesRoot, CACHE_DIR);
        if (!dir.exists()) dir.mkdirs();

        // One-time adoption of the cache from its old location: the keys are the same, so old
        // entries are moved over instead of being downloaded again.
        final File old = cacheRoot == null ? null : new File(cacheRoot, CACHE_DIR);
        if (old != null && old.isDirectory()) {
            // Renames run off the calling thread so construction doesn't wait on the move. Entries
            // not yet moved are misses until it finishes.
            final Thread t = new Thread(() -> adopt(old), "poster-cache-move");
            t.setPriority(Thread.MIN_PRIORITY);

            t.start();
        }
    }

    private void adopt(File from) {
        final File[] files = from.listFiles();
        if (files != null) for (final File f : files) {
            final File to = new File(dir, f.getName());
            // simple rename, never overwrite: temp files, duplicates and failed moves are
            // just deleted
            if (f.getName().endsWith(".tmp") || to.exists() || !f.renameTo(to)) f.delete();
        }
        from.delete();
        // The move changes what's on disk behind the running total, so the total is marked
        // unknown.
        synchronized (this) {
            total = -1;
        }
    }

    // Bytes to free in one pass: under the absolute cap and above the free-space floor means
    // nothing to do — otherwise the larger of the two limit violations decides (cap → down to
    // 90 % of it; floor → whatever is missing up to it) — never more than what's there.
    static long toRemove(long total, long freeBytes, long capBytes, long giveBackFree) {
        // Example: a 1.2 GiB total with a 1 GiB cap gives 1.2 − 0.9 = 0.3 GiB. A negative
        // freeBytes is ignored. 100 MiB free against a 150 MiB floor gives 50 MiB.
        final long overCap = total > capBytes ? total - capBytes * 9 / 10 : 0;
        final long overFree = freeBytes >= 0 && freeBytes < giveBackFree ? giveBackFree - freeBytes : 0;

        // Clamped to [0, total].
        return Math.max(0, Math.min(total, Math.max(overCap, overFree)));
    }

    private static void touch(File f) {
        final long now = System.currentTimeMillis();

        if (now - f.lastModified() > TOUCH_EVERY_MS) f.setLastModified(now);
    }

    // Cached path is a direct FileInputStream, the miss path downloads, writes the cache file
    // and hands back those bytes.
    WebResourceResponse intercept(WebResourceRequest request) {
        if (request == null) return null;

        final Uri uri = request.getUrl();
        if (uri == null) return null;

        if (!shouldHandle(uri.getScheme(), uri.getHost(), uri.getPath(),
                request.getMethod(), acceptOf(request))) return null;
        // Only whole 200 bodies are produced here, so ranged requests are left to the WebView.
        if (hasHeader(request, "Range")) return null;

        final String url = uri.toString();
        final File hit = findCached(url);
        if (hit != null) {
            touch(hit);
            return fromFile(hit, mimeForExt(extOf(hit.getName())));
        }
        try {
            return fetchAndCache(url);
        } catch (Exception e) {
            return null;
        }
    }

    // Fetches an image by URL from any http(s) origin; anything that looks like media is
    // refused, and only image responses are handed back.
    WebResourceResponse interceptUrl(String rawUrl) {
        if (rawUrl == null) return null;

        final Uri uri = Uri.parse(rawUrl);
        final String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) return null;
        if (isOurOrigin(uri.getHost()) || isMediaPath(uri.getPath() == null ? "" : uri.getPath())) return null;

        final File hit = findCached(rawUrl);
        if (hit != null) {
            touch(hit);

            return fromFile(hit, mimeForExt(extOf(hit.getName())));
        }
        try {
            final WebResourceResponse res = fetchAndCache(rawUrl);
            // Non-image bodies that fetchAndCache passes through are dropped here, so callers get
            // an image or null.
            if (res == null || res.getMimeType() == null || !res.getMimeType().startsWith("image/")) return null;

            return res;
        } catch (Exception e) {
            return null;
        }
    }

    static boolean isOurOrigin(String host) {
        // Only the exact host name localhost matches, in any letter case.
        return host != null && !host.isEmpty() && host.toLowerCase(Locale.ROOT).equals("localhost");
    }

    // Media paths are refused first; then known image hosts, image extensions, and an
    // `image/*` Accept as the last resort (image-proxy API paths have no extension).
    static boolean shouldHandle(String scheme, String host, String path, String method, String accept) {
        // A null method is treated as GET.
        if (method != null && !"GET".equalsIgnoreCase(method)) return false;
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) return false;
        if (host == null || host.isEmpty()) return false;
        if (isOurOrigin(host)) return false;

        final String p = path == null ? "" : path;
        if (isMediaPath(p)) return false;
        if (isImageHost(host)) return true;
        if (isImagePath(p)) return true;
        return accept != null && accept.toLowerCase(Locale.ROOT).contains("image/");
    }

    static boolean isMediaPath(String path) {
        final String p = path.toLowerCase(Locale.ROOT);

        return p.contains(".m3u8") || p.endsWith(".ts") || p.contains(".ts?") || p.endsWith(".m4s")
                || p.endsWith(".mpd") || p.endsWith(".mp4") || p.endsWith(".mkv") || p.endsWith(".webm")
                || p.endsWith(".aac") || p.endsWith(".m4a") || p.endsWith(".mp3") || p.endsWith(".flac");
    }

    static boolean isImagePath(String path) {
        final String p = path.toLowerCase(Locale.ROOT);

        return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".webp")
                || p.endsWith(".gif") || p.endsWith(".svg") || p.endsWith(".avif");
    }

    static boolean isImageHost(String host) {
        final String h = host.toLowerCase(Locale.ROOT);

        return h.equals("image.tmdb.org") || h.equals("www.themoviedb.org") || h.equals("wsrv.nl")
                || h.endsWith(".tmdb.org");
    }

    /**
     * Always a power of two, and 1 for non-positive input. Example: 2000×3000 with maxEdge 480
     * halves to 1000×1500, then to 500×750, then stops because 250 and 375 are both below 480. The
     * result is 4.
     */
    static int sampleSize(int width, int height, int maxEdge) {
        if (width <= 0 || height <= 0 || maxEdge <= 0) return 1;

        int sample = 1;
        int w = width;
        int h = height;
        // largest power of two that keeps both edges at or above maxEdge
        while (w / 2 >= maxEdge || h / 2 >= maxEdge) {
            w /= 2;
            h /= 2;
            sample *= 2;
        }
        return sample;
    }

    private WebResourceResponse fetchAndCache(String url) throws Exception {
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setConnectTimeout(CONNECT_MS);
        conn.setReadTimeout(READ_MS);
        // Redirects are followed, so the bytes of the final location are stored under the
        // requested URL.
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Accept", "image/webp,image/apng,image/*,*/*;q=0.8");

        conn.connect();
        final int code = conn.getResponseCode();
        // A non-2xx status returns null.
        if (code < 200 || code >= 300) {
            conn.disconnect();

            return null;
        }
        // Content-type gate: whatever arrives that is not an image is passed through unstored,
        // so non-image responses never land in the cache.
        final String mime = mimeOf(conn.getContentType());
        if (!isImageMime(mime)) {
            // The body is still served, so the page gets what the origin sent, just without
            // storing it.
            final byte[] got = readAll(conn.getInputStream());
            conn.disconnect();
            return response(mime == null ? "application/octet-stream" : mime, got);
        }
        final byte[] body = readAll(conn.getInputStream());
        conn.disconnect();
        final Encoded enc = downsample(body, mime);
        // Nothing is written while the partition has less than MIN_FREE free; under
        // GIVE_BACK_FREE the cache gives space back instead.
        final long free = dir.getUsableSpace();
        // A usable-space reading of 0 counts as unknown, not full, so the write goes ahead. Only
        // results with an ext (PNG or JPEG) are stored. GIF, SVG and WebP passthroughs are served
        // but fetched again next time.
        if (enc.ext != null && (free <= 0 || free >= MIN_FREE)) {
            writeAtomic(cacheFile(url, enc.ext), enc.bytes);
            // Adds the new file's length to the running total and trims if a limit is now
            // exceeded.
            trimCache(enc.bytes.length);
        } else if (free > 0 && free < GIVE_BACK_FREE) {
            trimCache(0); // give back what's in excess of the hard bar
        }

        return response(enc.mime, enc.bytes);
    }

    private static Encoded downsample(byte[] body, String mime) {
        return downsample(body, mime, MAX_EDGE);
    }

    static Encoded downsample(byte[] body, String mime, int maxEdge) {
        // GIF stays whole (animation); SVG can't be decoded here at all
        if (mime.contains("svg") || mime.contains("gif")) return Encoded.passthrough(body, mime);

        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(body, 0, body.length, bounds);
        // Bytes the decoder cannot size are passed through as they came.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return Encoded.passthrough(body, mime);

        final int sample = sampleSize(bounds.outWidth, bounds.outHeight, maxEdge);
        // Small images that already fit are passed through untouched.
        if (sample == 1 && bounds.outWidth <= maxEdge && bounds.outHeight <= maxEdge && body.length < 128 * 1024) {
            return Encoded.passthrough(body, mime);
        }

        // PNG and WebP may carry transparency, so they decode to ARGB_8888 and are stored as
        // lossless PNG. Everything else decodes to RGB_565 and is stored as JPEG at quality 82. A
        // WebP thus ends up as a .png entry.
        final boolean keepAlpha = mime.contains("png") || mime.contains("webp");
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = keepAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

        // The decoded size is the source divided by the sample, e.g. 2000×3000 at sample 4 gives
        // 500×750.
        final Bitmap bmp = BitmapFactory.decodeByteArray(body, 0, body.length, opts);
        if (bmp == null) return Encoded.passthrough(body, mime);

        final ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        if (keepAlpha) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            bmp.recycle();
            return new Encoded(out.toByteArray(), "image/png", "png");
        }
        bmp.compress(Bitmap.CompressFormat.JPEG, 82, out);
        bmp.recycle();

        return new Encoded(out.toByteArray(), "image/jpeg", "jpg");
    }

    private File findCached(String url) {
        // jpg is probed before png, so if both exist for a URL the jpg wins.
        final File jpg = cacheFile(url, "jpg");
        if (jpg.isFile()) return jpg;
        final File png = cacheFile(url, "png");
        if (png.isFile()) return png;

        return null;
    }

    private static String extOf(String name) {
        final int dot = name.lastIndexOf('.');

        return dot < 0 ? "" : name.substring(dot + 1);
    }

    private static String mimeForExt(String ext) {
        // Only jpg and png entries are ever found, so anything but png is served as JPEG.
        return "png".equals(ext) ? "image/png" : "image/jpeg";
    }

    // temp → fsync → rename; if the rename fails, an existing file is removed and the rename
    // tried once more.
    static void writeAtomic(File dest, byte[] body) throws Exception {
        // The .tmp suffix is what adopt discards.
        final File tmp = new File(dest.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(body);
            // Synced before the rename, so the data is on disk before the final name points at it.
            out.getFD().sync();
        }
        if (!tmp.renameTo(dest)) {
            // The second rename covers a destination the first one could not replace.
            if (dest.exists()) {
                dest.delete();
            }
            if (!tmp.renameTo(dest)) {
                tmp.delete();
                throw new IllegalStateException("cache rename failed");
            }
        }
    }

    // `added` accounts a new file into the running total without another walk; the first call
    // of a process pays one full walk to learn where we stand. The whole excess (absolute cap
    // and/or missing partition free space) leaves in one oldest-first pass.
    private synchronized void trimCache(long added) {
        // On a full walk the file just written is already on disk and counted, so `added` is not
        // added on top.
        if (total < 0) {
            long sum = 0;
            final File[] all = dir.listFiles();
            if (all != null) for (final File f : all) sum += f.length();
            total = sum;
        } else {
            total += added;
        }
        final long need = toRemove(total, dir.getUsableSpace(), MAX_CACHE_BYTES, GIVE_BACK_FREE);
        if (need <= 0) return;

        final File[] files = dir.listFiles();
        // An empty listing means nothing can be freed, and the total resets to 0.
        if (files == null || files.length == 0) {
            total = 0;

            return;
        }
        // Oldest lastModified first. touch() refreshes the stamp at most daily for files still
        // being hit.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));

        long freed = 0, remaining = 0;
        for (final File f : files) {
            final long len = f.length();
            // Whole files are deleted until `need` is met, so a pass may free up to one file more
            // than needed. A file whose delete fails stays counted.
            if (freed < need && f.delete()) freed += len;
             else remaining += len;
        }
        // Rebuilt from the survivors' current lengths rather than by subtraction.
        total = remaining;
    }

    private File cacheFile(String url, String ext) {
        // 64 hex digits plus the extension, so the same URL always maps to the same name.
        return new File(dir, sha256(url) + "." + ext);
    }

    static WebResourceResponse fromFile(File file, String mime) {
        try {
            final Map<String, String> headers = new HashMap<>();

            headers.put("Access-Control-Allow-Origin", "*");
            // One-year max-age and a wildcard origin, so the WebView keeps the image and a page on
            // any origin may read it.
            headers.put("Cache-Control", "max-age=31536000");

            // The stream is opened here. If the file vanished since the lookup, this returns null
            // and the request goes to the network.
            return new WebResourceResponse(mime, null, 200, "OK", headers,
                    new BufferedInputStream(new FileInputStream(file)));
        } catch (Exception e) {
            return null;
        }
    }

    private static WebResourceResponse response(String mime, byte[] body) {
        final Map<String, String> headers = new HashMap<>();

        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "max-age=31536000");
        // Length is known for in-memory bodies. File-backed responses from fromFile send none.
        headers.put("Content-Length", String.valueOf(body.length));

        return new WebResourceResponse(mime, null, 200, "OK",
                Collections.unmodifiableMap(headers), new ByteArrayInputStream(body));
    }

    private static String acceptOf(WebResourceRequest request) {
        return headerOf(request, "Accept");
    }

    private static boolean hasHeader(WebResourceRequest request, String name) {
        return headerOf(request, name) != null;
    }

    private static String headerOf(WebResourceRequest request, String name) {
        final Map<String, String> headers = request.getRequestHeaders();
        if (headers == null) return null;

        // Header names match case-insensitively, and the first match wins.
        for (final Map.Entry<String, String> e : headers.entrySet()) if (name.equalsIgnoreCase(e.getKey())) return e.getValue();

        return null;
    }

    private static String mimeOf(String contentType) {
        if (contentType == null) return null;
        final int semi = contentType.indexOf(';');
        // "image/JPEG; charset=x" becomes "image/jpeg", and an empty type becomes null.
        final String m = (semi < 0 ? contentType : contentType.substring(0, semi)).trim();

        return m.isEmpty() ? null : m.toLowerCase(Locale.ROOT);
    }

    // A response with no declared type counts as non-image as well.
    private static boolean isImageMime(String mime) {
        return mime != null && mime.startsWith("image/");
    }

    static byte[] readAll(InputStream in) throws Exception {
        return readAll(in, Integer.MAX_VALUE);
    }

    // Stops reading once more than limit bytes have arrived, so an oversized body is not read whole.
    static byte[] readAll(InputStream in, int limit) throws Exception {
        // Closes the given stream on every path.
        try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024)) {
            final byte[] buf = new byte[16 * 1024];
            int n;
            while (out.size() <= limit && (n = stream.read(buf)) >= 0) out.write(buf, 0, n);

            return out.toByteArray();
        }
    }

    static String sha256(String s) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder(d.length * 2);
            for (final byte b : d) sb.append(String.format(Locale.ROOT, "%02x", b));

            return sb.toString();
        } catch (Exception e) {
            // Fallback names are at most 8 hex digits, so they never match a SHA-256 name.
            return Integer.toHexString(s.hashCode());
        }
    }

    private static String cacheExtForMime(String mime) {
        if (mime == null) return null;
        // png is tested first, so a type containing both is taken as png.
        if (mime.contains("png")) return "png";
        if (mime.contains("jpeg") || mime.contains("jpg")) return "jpg";

        return null;
    }

    // Image bytes with their mime type; `ext` is set only for formats that get stored in the cache.
    static final class Encoded {
        final byte[] bytes;
        final String mime;
        final String ext;

        Encoded(byte[] bytes, String mime, String ext) {
            this.bytes = bytes;
            this.mime = mime;
            this.ext = ext;
        }

        static Encoded passthrough(byte[] b, String mime) {
            return new Encoded(b, mime, cacheExtForMime(mime));
        }
    }
}
