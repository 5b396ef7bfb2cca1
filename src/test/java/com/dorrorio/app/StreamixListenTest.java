/*
 * Drives the StreamixListen plugin end to end: permission request, media-projection consent, the
 * foreground ListenService, and captured audio sent to the page as events. Platform services are
 * faked with dynamic proxies. An IAudioService proxy goes into AudioManager's static sService
 * field, and an IMediaProjection proxy rides in a Binder inside the consent intent.
 * ShadowAudioRecord source providers supply the recorded bytes. The After hook restores sService
 * and clears the source so no test leaks into the next. start() runs the order every test needs:
 * fake audio service, page call, consent answer, then service start.
 */
package com.dorrorio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

public class StreamixListenTest extends AppHarness {

    /**
     * Read when the test instance is built, before any test swaps the field, so restoreAudio can
     * put the original back.
     */
    private final Object audioServiceBefore = ReflectionHelpers.getStaticField(AudioManager.class, "sService");
    /** The callback the platform was given to tell of a projection stopped from outside. */
    private Object projectionCallback;
    /**
     * Listener id for listenAudio events, set by start().
     */
    private String audio;

    @After
    public void restoreAudio() {
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", audioServiceBefore);
        ShadowAudioRecord.clearSource();
    }

    /**
     * Implements the named interface with the given handler. If the handler returns null for a
     * primitive return type, the proxy substitutes false, 0L or 0. A proxy that returns null there
     * throws NullPointerException on unboxing.
     */
    private static Object proxy(String type, java.lang.reflect.InvocationHandler handler) throws Exception {
        Class<?> c = Class.forName(type);
        return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (p, m, a) -> {
            Object v = handler.invoke(p, m, a);
            if (v != null || !m.getReturnType().isPrimitive()) return v;
            return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == long.class ? (Object) 0L : (Object) 0;
        });
    }

    /** Consent data that carries a media projection, as the system's consent screen gives it. */
    private Intent consent() throws Exception {
        // Saves the callback passed to start so a test can end the projection from outside, and
        // reports canProjectAudio true; other calls answer null or a zero value through proxy().
        Object projection = proxy("android.media.projection.IMediaProjection", (p, m, a) -> {
            if (m.getName().equals("start")) projectionCallback = a[0];
            // as on a device, stopping the projection calls its callback back
            if (m.getName().equals("stop")) projectionCallback.getClass().getMethod("onStop").invoke(projectionCallback);
            return m.getName().equals("canProjectAudio") ? true : null;
        });
        Binder binder = new Binder();
        // attachInterface makes queryLocalInterface on this Binder return the proxy, so whoever
        // reads the extra gets the projection with no real IPC.
        binder.attachInterface((android.os.IInterface) projection, "android.media.projection.IMediaProjection");
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    }

    private void grant() {
        shadowOf((Application) activity.getApplicationContext())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Starts listening from the page, answers the consent screen and runs the service; returns the call id. */
    private String start(int result, Intent data, Exception refuseForeground) throws Exception {
        // registerAudioPolicy answers a non-null value so capture setup sees a registered policy;
        // other audio service calls answer null or zero.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService",
                proxy("android.media.IAudioService", (p, m, a) -> m.getName().equals("registerAudioPolicy") ? "policy" : null));
        audio = listen("StreamixListen", "listenAudio");
        String id = send("StreamixListen", "start", "{}");
        // Waits for the consent screen to be launched for result, then feeds back the given result
        // code and data as if the user had answered.
        waitFor("consent screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, result, data);
        // The service runs only if that answer started one. With refuseForeground set,
        // startForeground throws and the service must stop itself; otherwise its foreground notice
        // must carry id 22291.
        Intent service = shadowOf((Application) activity.getApplicationContext()).getNextStartedService();
        if (service != null) {
            ServiceController<ListenService> s = Robolectric.buildService(ListenService.class, service).create();
            if (refuseForeground != null) shadowOf(s.get()).setThrowInStartForeground(refuseForeground);
            s.startCommand(0, 1);
            if (refuseForeground != null) assertTrue(shadowOf(s.get()).isStoppedBySelf());
            else assertEquals(22291, shadowOf(s.get()).getLastForegroundNotificationId());
        }
        // The page's start call is answered once the outcome is known, so this waits for it after
        // the service step.
        waitFor("start answer", () -> !answers(id).isEmpty());
        return id;
    }

    private JSONObject answer(String id) throws Exception {
        // Only the first answer to a call is read; its data object carries started, rate and
        // channels, or why.
        return answers(id).get(0).getJSONObject("data");
    }

    private boolean serviceStopped() {
        // Pops the next stopped-service intent, so each check uses up one stop; it is true only
        // when that stop names ListenService.
        Intent stopped = shadowOf((Application) activity.getApplicationContext()).getNextStoppedService();
        return stopped != null && stopped.getComponent().getClassName().equals(ListenService.class.getName());
    }

    @Test
    public void capturedSoundReachesThePageInFramesUntilStop() throws Exception {
        grant();
        // 8000 bytes of a repeating pattern are handed out as the recorder asks; once they run
        // out, the source sleeps 5 ms and returns 0, so capture keeps looping with no data.
        byte[] pcm = new byte[8000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        int[] at = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                int n = Math.min(size, pcm.length - at[0]);
                if (n == 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ignored) {
                    }
                    return 0;
                }
                System.arraycopy(pcm, at[0], buf, offset, n);
                at[0] += n;
                return n;
            }
        });
        String lost = listen("StreamixListen", "listenLost");
        // Starting answers the capture format, here 16000 Hz and one channel.
        JSONObject started = answer(start(Activity.RESULT_OK, consent(), null));
        assertTrue(started.getBoolean("started"));
        assertEquals(16000, started.getInt("rate"));
        assertEquals(1, started.getInt("channels"));
        assertTrue(ok("StreamixListen", "available", "{}").getBoolean("listening"));

        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        // The 8000 bytes must arrive as exactly three frames of at most 3200 bytes each, for
        // example 3200, 3200 and 1600. Decoded from Base64 and joined in order, they must equal
        // the source.
        waitFor("frames", () -> events(audio).size() == 3);
        for (JSONObject frame : events(audio)) {
            byte[] b = Base64.decode(frame.optString("pcm"), Base64.NO_WRAP);
            assertTrue(b.length <= 3200);
            heard.write(b, 0, b.length);
        }
        assertArrayEquals(pcm, heard.toByteArray());

        // A stop from the page answers started true, ends listening and stops the service;
        // listenLost stays silent even after pump, because the page asked for the stop itself.
        assertTrue(ok("StreamixListen", "stop", "{}").getBoolean("started"));
        assertFalse(ok("StreamixListen", "available", "{}").getBoolean("listening"));
        assertTrue(serviceStopped());
        pump();
        assertTrue(answers(lost).isEmpty());
    }

    @Test
    public void projectionEndedFromOutsideTellsThePage() throws Exception {
        grant();
        // A source that never yields data keeps capture idle but running while the projection is
        // ended from outside.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                return 0;
            }
        });
        String lost = listen("StreamixListen", "listenLost");
        assertTrue(answer(start(Activity.RESULT_OK, consent(), null)).getBoolean("started"));
        assertNotNull(projectionCallback);
        // Calling onStop on the saved callback acts as the system ending the projection; the page
        // must get listenLost and listening turns false.
        projectionCallback.getClass().getMethod("onStop").invoke(projectionCallback);
        waitFor("listenLost", () -> !answers(lost).isEmpty());
        assertFalse(ok("StreamixListen", "available", "{}").getBoolean("listening"));
    }

    @Test
    public void refusalsAnswerStartedFalseWithTheReason() throws Exception {
        // With no permissions granted, start asks for them; a denial answers with a reason naming
        // the microphone permission.
        String id = send("StreamixListen", "start", "{}");
        waitFor("permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        waitFor("answer", () -> !answers(id).isEmpty());
        assertTrue(answer(id).getString("why").contains("microphone permission"));
        // Removes the permission screen from the started list, so the next start() waits for and
        // answers the consent screen.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission screen

        grant();
        // Cancelled consent answers "declined". An OK answer whose intent has no projection extra
        // answers "no projection" and stops the service started for it. A service that refuses its
        // foreground notice gives the last reason.
        assertEquals("declined", answer(start(Activity.RESULT_CANCELED, null, null)).getString("why"));
        JSONObject noProjection = answer(start(Activity.RESULT_OK, new Intent(), null));
        assertFalse(noProjection.getBoolean("started"));
        assertEquals("no projection", noProjection.getString("why"));
        assertTrue(serviceStopped());
        assertEquals("the listening notice would not start",
                answer(start(Activity.RESULT_OK, consent(), new IllegalStateException("refused"))).getString("why"));
    }
}
