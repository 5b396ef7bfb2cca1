package com.dorrorio.app;

import android.app.Activity;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Device facts the web layer cannot see: which exact model is running, and
 *  after a death, its last words. Every value is best-effort; apart from
 *  exitApp without an activity, no call rejects. */
@CapacitorPlugin(name = "StreamixDevice")
public class StreamixDevicePlugin extends Plugin {

  // Capacitor's preferences store, committed during exitApp.
  private static final String CAPACITOR_PREFERENCES = "CapacitorStorage";

  @PluginMethod
  public void hardware(PluginCall call) {
    // Fields are put in order inside one try, so a throw drops that field and every one after it.
    // The call still resolves.
    JSObject out = new JSObject();

    try {
      out.put("manufacturer", Build.MANUFACTURER); // "Xiaomi"
      out.put("brand", Build.BRAND);
      out.put("model", Build.MODEL); // "M2012K11AG"
      out.put("device", Build.DEVICE); // "mido"
      out.put("android", Build.VERSION.RELEASE);
      out.put("sdk", Build.VERSION.SDK_INT);
      // TV detection through the leanback system feature.
      out.put("tv", getContext().getPackageManager().hasSystemFeature("android.software.leanback"));
    } catch (Throwable t) {
      // Facts only — a field that could not be read is absent.
    }

    call.resolve(out); // whatever was reachable; possibly {}
  }

  @PluginMethod
  public void lastCrash(PluginCall call) {
    JSObject out = new JSObject();
    String note = null;

    // Any failure yields "". "note" is always present, and "" means none.
    try { note = CrashNotes.take(getContext()); } catch (Throwable ignored) {}
    out.put("note", note == null ? "" : note);

    call.resolve(out);
  }

  // LOGOS — the native half of the TV logo cache (see LogoStore): prefetch
  // queues downloads, retain drops files of removed entries, stats reports
  // the store's counters.
  @PluginMethod
  public void logoPrefetch(PluginCall call) {
    List<String> sources = stringsOf(call, "sources");
    List<String> urls = stringsOf(call, "urls");
    // sources are only passed on when they pair up with the urls
    int queued = LogoStore.get(getContext()).prefetch(urls, sources.size() == urls.size() ? sources : null);

    JSObject out = new JSObject();
    out.put("queued", queued);
    call.resolve(out);
  }

  @PluginMethod
  public void logoRetain(PluginCall call) {
    // an empty list would purge everything — treat it as nothing to do
    List<String> urls = stringsOf(call, "urls");
    int removed = urls.isEmpty() ? 0 : LogoStore.get(getContext()).retain(urls);

    JSObject out = new JSObject();
    out.put("removed", removed);
    call.resolve(out);
  }

  @PluginMethod
  public void logoStats(PluginCall call) {
    // Index order: files, bytes, pending, done, failed, hits.
    long[] s = LogoStore.get(getContext()).stats();

    JSObject out = new JSObject();
    out.put("files", s[0]);
    out.put("bytes", s[1]);
    out.put("pending", s[2]);
    out.put("done", s[3]);
    out.put("failed", s[4]);
    out.put("hits", s[5]);
    out.put("lastError", LogoStore.get(getContext()).lastError());
    out.put("step", LogoStore.get(getContext()).step());
    call.resolve(out);
  }

  /**
   * A missing or non-array key gives an empty list. Missing and empty entries are skipped.
   */
  private static List<String> stringsOf(PluginCall call, String name) {
    List<String> out = new ArrayList<>();
    JSONArray arr = call.getData().optJSONArray(name);
    if (arr == null) return out;

    for (int i = 0; i < arr.length(); i++) {
      String v = arr.optString(i, null);
      if (v != null && !v.isEmpty()) out.add(v);
    }
    return out;
  }

  /** Finishes and removes the task, then kills the process. */
  @PluginMethod
  public void exitApp(PluginCall call) {
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("no activity to finish");
      return;
    }

    // Flush the preferences store to disk before the process dies.
    try {
      // commit() is synchronous, unlike apply(), so it returns before the process is killed below.
      getContext().getSharedPreferences(CAPACITOR_PREFERENCES, Activity.MODE_PRIVATE)
        .edit().commit();
    } catch (Throwable ignored) {
      // diagnostics must not become their own fault
    }

    // The reply has to go out now, because once the process is killed no answer can be sent.
    call.resolve(); // answered before the teardown starts
    activity.runOnUiThread(() -> {
      activity.finishAndRemoveTask();
      // The kill follows in the same UI-thread task, right after the finish is requested.
      android.os.Process.killProcess(android.os.Process.myPid());
    });
  }
}
