/*
 * Stands in for everything around MainActivity under Robolectric so tests can drive the PhoneLive
 * plugin end to end. call builds a PluginCall from JSON, sends it through the Bridge, and then
 * settle loops: it drains the main looper and answers whatever the app asked for, including
 * permission prompts, the screen capture prompt and started foreground services, until one round
 * does nothing. pass and await move both the looper clock and real time, so the streaming threads
 * make progress. Answers follow the deny list, refuseForeground and the fake MediaProjection, and
 * every event is kept in events and printed to out.
 */
package se.torromex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Size;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays the app's surroundings for MainActivity under Robolectric: the web page that calls
 * PhoneLive through the Bridge and hears "state", the user who answers permission and screen
 * capture prompts (denying the aliases in {@code deny}), and the device and system (two cameras,
 * the network, the started foreground service).
 */
final class PhoneLiveHost {
    /**
     * The output sizes both fake cameras list unless a test calls cameras with others.
     */
    static final Size[] SIZES = { new Size(1920, 1080), new Size(1280, 720), new Size(640, 480) };
    /**
     * Maps requested permissions to the words used in deny; a permission missing here looks up
     * null and is always granted.
     */
    private static final Map<String, String> ALIASES = Map.of(
        Manifest.permission.CAMERA, "camera",
        Manifest.permission.RECORD_AUDIO, "microphone",
        Manifest.permission.POST_NOTIFICATIONS, "notifications");

    /**
     * Refused aliases: camera, microphone or notifications for permissions, screen for the capture
     * prompt; the list is mutable, so a test can add to it later.
     */
    final List<String> deny = new ArrayList<>();
    /** When set, the system refuses the foreground service's startForeground with it. */
    RuntimeException refuseForeground;
    /**
     * Copy-on-write so tests can read and iterate while the listener adds events, without locking.
     */
    final List<JSObject> events = new CopyOnWriteArrayList<>();
    /**
     * One controller per started service, in start order; its size also serves as the next start
     * id.
     */
    final List<ServiceController<LiveForegroundService>> services = new ArrayList<>();
    final MainActivity activity;
    final Bridge bridge;
    private final Application application;
    private final Consumer<String> out;
    /**
     * The request last answered, kept so the same request is not answered on every settle round.
     */
    private ShadowActivity.PermissionsRequest answered;
    private Projection projection;

    /**
     * Cameras are set up before the activity is built so they exist when the plugin loads; the
     * listener is attached after setup, so events sent during setup are not kept.
     */
    PhoneLiveHost(Consumer<String> out, String... deny) {
        this.out = out;
        this.deny.addAll(Arrays.asList(deny));
        cameras(SIZES);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        application = activity.getApplication();
        bridge = activity.getBridge();
        bridge.addEventListener((plugin, event, data) -> {
            events.add(data);
            out.accept(event + " " + data);
        });
    }

