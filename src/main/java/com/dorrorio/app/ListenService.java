package com.dorrorio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service shown while the app listens to its own sound to write
 * subtitles. It only posts its notice and goes to the foreground.
 */
public class ListenService extends Service {

    private static final String CHANNEL = "listen";
    private static final int NOTE_ID = 22291;

    //counted down once startForeground() has gone through, so a caller can
    //wait for the service to really be in the foreground
    private static volatile CountDownLatch ready =
            new CountDownLatch(1);

    /** Resets the wait before the service is started again. */
    static void arm() {
        // Call this before starting the service. Otherwise a latch already counted down by an
        // earlier run makes awaitForeground return true at once.
        ready = new CountDownLatch(1);
    }

    /** Whether this reached the foreground within the given time. */
    static boolean awaitForeground(long ms) {
        // Waits on the latch current at call time. It returns false on timeout or interrupt, and
        // the interrupt flag is set again.
        try { return ready.await(ms, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Creating the same channel id again on every
        // start does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Subtitles",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Shown while the app is listening to its own sound to write subtitles.");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // The builder that takes a channel exists only from API 26, as channels do.
        Notification note = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Writing down what is being said")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setOngoing(true)
                .build();

        try {
            //from API 29 the foreground type is given as media projection
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // This call can throw if the system refuses the foreground start, which the catch
                // below handles.
                startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTE_ID, note);
            }
        } catch (Throwable t) {
            //refused: the service stops and the waiter is left to time out
            stopSelf();
            // Not sticky, so the system does not restart the service after killing it.
            return START_NOT_STICKY;
        }
        // Reached only after startForeground returned. A repeat start counts down a latch already
        // at zero, which does nothing.
        ready.countDown();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
