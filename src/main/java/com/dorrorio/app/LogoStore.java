package com.dorrorio.app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downloads every logo the current list points at and serves them from a file
 * afterwards.
 *
 * Downloads run one at a time on a background thread, back off per host when a
 * host asks to wait, and stop when the device is low on space or the store has
 * reached its size or file limit.
 */
final class LogoStore {

    //a logo larger than this is not taken
    private static final int MAX_BODY = 1024 * 1024;
    /**
     * Timeouts apply to each redirect hop separately.
     */
    private static final int CONNECT_MS = 8000;
    private static final int READ_MS = 10000;

    //below this much free space nothing more is downloaded
    private static final long MIN_FREE = 500L * 1024 * 1024;
    //below this much free space the store empties itself
    private static final long GIVE_BACK_FREE = 150L * 1024 * 1024;
    /**
     * Both limits are checked in full() before each download.
     */
    private static final long MAX_BYTES = 80L * 1024 * 1024;
    private static final int MAX_FILES = 20000;
    private static final int MAX_EDGE = 192; //longest edge a stored logo is scaled down to

    private static final String DIR = "logo-images";
    private static final String[] EXTS = {"png", "jpg", "webp", "gif"};

    //number of download threads
    private static final int WORKERS = 1;
    //pause between two downloads
    private static final long PAUSE_MS = 250;
    //a host that says wait is held this long first, doubling up to the maximum
    private static final long HOLD_FIRST_MS = 30_000;
    private static final long HOLD_MAX_MS = 600_000;

    //upper bound for a hold the host asks for with Retry-After
    private static final long RETRY_AFTER_MAX_MS = 1_800_000;

    //results of fetch; a non-negative result is a hold in milliseconds
    private static final long STORED = -1;
    private static final long FAILED = -2;

    /**
     * Guarded by the class lock taken in get().
     */
    private static LogoStore instance;

    static synchronized LogoStore get(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        if (instance == null) instance = new LogoStore(context.getApplicationContext());
        return instance;
    }

    private final File dir;
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    /**
     * A URL stays here from prefetch until it is stored, failed or given up. That includes while
     * it is being fetched and is out of the queue, so prefetch cannot queue it twice.
     */
    private final Set<String> queued = new HashSet<>();
    //the URL that is actually downloaded for a queued logo URL
    private final Map<String, String> sourceOf = new HashMap<>();
    /**
     * Live worker threads. Every return path in work() takes one off under the lock.
     */
    private int running = 0;
    private int done = 0;
    private int failed = 0;
    /**
     * Recounted in full(). retain sets it back to unknown and clearAll to zero.
     */
    private long bytes = -1; //unknown until measured

    private volatile String lastError = "";
    private volatile int hits = 0; //requests that were answered from the file
    private volatile String step = "";

    //guarded by the store's lock
    private final Map<String, Long> holdUntil = new HashMap<>();
    private final Map<String, Long> holdStep = new HashMap<>();
    private final Map<String, Integer> retries = new HashMap<>();

    private LogoStore(Context context) {
        dir = new File(context.getFilesDir(), DIR);
        if (!dir.exists()) dir.mkdirs();
    }