    /** A back camera "0" and a front camera "1", each listing these output sizes. */
    static void cameras(Size... sizes) {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(size);
        }
        // Back gets id "0", front gets "1"; both share one configuration map, so they list the
        // same sizes.
        for (int facing : new int[] { CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT }) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
            String id = facing == CameraCharacteristics.LENS_FACING_BACK ? "0" : "1";
            // Removing first lets a second cameras call replace the ids; the removal throws
            // IllegalArgumentException while an id is not there yet, which is ignored.
            try {
                shadowOf(manager).removeCamera(id);
            } catch (IllegalArgumentException absent) {
                // first time
            }
            shadowOf(manager).addCamera(id, characteristics);
        }
    }

    /** Calls PhoneLive.method(options) as the web page would and lets the app answer. */
    PluginCall call(String method, String options) {
        JSObject data;
        try {
            // Null or blank options become an empty object; malformed JSON fails the test with the
            // options as its message.
            data = new JSObject(options == null || options.isBlank() ? "{}" : options);
        } catch (JSONException error) {
            throw new IllegalArgumentException(options, error);
        }
        // The callback only prints resolve or reject; tests read the outcome from the returned
        // call.
        PluginCall call = new PluginCall(data, done -> out.accept(done.getError() == null
            ? "resolve " + method + " " + done.getResult()
            : "reject " + method + " " + done.getError()));
        bridge.callPluginMethod("PhoneLive", method, call);
        // Settling here answers the call when the plugin answers on the main thread; outcomes from
        // connection threads need await.
        settle();
        return call;
    }

    /** Runs what is due on the main thread and answers every prompt until nothing is left. */
    void settle() {
        // Loops until one whole round acted on nothing, so a chain such as permission, then
        // capture prompt, then service start finishes in one settle.
        boolean acted = true;
        while (acted) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | runs all three answerers every round; with || a service
            // start would wait behind a permission answer.
            acted = answerPermissions() | answerScreenCapture() | startServices();
        }
    }

    /** Lets time pass, on the main thread's clock and in real time for the connection threads. */
    void pass(Duration time) {
        // Steps of 50 ms: each sleeps 50 ms of real time, then moves the looper by at most the
        // rest, so 130 ms moves it 50, 50 and then 30.
        for (long left = time.toMillis(); left > 0; left -= 50) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
            settle();
        }
    }

    /** Waits up to fifteen seconds for the condition, letting time pass. */
    boolean await(BooleanSupplier condition) {
        // 300 rounds of about 50 ms give roughly fifteen seconds; it returns false instead of
        // failing, so the caller asserts.
        for (int i = 0; i < 300; i++) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            pass(Duration.ofMillis(50));
        }
        return false;
    }

    /** The system reports the default network available again. */
    void networkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback hears that the current active network is available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
        settle();
    }

    /** The system ends the screen capture, as when the user stops it from the status bar. */
    void stopProjection() throws RemoteException {
        // projection stays null until a screen capture prompt has been granted, so this needs a
        // granted capture first.
        projection.stop();
        settle();
    }

    PhoneLivePlugin plugin() {
        return (PhoneLivePlugin) bridge.getPlugin("PhoneLive");
    }

    /** A private field of the plugin, such as the camera or the screen stream it holds. */
    @SuppressWarnings("unchecked")
    <T> T pluginField(String name) {
        try {
            // Read by reflection, so a renamed field fails here with its name in the exception.
            java.lang.reflect.Field field = PhoneLivePlugin.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(plugin());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(name, error);
        }
    }

    JSObject lastEvent() {
        // Null before any event, which callers such as the start helpers check for.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    private boolean answerPermissions() {
        // Robolectric keeps only the last request; the identity check against answered skips one
        // that was already handled.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            boolean denied = deny.contains(ALIASES.get(permissions[i]));
            results[i] = denied ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            // The application's permission state changes as well, so later permission checks agree
            // with this answer.
            if (denied) {
                shadowOf(application).denyPermissions(permissions[i]);
            } else {
                shadowOf(application).grantPermissions(permissions[i]);
            }
        }
        // As the system answers: through the activity's own dispatch, which also ends the request.
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
            request.requestCode, Activity.RESULT_OK, answer);
        return true;
    }

    private boolean answerScreenCapture() {
        // Each started activity is taken off the queue, so later rounds see only new ones.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A permission request is started as an activity too; answerPermissions answers those.
        while (request != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        if (request == null) {
            return false;
        }
        // Denying screen cancels the prompt with no data, as when the user dismisses it.
        if (deny.contains("screen")) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return true;
        }
        projection = new Projection();
        Bundle extras = new Bundle();
        // The extra key MediaProjectionManager reads the projection token from when it builds a
        // MediaProjection from the result.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        return true;
    }

    private boolean startServices() {
        Intent intent = shadowOf(application).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // Builds the service from the intent the app started and runs create; refuseForeground has
        // to be set between create and startCommand, because startForeground is called from
        // onStartCommand.
        ServiceController<LiveForegroundService> service = Robolectric.buildService(LiveForegroundService.class, intent);
        services.add(service);
        service.create();
        if (refuseForeground != null) {
            shadowOf(service.get()).setThrowInStartForeground(refuseForeground);
        }
        service.startCommand(0, services.size());
        return true;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** The system's grant of one screen capture: a MediaProjection token that the user allowed. */
    private static final class Projection extends Binder implements InvocationHandler {
        /**
         * Callbacks the projection's client registered; copy-on-write so stop can iterate while
         * another one registers.
         */
        private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
        private boolean stopped;

        Projection() {
            // Attaching the proxy makes queryLocalInterface return it, so in-process callers get
            // an IMediaProjection whose calls land in invoke.
            attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IMediaProjection.class }, this), IMediaProjection.Stub.DESCRIPTOR);
        }

        @Override public Object invoke(Object proxy, Method method, Object[] args) throws RemoteException {
            // start and registerCallback record the callback, the validity checks hold until stop,
            // and any other method gets 0, false or null by its return type.
            switch (method.getName()) {
                case "start":
                case "registerCallback":
                    callbacks.add((IMediaProjectionCallback) args[0]);
                    return null;
                case "stop":
                    stop();
                    return null;
                case "asBinder":
                    return this;
                case "isValid":
                case "canProjectVideo":
                case "canProjectAudio":
                    return !stopped;
                default:
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
            }
        }

        void stop() throws RemoteException {
            // Only the first stop notifies, so the callbacks hear onStop once.
            if (!stopped) {
                stopped = true;
                for (IMediaProjectionCallback callback : callbacks) {
                    callback.onStop();
                }
            }
        }
    }
}
