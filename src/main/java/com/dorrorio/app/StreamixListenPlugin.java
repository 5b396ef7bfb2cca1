/*
 * Captures only the sound played by this app's own uid through Android playback capture and sends
 * it to the Capacitor web layer as base64 PCM events. start runs a chain of steps: the microphone
 * permission, then the notification permission on Android 13+, then the capture consent screen,
 * then a foreground service that must report ready before the projection is taken and the recorder
 * opened. A daemon pump thread reads frames and posts "listenAudio" events until running goes
 * false or a read fails. release is the teardown shared by stop, destroy, loss of the projection
 * and failed starts; it clears each field before stopping what it held.
 */
package com.dorrorio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Captures the SOUND this app itself plays and streams it to the web layer
 * as base64 16-bit mono PCM frames.
 *
 * Works only on newer phones (Android 10 or newer). On older phones the
 * answer is a clear "not available".
 */
@CapacitorPlugin(
    name = "StreamixListen",
    permissions = {
        @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "notif", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class StreamixListenPlugin extends Plugin {

  // Sample rate in Hz, also returned by yes() so the web layer can interpret the frames.
  private static final int RATE = 16000;
  // 16000 samples/s × 2 bytes × 0.1 s = 3200 bytes.
  private static final int FRAME_BYTES = 3200; // 100 ms of 16-bit mono

  private MediaProjection projection;
  private AudioRecord record;
  private Thread pump;
  // Written on the main thread by open and release, and read in the pump thread's loop, so it is
  // volatile.
  private volatile boolean running;

  @PluginMethod
  public void available(PluginCall call) {
    JSObject out = new JSObject();
    boolean ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    out.put("available", ok);
    out.put("why", ok ? "" : "Android 10 or newer is needed to capture an app's own sound");
    // Reports whether a capture is currently active.
    out.put("listening", running);
    call.resolve(out);
  }

  @PluginMethod
  public void start(PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      call.resolve(no("Android 10 or newer is needed to capture an app's own sound"));
      return;
    }
    // An active capture is reported as started, without a second consent screen or recorder.
    if (running) {
      call.resolve(yes());
      return;
    }
    // Android requires the microphone permission for playback capture.
    if (getPermissionState("mic") != PermissionState.GRANTED) {
      // The outcome is routed by name to afterMic.
      requestPermissionForAlias("mic", call, "afterMic");
      return;
    }
    askNotifications(call);
  }

  @PermissionCallback
  private void afterMic(PluginCall call) {
    // Checked again because the user may have denied the request.
    if (getPermissionState("mic") != PermissionState.GRANTED) {
      call.resolve(
          no(
              "Android needs the microphone permission to let an app record its own sound. Nothing from the microphone is used or sent."));
      return;
    }
    askNotifications(call);
  }

  /** The listening notice must show on Android 13+, so the permission has to be asked first. */
  private void askNotifications(PluginCall call) {
    // Below Android 13 there is no runtime notification permission, so the flow goes straight to
    // the consent screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (getPermissionState("notif") == PermissionState.GRANTED) {
        askProjection(call);
      } else {
        requestPermissionForAlias("notif", call, "afterNotifications");
      }
      return;
    }
    askProjection(call);
  }

  @PermissionCallback
  private void afterNotifications(PluginCall call) {
    // Continues to the consent screen whatever the user chose.
    askProjection(call);
  }

  /**
   * The consent screen Android shows for capturing. On Android 14+ it is
   * limited to the default display when possible.
   */
  private Intent captureIntent(MediaProjectionManager mgr) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // If the display-limited config throws, the plain intent below is used instead.
      try {
        return mgr.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
      } catch (Throwable ignored) {
      }
    }
    return mgr.createScreenCaptureIntent();
  }

  private void askProjection(PluginCall call) {
    Activity act = getActivity();
    MediaProjectionManager mgr =
        act == null ? null : (MediaProjectionManager) act.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    if (mgr == null) {
      call.resolve(no("this device has no media projection service"));
      return;
    }
    try {
      // The result is routed by name to afterProjection.
      startActivityForResult(call, captureIntent(mgr), "afterProjection");
    } catch (Throwable t) {
      call.resolve(no("this device would not show the permission screen"));
    }
  }

  @ActivityCallback
  private void afterProjection(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // Back-out or refusal gives a result other than RESULT_OK, or no data, and is reported as
    // "declined".
    if (result == null || result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.resolve(no("declined"));
      return;
    }

    // Copied into finals so the lambdas below can use them.
    final int code = result.getResultCode();
    final Intent data = result.getData();

    // The foreground service has to be running before the projection is
    // acquired. Starting it needs a moment to publish its notice, so wait
    // for that off the main thread before getting the projection.
    ListenService.arm();
    try {
      getContext().startForegroundService(new Intent(getContext(), ListenService.class));
    } catch (Throwable t) {
      call.resolve(no("this device would not start the listening notice"));
      return;
    }

    // The wait of up to 5000 ms runs on its own thread so the main thread is not blocked; the rest
    // is posted back to the main looper.
    new Thread(
            () -> {
              boolean up = ListenService.awaitForeground(5000L);
              new Handler(Looper.getMainLooper()).post(() -> {
                if (!up) {
                  // The service started above is stopped before the failure is reported.
                  stopService();
                  call.resolve(no("the listening notice would not start"));
                  return;
                }
                try {
                  // A null activity or a failure here throws and lands in the catch below.
                  MediaProjectionManager mgr =
                      (MediaProjectionManager) getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                  projection = mgr.getMediaProjection(code, data);
                  if (projection == null) throw new IllegalStateException("no projection");
                  final MediaProjection own = projection;
                  // Fires when the projection is ended from outside; capture is torn down and the
                  // web layer told. release() clears the field before it stops the projection
                  // itself, so its own stop is not taken for one from outside.
                  projection.registerCallback(
                      new MediaProjection.Callback() {
                        @Override
                        public void onStop() {
                          // A callback from an earlier projection that is no longer current is
                          // ignored.
                          if (projection != own) return;
                          release();
                          notifyListeners("listenLost", new JSObject());
                        }
                      },
                      new Handler(Looper.getMainLooper()));
                  // open reads the projection field, so it must run after the field is set.
                  open();
                  call.resolve(yes());
                } catch (Throwable t) {
                  // Undoes whatever was set up so far: recorder, projection and service.
                  release();
                  // A null message becomes the text "null".
                  call.resolve(no(String.valueOf(t.getMessage())));
                }
              });
            },
            "streamix-listen-start")
        .start();
  }

  private void stopService() {
    try {
      getContext().stopService(new Intent(getContext(), ListenService.class));
    } catch (Throwable ignored) {
    }
  }

  private void open() throws Exception {
    // Capture ONLY sound played by this app's own uid.
    AudioPlaybackCaptureConfiguration config =
        new AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUid(android.os.Process.myUid())
            .build();

    AudioFormat format =
        new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build();

    // At least four frames (12800 bytes), or the platform minimum if that is larger.
    int buffer = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_BYTES * 4);

    record =
        new AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(buffer)
            .setAudioPlaybackCaptureConfig(config)
            .build();

    // A recorder can be built yet not initialised; throwing here sends the caller's catch into
    // release.
    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
      throw new IllegalStateException("the recorder would not initialise");
    }

    record.startRecording();
    // Set before the pump starts, else drain would see false and exit at once.
    running = true;
    pump = new Thread(this::drain, "streamix-listen");
    // A daemon thread does not keep the process alive.
    pump.setDaemon(true);
    pump.start();
  }

  private void drain() {
    byte[] buf = new byte[FRAME_BYTES];
    while (running) {
      // Local copy, because release may null the field from another thread.
      AudioRecord r = record;
      if (r == null) {
        break;
      }
      int n;
      try {
        // Blocks until up to 3200 bytes are read; n is the byte count or a negative error code.
        n = r.read(buf, 0, buf.length);
      } catch (Throwable t) {
        break;
      }
      if (n > 0) {
        JSObject ev = new JSObject();
        // Only the n bytes just read are encoded, so a short read does not carry leftover bytes
        // from the previous frame.
        ev.put("pcm", Base64.encodeToString(buf, 0, n, Base64.NO_WRAP));
        notifyListeners("listenAudio", ev);
      } else if (n < 0) {
        break;
      }
    }
    // running still true means the loop ended on an error rather than by release, so the flag is
    // cleared and the web layer told.
    if (running) {
      running = false;
      notifyListeners("listenLost", new JSObject());
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    release();
    call.resolve(yes());
  }

  @Override
  protected void handleOnDestroy() {
    release();
    super.handleOnDestroy();
  }

  private void release() {
    // Cleared first so the pump loop stops at its next check.
    running = false;
    Thread t = pump;
    pump = null;
    if (t != null) {
      try {
        // Waits at most 400 ms; if the thread has not finished, teardown continues anyway.
        t.join(400);
      } catch (InterruptedException ignored) {
      }
    }
    AudioRecord r = record;
    // Each field is nulled before its object is stopped, so another caller does not handle it
    // twice.
    record = null;
    if (r != null) {
      try {
        r.stop();
      } catch (Throwable ignored) {
      }
      try {
        r.release();
      } catch (Throwable ignored) {
      }
    }
    MediaProjection p = projection;
    // Nulled before p.stop() so the onStop callback sees a mismatch and does not treat this as an
    // outside stop.
    projection = null;
    if (p != null) {
      try {
        p.stop();
      } catch (Throwable ignored) {
      }
    }
    // The foreground service goes last, after capture has ended.
    stopService();
  }

  // Success result carrying the stream format: 16000 Hz, one channel.
  private JSObject yes() {
    JSObject out = new JSObject();
    out.put("started", true);
    out.put("rate", RATE);
    out.put("channels", 1);
    out.put("why", "");
    return out;
  }

  private JSObject no(String why) {
    JSObject out = new JSObject();
    out.put("started", false);
    // A null reason is sent as an empty string.
    out.put("why", why == null ? "" : why);
    return out;
  }
}