    //answers a webview request from a stored file, or null to let it go to the network
    WebResourceResponse serve(WebResourceRequest request) {
        if (request == null || request.getUrl() == null) return null;
        // A request with no method is treated as GET.
        if (request.getMethod() != null && !"GET".equalsIgnoreCase(request.getMethod())) return null;
        String scheme = request.getUrl().getScheme();
        //only http and https requests are answered
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) return null;
        try {
            File hit = find(request.getUrl().toString());
            // An empty or unreadable file is left to the network.
            if (hit == null || hit.length() == 0L || !hit.canRead()) return null;
            WebResourceResponse out = PosterImageCache.fromFile(hit, mimeOfFile(hit.getName()));
            if (out != null) hits++;
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    //same as serve, for a plain URL
    WebResourceResponse serveUrl(String url) {
        try {
            File hit = find(url);
            if (hit == null || hit.length() == 0L || !hit.canRead()) return null;
            WebResourceResponse out = PosterImageCache.fromFile(hit, mimeOfFile(hit.getName()));
            if (out != null) hits++;
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    private File find(String url) {
        String key = keyOf(url);
        //the stored file can have any of the known extensions
        for (String ext : EXTS) {
            File f = new File(dir, key + "." + ext);
            if (f.isFile()) return f;
        }
        return null;
    }

    private static String mimeOfFile(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".gif")) return "image/gif";
        return "image/jpeg";
    }

    //file name for a URL: the hash of the trimmed, parsed URL, so it never holds a path
    private static String keyOf(String url) {
        // prefetch trims before queueing, and the trim here keeps the stored name equal to the
        // lookup for URLs with surrounding spaces.
        return PosterImageCache.sha256(Uri.parse(url.trim()).toString());
    }

    /**
     * Queues the logos that are not stored yet and starts the worker if needed.
     * A source at the same index, when the lists are the same length, is the
     * URL that is downloaded instead; the logo URL stays the name it is stored
     * under. Returns how many were queued.
     */
    synchronized int prefetch(List<String> urls, List<String> sources) {
        long free = dir.getUsableSpace();
        // getUsableSpace gives 0 when it cannot tell, so unknown space blocks nothing. The lower
        // threshold must be checked first, or clearAll would never be reached. For example, 100 MB
        // free empties the store, 300 MB queues nothing, and 0 goes ahead.
        if (free > 0 && free < GIVE_BACK_FREE) { clearAll(); return 0; }
        if (free > 0 && free < MIN_FREE) return 0;
        int added = 0;
        // urls must not be null. Sources are used only when both lists have the same length;
        // otherwise each logo is fetched from its own URL.
        boolean paired = sources != null && sources.size() == urls.size();
        for (int i = 0; i < urls.size(); i++) {
            String raw = urls.get(i);
            if (raw == null) continue;
            String url = raw.trim();
            //only network URLs are downloaded
            if (!(url.startsWith("http://") || url.startsWith("https://"))) continue;
            if (queued.contains(url)) continue;
            if (find(url) != null) continue;
            String src = url;
            if (paired) {
                String given = sources.get(i);
                // A source that is not http or https is ignored and the logo URL is used.
                if (given != null && (given.startsWith("http://") || given.startsWith("https://")))
                    src = given.trim();
            }
            queue.add(url);
            queued.add(url);
            sourceOf.put(url, src);
            added++;
        }
        // running is raised under the lock before the thread starts, so a second prefetch call
        // does not start another worker while WORKERS is 1.
        while (running < WORKERS && !queue.isEmpty()) {
            running++;
            Thread t = new Thread(this::work, "logo-store");
            t.setPriority(Thread.MIN_PRIORITY);
            t.setDaemon(true);
            t.start();
        }
        return added;
    }

    private void work() {
        while (true) {
            String url;
            long wait;
            synchronized (this) {
                if (queue.isEmpty()) { running--; return; }
                if (full()) {
                    // Clearing queued as well lets a later prefetch queue these URLs again.
                    queue.clear(); queued.clear(); sourceOf.clear(); running--; return;
                }
                //take the first URL whose host is not held; the others go back to the end
                long now = System.currentTimeMillis();
                url = null;
                wait = 0;
                int n = queue.size();
                // Each entry is looked at once per pass, and held ones keep their order at the
                // back. wait ends as the soonest release: hosts held 40 s and 5 s give 5000 ms.
                for (int i = 0; i < n; i++) {
                    String u = queue.poll();
                    Long until = holdUntil.get(hostOf(srcOf(u)));
                    if (until == null || until <= now) { url = u; break; }
                    queue.add(u);
                    long w = until - now;
                    wait = wait == 0 ? w : Math.min(wait, w);
                }
            }
            if (url == null) {
                //every host is held; sleep until the soonest is free
                long w = Math.max(1000, Math.min(wait, 60_000));
                step = "holding " + w + " ms";
                try { Thread.sleep(w); } catch (InterruptedException e) {
                    synchronized (this) { running--; }
                    return;
                }
                continue;
            }
            String src;
            // sourceOf is read under the lock. fetch runs outside it so prefetch, retain and step
            // are not blocked by the network.
            synchronized (this) { src = srcOf(url); }
            long result;
            try {
                result = fetch(url, src);
            } catch (IOException e) {
                //a network error holds the host and the logo is tried again later
                lastError = "io: " + e.getClass().getSimpleName() + " " + e.getMessage();
                // A null Retry-After makes the host's step double.
                result = holdFor(hostOf(src), null);
            } catch (Throwable t) {
                lastError = "error: " + t.getClass().getSimpleName() + " " + t.getMessage();
                Log.w("LogoStore", "download failed", t);
                result = FAILED;
            }
            synchronized (this) {
                String host = hostOf(src);
                if (result >= 0) {
                    //a non-negative result is how long the host is held before this is asked again
                    int tries = retries.getOrDefault(url, 0) + 1;
                    retries.put(url, tries);
                    if (tries <= 6) {
                        holdUntil.put(host, System.currentTimeMillis() + result);
                        queue.add(url);
                    } else {
                        //gives up on this one
                        retries.remove(url);
                        queued.remove(url);
                        sourceOf.remove(url);
                        failed++;
                    }
                } else {
                    retries.remove(url);
                    queued.remove(url);
                    sourceOf.remove(url);
                    // A stored logo resets its host's doubling step; a failure leaves the step as
                    // it is.
                    if (result == STORED) { done++; holdStep.remove(host); } else failed++;
                }
            }
            // The pause follows failures too. An interrupt ends the worker with its count taken
            // off.
            try { Thread.sleep(PAUSE_MS); } catch (InterruptedException e) {
                synchronized (this) { running--; }
                return;
            }
        }
    }

    //the URL downloaded for a queued logo URL, the logo URL itself if none was given
    private String srcOf(String key) {
        String s = sourceOf.get(key);
        return s == null ? key : s;
    }

    private static String hostOf(String url) {
        String h = Uri.parse(url).getHost();
        // URLs without a host share one hold entry under "".
        return h == null ? "" : h.toLowerCase(Locale.ROOT);
    }

    //how long a host is held: its Retry-After in seconds if given, otherwise a
    //per-host step that doubles each time
    private synchronized long holdFor(String host, String retryAfter) {
        // Only whole seconds are understood. "120" gives 120000 and "7200" is capped at 1800000.
        // Zero, negative or date values fall back to the step: 30000, 60000, 120000, 240000,
        // 480000, then 600000 from then on.
        if (retryAfter != null) {
            try {
                long s = Long.parseLong(retryAfter.trim());
                if (s > 0) return Math.min(s * 1000, RETRY_AFTER_MAX_MS);
            } catch (NumberFormatException ignore) {}
        }
        long hold = holdStep.containsKey(host)
                ? Math.min(holdStep.get(host) * 2, HOLD_MAX_MS) : HOLD_FIRST_MS;
        holdStep.put(host, hold);
        return hold;
    }

    //whether the device is low on space or the store has reached its limits
    private boolean full() {
        long free = dir.getUsableSpace();
        if (free > 0 && free < MIN_FREE) return true;
        File[] files = dir.listFiles();
        if (files == null) return false;
        if (files.length >= MAX_FILES) return true;
        // done is 0 until the first store, so every call recounts until then. Between recounts,
        // fetch keeps bytes current by adding each stored file.
        if (bytes < 0 || done % 200 == 0) {
            long total = 0;
            for (File f : files) total += f.length();
            bytes = total;
        }
        return bytes >= MAX_BYTES;
    }

    private long fetch(String keyUrl, String start) throws Exception {
        String url = start;
        //redirects are followed here, up to four
        for (int hop = 0; hop < 4; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            // Redirects are followed by hand so their number is bounded. Location is resolved
            // against the current URL.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept", "image/webp,image/apng,image/*,*/*;q=0.8");
            conn.setRequestProperty("Connection", "close");

            try {
                step = "asking " + hostOf(url);
                int code = conn.getResponseCode();
                // The error body is read and dropped before any of the returns below.
                if (code >= 300) drain(conn);

                if (code >= 300 && code < 400) {
                    String next = conn.getHeaderField("Location");
                    if (next == null) { conn.disconnect(); return FAILED; }
                    url = new URL(new URL(url), next).toString();
                    conn.disconnect();
                    continue;
                }
                //these codes mean wait: the host is held instead of the logo failing
                if (code == 429 || code == 503 || code == 509 || code == 456) {
                    lastError = "http " + code + " from " + hostOf(start)
                            + " (retry-after " + conn.getHeaderField("Retry-After") + ")";
                    // The hold is keyed on the host of the start URL, not the redirect target,
                    // matching the host work() checks before fetching.
                    long holdMs = holdFor(hostOf(start), conn.getHeaderField("Retry-After"));
                    conn.disconnect();
                    return holdMs;
                }
                if (code < 200 || code >= 300) { lastError = "http " + code; conn.disconnect(); return FAILED; }

                String type = conn.getContentType();
                String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (!mime.startsWith("image/")) { lastError = "not an image: " + mime; conn.disconnect(); return FAILED; }
                // An unknown length (-1) passes here; reading stops once the body is past the limit.
                if (conn.getContentLength() > MAX_BODY) { conn.disconnect(); return FAILED; }

                byte[] body = PosterImageCache.readAll(conn.getInputStream(), MAX_BODY);
                if (body.length == 0 || body.length > MAX_BODY) { conn.disconnect(); return FAILED; }

                PosterImageCache.Encoded enc = PosterImageCache.downsample(body, mime, MAX_EDGE);
                //webp and gif that were not re-encoded are kept as they are
                if (enc.ext == null) {
                    // When downsampling gives no extension, only webp and gif can be kept, named
                    // from the server's type.
                    String ext = mime.contains("webp") ? "webp" : mime.contains("gif") ? "gif" : null;
                    if (ext == null) { lastError = "unsupported image: " + mime; conn.disconnect(); return FAILED; }
                    enc = new PosterImageCache.Encoded(enc.bytes, mime, ext);
                }

                //remove copies of this logo stored under another extension
                String key = keyOf(keyUrl);
                // find() returns the first extension it finds, so a stale copy under another
                // extension would shadow the new file.
                for (String other : EXTS) if (!other.equals(enc.ext)) {
                    new File(dir, key + "." + other).delete();
                }
                try {
                    PosterImageCache.writeAtomic(new File(dir, key + "." + enc.ext), enc.bytes);
                } catch (Exception e) {
                    //a failed write drops the rest of the queue
                    lastError = "write: " + e.getMessage();
                    // With the queue empty, the worker stops at its next turn.
                    synchronized (this) { queue.clear(); queued.clear(); }
                    conn.disconnect();
                    return FAILED;
                }
                // An unknown total stays unknown for full() to measure.
                synchronized (this) { if (bytes >= 0) bytes += enc.bytes.length; }
                conn.disconnect();
                return STORED;
            } catch (Throwable t) {
                // The connection is closed before rethrowing, so work() can still treat an
                // IOException as a hold.
                conn.disconnect();
                throw t;
            }
        }
        return FAILED;
    }

    private static void drain(HttpURLConnection conn) {
        try {
            InputStream err = conn.getErrorStream();
            if (err != null) PosterImageCache.readAll(err);
        } catch (Throwable ignore) {}
    }

    /**
     * Keeps only what the given list still wants, along with no leftover
     * temporary files, and says how many files went away.
     */
    synchronized int retain(List<String> urls) {
        Set<String> keep = new HashSet<>();
        // keyOf trims, so untrimmed URLs here still match the names prefetch stored under.
        for (String u : urls) if (u != null) keep.add(keyOf(u));
        File[] files = dir.listFiles();
        if (files == null) return 0;
        int removed = 0;
        for (File f : files) {
            String name = f.getName();
            //the key is the file name up to the first dot
            int dot = name.indexOf('.');
            String key = dot < 0 ? name : name.substring(0, dot);
            // A name ending in .tmp is removed even when its key is still wanted.
            if (name.endsWith(".tmp") || !keep.contains(key)) {
                if (f.delete()) removed++;
            }
        }
        // Forces the next full() to measure again.
        bytes = -1;
        return removed;
    }

    synchronized void clearAll() {
        queue.clear();
        queued.clear();
        sourceOf.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
        // Holds, steps and retry counts are kept.
        bytes = 0;
    }

    String lastError() { return lastError; }

    //what the worker is doing right now, with held hosts and queued counts per host
    synchronized String step() {
        StringBuilder b = new StringBuilder(step);
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> e : holdUntil.entrySet())
            if (e.getValue() > now) b.append(" · held ").append(e.getKey()).append(' ')
                    .append((e.getValue() - now) / 1000).append('s');
        Map<String, Integer> byHost = new HashMap<>();
        for (String u : queue) byHost.merge(hostOf(srcOf(u)), 1, Integer::sum);
        for (Map.Entry<String, Integer> e : byHost.entrySet())
            b.append(" · queued ").append(e.getKey()).append('=').append(e.getValue());
        return b.toString();
    }

    synchronized long[] stats() {
        //files, bytes, left to do, done, failed, requests answered from a file
        File[] files = dir.listFiles();
        long total = 0;
        int n = 0;
        if (files != null) for (File f : files) {
            if (f.getName().endsWith(".tmp")) continue;
            total += f.length();
            n++;
        }
        // The logo being fetched is out of the queue, so running stands for it in "left to do".
        return new long[] {n, total, queue.size() + running, done, failed, hits};
    }
}
