package com.dorrorio.app;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the last thing that made the app die so it can be shown the next time
 * the app opens.
 *
 * What is written is a short device line followed by the detail, with login
 * values and stream credentials taken out, cut to a fixed length.
 */
final class CrashNotes {

    private static final String TAG = "StreamixCrash";
    private static final String FILE = "last-crash.txt";
    private static final int MAX = 4000;

    private CrashNotes() {
    }

    private static File fileIn(Context ctx) {
        return new File(ctx.getFilesDir(), FILE);
    }

    /** One crash, written down. Only keeps the most recent one. */
    static void write(Context ctx, String where, String trace) {
        // With no context there is nowhere to write, so the crash goes unrecorded.
        if (ctx == null) return;
        // Redaction runs over the whole text, so a URL in "where" is cleaned too. The header ends
        // with the time in milliseconds, then a line break before the trace.
        String what = redact(where + " · " + Build.MANUFACTURER + " " + Build.MODEL
                + " · Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                + ") · " + System.currentTimeMillis() + "\n" + (trace == null ? "" : trace));
        // The marker is added after the cut, so a kept note is at most MAX characters plus the
        // marker.
        if (what.length() > MAX) what = what.substring(0, MAX) + "\n… trimmed";
        // Append is false, so each note replaces the last one.
        try (FileOutputStream out = new FileOutputStream(fileIn(ctx), false)) {
            out.write(what.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            Log.w(TAG, "could not keep the crash note", t);
        }
    }

    /** A Throwable, written down with its stack. */
    static void write(Context ctx, String where, Throwable t) {
        // t must not be null, since its stack is printed before anything else runs.
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        write(ctx, where, sw.toString());
    }

    /** The note if there is one, and deletes it so it is only shown once. */
    static String take(Context ctx) {
        if (ctx == null) return null;
        File f = fileIn(ctx);
        if (!f.exists()) return null;
        String text = null;
        try {
            // The buffer is capped at MAX + 64 bytes, so an oversized file is never read in full.
            byte[] b = new byte[(int) Math.min(f.length(), MAX + 64)];
            try (FileInputStream in = new FileInputStream(f)) {
                int n = in.read(b);
                if (n > 0) text = new String(b, 0, n, StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            // A failed read still falls through to the delete, so an unreadable note is dropped
            // rather than read again on every launch.
            Log.w(TAG, "could not read the crash note", t);
        }
        //deleted after reading so the same note is not shown again on the next launch
        if (!f.delete()) Log.w(TAG, "crash note stayed on disk");
        return text;
    }

    /**
     * Takes the credentials out of whatever is written down.
     * Two rules: login pairs written as name=value, and the two path parts
     * that follow "live", "movie" or "series" in a stream URL. Those words are
     * kept so what remains still says what failed.
     */
    static String redact(String text) {
        // A null text gives an empty string.
        if (text == null) return "";
        return text
                .replaceAll("(?i)\\b(username|password|user|pass)=([^&\\s\"']+)",
                        "$1=<redacted>")
                .replaceAll("(?i)(://[^/\\s]+/(?:live|movie|series)/)[^/\\s]+/[^/\\s]+/",
                        "$1<redacted>/<redacted>/");
    }

    /**
     * Writes down anything thrown and not caught on any thread, then hands it
     * to the handler that was set before, if there was one.
     */
    static void catchEverything(Context ctx) {
        // The earlier handler is read before this one replaces it, so it can still be called.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
            try {
                write(ctx, "crash on thread " + thread.getName(), t);
            } catch (Throwable ignored) {
                //if the note itself cannot be kept there is nothing left to do about it
            }
            // It is called after the note is written, so whatever the earlier handler does still
            // happens.
            if (previous != null) previous.uncaughtException(thread, t);
        });
    }
}
