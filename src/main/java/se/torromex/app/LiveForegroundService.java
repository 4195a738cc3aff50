/*
 * Runs the foreground service that has to be up before the camera or the screen is published, and
 * tells the caller whether the system accepted it. startInMode puts the callback in a shared
 * static slot, then asks the system to start the service with the mode and microphone flag as
 * intent extras. onStartCommand takes the callback from that slot and calls startForeground with a
 * notification and a type from typeFor. It then calls onForeground, or on a refusal stops itself
 * and calls onFailed; take clears the slot on both paths.
 */
package se.torromex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Keeps the app in the foreground while the camera or the screen is published. The plugin starts
 * it in a mode and publishes only once {@link ForegroundReady#onForeground()} has been called.
 */
public class LiveForegroundService extends Service {
    private static final String TAG = "PhoneLive";
    private static final String CHANNEL = "phonelive";
    private static final int NOTIFICATION_ID = 4711;
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_MIC = "withMic";
    /**
     * The one message given to onFailed, whether the start request or startForeground fails; the
     * tests compare against this exact text.
     */
    private static final String FAILED = "Sändningen kunde inte hållas igång i bakgrunden.";

    /**
     * Answers one start request: onForeground once the service is in the foreground, onFailed when
     * the system refuses it.
     */
    public interface ForegroundReady {
        void onForeground();

        void onFailed(String message);
    }

    // Handed from startInMode to onStartCommand; both run in the app's own process.
    private static ForegroundReady pending;

    /**
     * Includes the microphone, so a camera start asks for the camera and microphone types.
     */
    public static void startInMode(Context context, String mode, ForegroundReady ready) {
        startInMode(context, mode, true, ready);
    }

    public static void startInMode(Context context, String mode, boolean withMic, ForegroundReady ready) {
        Intent intent = new Intent(context, LiveForegroundService.class)
            .putExtra(EXTRA_MODE, mode)
            .putExtra(EXTRA_MIC, withMic);
        // The slot is filled before the start request so that onStartCommand, which runs later,
        // finds the callback; the lock pairs with the synchronized take.
        synchronized (LiveForegroundService.class) {
            pending = ready;
        }
        try {
            // ContextCompat picks startForegroundService or startService by API level; the system
            // can throw here when it will not start the service.
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException error) {
            Log.e(TAG, "start foreground service", error);
            // Empties the slot so that an onStartCommand arriving afterwards finds no callback to
            // answer a second time.
            take();
            ready.onFailed(FAILED);
        }
    }

    private static synchronized ForegroundReady take() {
        ForegroundReady ready = pending;
        pending = null;
        return ready;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        ForegroundReady ready = take();
        // A null intent falls back to the camera mode with the microphone.
        String mode = intent == null ? "camera" : intent.getStringExtra(EXTRA_MODE);
        boolean withMic = intent == null || intent.getBooleanExtra(EXTRA_MIC, true);
        try {
            // The typed startForeground throws when the system does not allow a requested type,
            // for example the camera type without the camera permission; the catch turns that into
            // onFailed.
            startForeground(NOTIFICATION_ID, notification(mode), typeFor(mode, withMic));
        } catch (RuntimeException error) {
            Log.e(TAG, "startForeground", error);
            // Stops the service so it does not stay started without a foreground notification;
            // START_NOT_STICKY keeps the system from recreating it.
            stopSelf();
            if (ready != null) {
                ready.onFailed(FAILED);
            }
            return START_NOT_STICKY;
        }
        if (ready != null) {
            ready.onForeground();
        }
        return START_NOT_STICKY;
    }

    /**
     * "screen" gives media projection plus microphone whatever withMic says; any other mode, null
     * included, counts as camera, so ("camera", false) gives the camera bit alone.
     */
    static int typeFor(String mode, boolean withMic) {
        if ("screen".equals(mode)) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | (withMic ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
    }

    private Notification notification(String mode) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists only updates it, so this runs on every start
        // without making a duplicate.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Sändning", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("Sänder live")
            .setContentText("screen".equals(mode) ? "Skärmen delas." : "Kameran sänds.")
            .setOngoing(true)
            .build();
    }

    /**
     * Started only, never bound, hence null.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
