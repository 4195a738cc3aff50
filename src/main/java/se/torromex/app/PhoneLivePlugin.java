/*
 * Publishes live RTMPS video to a server from either the device camera or a screen capture, as a
 * Capacitor plugin driven from JavaScript. A start request first goes through permission
 * callbacks. The camera path then lays an OpenGL preview over the WebView and waits for its
 * surface, while the screen path first asks for screen-capture consent. Both paths start
 * LiveForegroundService and publish only once it reports ready. The streaming library's
 * ConnectChecker callbacks feed bitrate adaptation, a single switch to a fallback URL and final
 * teardown through finishAfterDrop. Shared fields such as userWantsLive, source and activeUrl tie
 * these steps together, and the resulting state reaches JavaScript through call results and
 * "state" events.
 */
package se.torromex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.pedro.common.ConnectChecker;
import com.pedro.common.StreamingStatsReport;
import com.pedro.encoder.input.sources.audio.MicrophoneSource;
import com.pedro.encoder.input.sources.audio.MixAudioSource;
import com.pedro.encoder.input.sources.video.ScreenSource;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.rtmp.RtmpCamera2;
import com.pedro.library.rtmp.RtmpStream;
import com.pedro.library.util.QueueAwareBitrateAdapter;
import com.pedro.library.util.streamclient.RtmpStreamClient;
import com.pedro.library.util.streamclient.StreamBaseClient;
import com.pedro.library.view.OpenGlView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * The aliases declared here are the names passed to requestPermissionForAlias(es); camera and
 * microphone grants are read back through hasCamera and hasMic, and notifications is only
 * requested together with the microphone on the screen path.
 */
@CapacitorPlugin(
    name = "PhoneLive",
    permissions = {
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class PhoneLivePlugin extends Plugin implements ConnectChecker {
    private static final String TAG = "PhoneLive";

    // Created lazily in continueCamera on the first camera start and then reused across later
    // starts, stops and fallbacks; stopCameraOnly only stops it and never clears the field.
    private RtmpCamera2 camera;
    // Added once to the activity's content view by ensurePreview and kept afterwards; stops hide
    // it with GONE and a camera start makes it VISIBLE again.
    private OpenGlView preview;
    // Non-null only while a screen session exists; stopScreen sets it back to null, and
    // currentClient and the bitrate callback use it to tell which source is active.
    private RtmpStream screen;
    // Holds either a MixAudioSource or a MicrophoneSource, whichever openScreenStream managed to
    // prepare, so applyScreenMute can mute it; the two have no shared type here, hence Object and
    // instanceof checks.
    private Object screenAudio;
    // Compared by identity in the projection's onStop callback, so a projection that has already
    // been released cannot tear down a newer screen session.
    private MediaProjection projection;
    // Replaced by armBitrate on every publish and fed by onStreamingStats.
    private QueueAwareBitrateAdapter bitrateAdapter;
    // Non-null exactly while registered; watchNetwork uses it as the guard that keeps registration
    // to one callback.
    private ConnectivityManager.NetworkCallback networkCallback;

    private boolean front = true;
    private boolean muted;
    // True from a successful start until stop or a final drop; it gates network-driven reconnects,
    // the disconnect report and the fallback attempt.
    private boolean userWantsLive;
    private boolean reconnecting;
    // Set only while stopScreen runs; it makes nested stopScreen calls return at once and makes
    // beginScreen skip its work.
    private boolean stoppingScreen;
    // Recomputed by every prepareCamera from the microphone permission and also set when audio
    // fails to prepare; when true, the audio enable and disable calls on the camera are skipped.
    private boolean videoOnly;
    // Reset by each start so the fallback URL is tried at most once per start.
    private boolean usedFallback;
    // Set by the server-command callback installed in preparePublishClient and consumed and
    // cleared by onConnectionFailed.
    private boolean authRejected;
    // Exponent for backoffMillis; reset to zero on every successful connection.
    private int reconnectAttempt;
    // Zero means not yet connected; onConnectionSuccess stamps it only when it is zero, so
    // reconnects keep the first start time.
    private long startedAt;
    // The size, rate and bitrate fields start as 720p defaults, are overwritten by rememberQuality
    // from the caller's request, and are then overwritten again by prepareProfiles with the
    // profile that actually prepared.
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private int videoFps = 30;
    private int videoBitrate = 2_500_000;
    // Label reported to JavaScript: "1080", "720" or "480", derived from the height that prepared.
    private String quality = "720";
    // "camera" or "screen"; it selects the client in currentClient and gates setPreviewVisible,
    // while state() reports the source from what is actually streaming.
    private String source = "camera";
    private String fallbackUrl = "";
    // URL waiting for the camera publish; publishCamera reads it only once the foreground service
    // reports ready.
    private String pendingUrl = "";
    // The last URL that passed publishUrl's check; it is reused when a later call carries no valid
    // URL, and switchSource requires it to be non-empty.
    private String activeUrl = "";
    // Taken from the device's camera orientation in prepareCamera; it may be reset to 0 when no
    // profile prepares with that rotation.
    private int videoRotation = 90;
    // The camera start still waiting for a surface; continueCamera and failCamera each clear it,
    // so only one of them answers the call.
    private PluginCall pendingCameraCall;

    // Waits for the preview surface before starting the camera. Removed once
    // used.
    private final SurfaceHolder.Callback surfaceWait = new SurfaceHolder.Callback() {
        @Override public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "surfaceCreated");
        }

        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "surfaceChanged " + width + "x" + height);
            // A created surface alone is not enough: this waits for a non-zero size and a valid
            // surface, then removes itself before continueCamera so later size changes such as
            // rotation do not start the camera again.
            if (width > 0 && height > 0 && holder.getSurface() != null && holder.getSurface().isValid()) {
                holder.removeCallback(this);
                continueCamera();
            }
        }

        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            Log.w(TAG, "surfaceDestroyed");
        }
    };

    // Reads source, front, url, fallbackUrl and the quality options; fallback and auth flags are
    // reset for each start, and rememberQuality runs before any prepare so candidateProfiles
    // begins from the request.
    @PluginMethod
    public void start(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Appen är inte redo.");
            return;
        }

        String nextSource = call.getString("source", "camera");
        // When the call omits "front", the previous facing is kept.
        front = call.getBoolean("front", front);
        fallbackUrl = call.getString("fallbackUrl", "");
        usedFallback = false;
        authRejected = false;
        rememberQuality(call);

        if ("screen".equals(nextSource)) {
            if (!hasMic()) {
                // Microphone and notifications are requested together and the result arrives in
                // screenAfterPermission; the screen path rejects without a microphone, unlike the
                // camera path, which falls back to video only.
                requestPermissionForAliases(new String[] { "microphone", "notifications" }, call, "screenAfterPermission");
                return;
            }
            launchScreenCapture(call);
            return;
        }

        askCameraThenOpen(call);
    }

    private void askCameraThenOpen(PluginCall call) {
        // Always ask for what is missing, camera first.
        if (!hasCamera()) {
            Log.i(TAG, "requesting camera permission");
            // The cameraPermission callback continues the chain and asks for the microphone next
            // if it is still missing.
            requestPermissionForAlias("camera", call, "cameraPermission");
            return;
        }
        if (!hasMic()) {
            Log.i(TAG, "requesting microphone permission");
            // micThenOpen goes on to open the camera even if the microphone is refused.
            requestPermissionForAlias("microphone", call, "micThenOpen");
            return;
        }
        openCameraWhenReady(call);
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        if (!hasCamera()) {
            Log.e(TAG, "camera permission denied");
            call.reject("Kameran saknar behörighet");
            return;
        }
        if (!hasMic()) {
            requestPermissionForAlias("microphone", call, "micThenOpen");
            return;
        }
        openCameraWhenReady(call);
    }

    @PermissionCallback
    private void micThenOpen(PluginCall call) {
        if (!hasCamera()) {
            Log.e(TAG, "camera permission denied");
            call.reject("Kameran saknar behörighet");
            return;
        }
        if (!hasMic()) {
            // Stream video only rather than refuse outright.
            Log.w(TAG, "microphone denied, video only");
        }
        openCameraWhenReady(call);
    }

    @PermissionCallback
    private void screenAfterPermission(PluginCall call) {
        if (!hasMic()) {
            call.reject("Mikrofonen nekades.");
            return;
        }
        launchScreenCapture(call);
    }

    // Shows the system consent screen for capturing the display; Capacitor keeps the call and
    // hands it with the result to onScreenCapture.
    private void launchScreenCapture(PluginCall call) {
        MediaProjectionManager manager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            call.reject("Skärmdelning finns inte på den här telefonen.");
            return;
        }
        startActivityForResult(call, manager.createScreenCaptureIntent(), "onScreenCapture");
    }

    @ActivityCallback
    private void onScreenCapture(PluginCall call, ActivityResult result) {
        // With no call left to answer, there is nothing to continue or reject.
        if (call == null) {
            return;
        }

        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("Skärmdelning avbröts.");
            return;
        }

        // Check the URL before the foreground service is started.
        String url = publishUrl(call);
        if (url == null) {
            call.reject("Sändningen kunde inte startas.");
            return;
        }

        // The consent intent and result code are captured now because the foreground service
        // reports ready later, on another callback.
        Intent data = result.getData();
        int code = result.getResultCode();

        // The MediaProjection is obtained only once the foreground service
        // is running.
        LiveForegroundService.startInMode(getContext(), "screen", new LiveForegroundService.ForegroundReady() {
            @Override public void onForeground() {
                Activity activity = getActivity();
                if (activity == null) {
                    call.reject("Appen är inte redo.");
                    return;
                }
                // beginScreen touches views and the projection, so it is posted to the UI thread.
                activity.runOnUiThread(() -> beginScreen(call, url, code, data));
            }

            @Override public void onFailed(String message) {
                call.reject(message);
            }
        });
    }

    // Validates the URL, records the pending call and URL, then prepares the preview on the UI
    // thread; continueCamera is reached immediately if the surface is ready, from surfaceWait when
    // it becomes ready, or from the 2000 ms check below.
    private void openCameraWhenReady(PluginCall call) {
        String url = publishUrl(call);
        if (url == null) {
            call.reject("Sändningen kunde inte startas.");
            return;
        }
        pendingCameraCall = call;
        pendingUrl = url;
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Appen är inte redo.");
            return;
        }

        activity.runOnUiThread(() -> {
            // The WebView may still hold the camera. Release its media
            // tracks before taking the camera away.
            releaseWebViewCapture();

            ensurePreview();
            // A stop or the screen left the preview GONE; a camera start shows it again.
            preview.setVisibility(View.VISIBLE);
            if (surfaceReady()) {
                continueCamera();
                return;
            }

            preview.getHolder().addCallback(surfaceWait);
            // If the surface never arrives, fail clearly instead of leaving
            // the call hanging.
            preview.postDelayed(() -> {
                // If continueCamera already consumed this call, or a newer start replaced it, the
                // timer has nothing left to do.
                if (pendingCameraCall != call) {
                    return;
                }
                if (surfaceReady()) {
                    // The listener is removed before starting here so a late surfaceChanged cannot
                    // run continueCamera a second time.
                    preview.getHolder().removeCallback(surfaceWait);
                    continueCamera();
                } else {
                    Log.e(TAG, "preview surface was not created");
                    failCamera("Förhandsvisningen är inte redo");
                }
            }, 2000L);
        });
    }

    // True only once the view has been laid out with a non-zero size and its holder has a valid
    // surface.
    private boolean surfaceReady() {
        return preview != null
            && preview.getWidth() > 0
            && preview.getHeight() > 0
            && preview.getHolder().getSurface() != null
            && preview.getHolder().getSurface().isValid();
    }

    // Clears pendingCameraCall before any work so that surfaceWait and the timeout cannot both
    // start the camera; every failure below rejects the saved call.
    private void continueCamera() {
        PluginCall call = pendingCameraCall;
        if (call == null || preview == null) {
            return;
        }
        pendingCameraCall = null;

        try {
            // A running screen session is released without stopping the foreground service,
            // because startInMode is called again below for camera mode.
            stopScreen(false);
            if (camera != null && camera.isOnPreview()) {
                camera.stopPreview();
            }
            // A camera object built on the current preview is reused rather than recreated.
            if (camera == null) {
                camera = new RtmpCamera2(preview, this);
            }

            // Resolution first, start last.
            String prepared = prepareCamera();
            if (prepared != null) {
                Log.e(TAG, prepared);
                call.reject(prepared);
                return;
            }

            CameraHelper.Facing facing = front ? CameraHelper.Facing.FRONT : CameraHelper.Facing.BACK;
            // We own reconnection; the library must not fight us.
            camera.getStreamClient().setReTries(0);
            // The preview starts with the size, rate and rotation that prepareCamera just settled
            // on.
            camera.startPreview(facing, videoWidth, videoHeight, videoFps, videoRotation);
            applyFacing(front);
            keepScreenOn(true);
            userWantsLive = true;
            // Reset so the first onConnectionSuccess of this session records the start time.
            startedAt = 0;
            source = "camera";

            // When audio was never prepared, the audio toggles are skipped; otherwise the stored
            // mute state is applied.
            if (!videoOnly) {
                if (muted) {
                    camera.disableAudio();
                } else {
                    camera.enableAudio();
                }
            }

            // Publish only after the foreground service is running.
            LiveForegroundService.startInMode(getContext(), "camera", hasMic() && !videoOnly, new LiveForegroundService.ForegroundReady() {
                @Override public void onForeground() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        call.reject("Appen är inte redo.");
                        return;
                    }
                    // publishCamera reads pendingUrl at this moment rather than a copy taken
                    // earlier.
                    activity.runOnUiThread(() -> publishCamera(call, pendingUrl));
                }

                @Override public void onFailed(String message) {
                    Log.e(TAG, "foreground service: " + message);
                    // Cleared so the network callback does not try to reconnect a session that
                    // never started.
                    userWantsLive = false;
                    call.reject(message);
                }
            });
        } catch (Exception error) {
            Log.e(TAG, "continueCamera", error);
            call.reject(cameraFailure(error));
        }
    }

    // Rejects only if the call is still pending, so it cannot answer a call that continueCamera
    // already took.
    private void failCamera(String reason) {
        Log.e(TAG, reason);
        PluginCall call = pendingCameraCall;
        pendingCameraCall = null;
        if (call != null) {
            call.reject(reason);
        }
    }

    // Stop the media tracks the WebView is using before opening our own
    // camera.
    private void releaseWebViewCapture() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        String script = "(function(){document.querySelectorAll('video,audio').forEach(function(el){"
            + "var s=el.srcObject; if(s&&s.getTracks){s.getTracks().forEach(function(t){t.stop();});"
            + "el.srcObject=null;}});})();";
        // The script stops every track on each video and audio element's source stream and
        // detaches it; the result callback is null, so nothing waits for it to finish.
        getBridge().getWebView().evaluateJavascript(script, null);
    }

    // Order matters: a fresh bitrate adapter, the network watch and the client settings are all in
    // place before startStream. The call resolves right after startStream, and the connection
    // outcome arrives later through the ConnectChecker callbacks and the state event.
    private void publishCamera(PluginCall call, String url) {
        try {
            armBitrate();
            watchNetwork();
            preparePublishClient(camera.getStreamClient());
            activeUrl = url;
            // Only the part before the stream path is logged.
            Log.i(TAG, "publish " + hostOf(url));
            camera.startStream(url);
            resolveState(call);
        } catch (RuntimeException error) {
            Log.e(TAG, "startStream", error);
            call.reject(failureLabel(error.getMessage()));
        }
    }

    // Prepare the camera for this device, at the requested size when the
    // sensor supports it and at the nearest size it does support otherwise.
    private String prepareCamera() {
        // Recomputed on every prepare, including the fallback restart; prepareProfiles may also
        // turn it on.
        videoOnly = !hasMic();
        videoRotation = CameraHelper.getCameraOrientation(getContext());

        // If no profile prepares with the camera's rotation, try the natural
        // orientation once before giving up.
        String problem = prepareProfiles(videoRotation);
        // For example, an orientation of 270 that fails on every profile is retried once at 0;
        // when the orientation is already 0 there is no second pass.
        if (problem != null && videoRotation != 0) {
            Log.w(TAG, "rotation " + videoRotation + " unsupported, trying 0");
            videoRotation = 0;
            problem = prepareProfiles(videoRotation);
        }
        return problem;
    }

    // Tries the candidates in order. The first whose video prepares wins, and its width, height,
    // rate and bitrate become the active values. Returns null on success or a message for the
    // caller when nothing prepared.
    private String prepareProfiles(int rotation) {
        boolean rejected = false;

        for (int[] profile : candidateProfiles()) {
            try {
                if (!camera.prepareVideo(profile[0], profile[1], profile[2], profile[3], rotation)) {
                    rejected = true;
                    Log.w(TAG, "Upplösningen stöds inte: " + profile[0] + "x" + profile[1] + " rotation " + rotation);
                    continue;
                }

                // Audio is best-effort: a device whose audio does not
                // prepare still streams video.
                if (!videoOnly && !prepareAudioQuietly()) {
                    videoOnly = true;
                    Log.w(TAG, "prepareAudio failed, sending video only");
                }

                videoWidth = profile[0];
                videoHeight = profile[1];
                videoFps = profile[2];
                videoBitrate = profile[3];
                // For example, 1280x720 is labelled "720", 854x480 "480" and 1920x1080 "1080".
                quality = videoHeight >= 1080 ? "1080" : (videoHeight >= 720 ? "720" : "480");
                Log.i(TAG, "camera prepared "
                    + (rotation == 90 || rotation == 270 ? videoHeight : videoWidth)
                    + "x" + (rotation == 90 || rotation == 270 ? videoWidth : videoHeight)
                    + " rotation " + rotation + (videoOnly ? " video only" : " with audio"));
                return null;
            } catch (RuntimeException error) {
                rejected = true;
                Log.e(TAG, "prepare failed for " + profile[0] + "x" + profile[1], error);
            }
        }

        return rejected ? "Upplösningen stöds inte" : "Kameran kunde inte startas.";
    }

    private boolean prepareAudioQuietly() {
        try {
            // A false result and a thrown exception both lead on to the mono attempt; when that
            // also fails, the caller goes video only.
            if (camera.prepareAudio()) {
                return true;
            }
        } catch (RuntimeException error) {
            Log.e(TAG, "prepareAudio", error);
        }
        // Fall back to mono once.
        try {
            return camera.prepareAudio(64 * 1024, 32_000, false);
        } catch (RuntimeException error) {
            Log.e(TAG, "prepareAudio mono", error);
            return false;
        }
    }

    // [width, height, fps, bitrate] in order of preference: what the caller
    // asked for, then the usual lower steps. Each is moved to the nearest
    // size the sensor reports.
    private List<int[]> candidateProfiles() {
        List<int[]> profiles = new ArrayList<>();
        // For example, with a 1280x720 request and a sensor listing 1920x1080, 1280x720 and
        // 640x480, the rows become 1280x720, then 1920x1080. The third row collides with the first
        // and is dropped. The last row maps 854x480 to 640x480, the only close size. Each kept row
        // keeps its own rate and bitrate.
        int[][] wanted = {
            { videoWidth, videoHeight, videoFps, videoBitrate },
            { 1920, 1080, 30, 4_500_000 },
            { 1280, 720, 30, 2_500_000 },
            { 854, 480, 30, 1_200_000 },
        };

        android.util.Size[] sizes = sizesForFacing(front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);

        for (int[] want : wanted) {
            int[] fit = nearestSize(sizes, want[0], want[1]);
            // With no sensor sizes, or none large enough, the wanted size is used directly,
            // rounded to even.
            int width = fit == null ? even(want[0]) : fit[0];
            int height = fit == null ? even(want[1]) : fit[1];

            // Several wanted profiles can collapse onto the same supported
            // size. Do not try the identical resolution twice.
            boolean duplicate = false;
            // The first row to claim a size keeps it, so the caller's own rate and bitrate win
            // over a later default with the same resolution.
            for (int[] existing : profiles) {
                if (existing[0] == width && existing[1] == height) {
                    duplicate = true;
                }
            }
            if (!duplicate) {
                profiles.add(new int[] { width, height, want[2], want[3] });
            }
        }

        return profiles;
    }

    // The supported size closest to what was asked for, ignoring sizes
    // smaller than 480x360.
    private int[] nearestSize(android.util.Size[] sizes, int wantedWidth, int wantedHeight) {
        if (sizes == null || sizes.length == 0) {
            return null;
        }
        android.util.Size best = null;
        long bestScore = Long.MAX_VALUE;
        for (android.util.Size size : sizes) {
            // Each size is turned landscape, longer side first, so sizes listed in portrait
            // compare fairly with a landscape request.
            int width = Math.max(size.getWidth(), size.getHeight());
            int height = Math.min(size.getWidth(), size.getHeight());
            if (width < 480 || height < 360) {
                continue;
            }
            // The score is the sum of the side differences, and ties keep the earlier size. For
            // example, for 1280x720, 1280x960 scores 240 and beats 1440x1080 at 520.
            long score = Math.abs(width - wantedWidth) + Math.abs(height - wantedHeight);
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        if (best == null) {
            return null;
        }
        // The result is the landscape pair, each side rounded to even.
        return new int[] {
            even(Math.max(best.getWidth(), best.getHeight())),
            even(Math.min(best.getWidth(), best.getHeight()))
        };
    }

    // Returns the output sizes of the first camera whose lens faces the requested way. It returns
    // an empty array when there is no match, no configuration map or any error, and
    // candidateProfiles then uses the wanted sizes as they are.
    private android.util.Size[] sizesForFacing(int facing) {
        try {
            CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return new android.util.Size[0];
            }
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer lens = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lens == null || lens != facing) {
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    return new android.util.Size[0];
                }
                android.util.Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                return sizes == null ? new android.util.Size[0] : sizes;
            }
        } catch (CameraAccessException | RuntimeException error) {
            Log.e(TAG, "could not read camera sizes", error);
        }
        return new android.util.Size[0];
    }

    // Turn a camera failure into something a person can act on.
    private String cameraFailure(Exception error) {
        String detail = error.getMessage() == null ? "" : error.getMessage();

        // Type checks come first and message text only after, so a permission or in-use error gets
        // its specific text even when the message says something else.
        if (error instanceof SecurityException) {
            return "Kameran saknar behörighet";
        }

        if (error instanceof CameraAccessException) {
            int reason = ((CameraAccessException) error).getReason();
            if (reason == CameraAccessException.CAMERA_IN_USE
                || reason == CameraAccessException.MAX_CAMERAS_IN_USE) {
                return "Kameran används av en annan app";
            }
        }

        // Text matching is a fallback for errors that carry no reason code; an unmatched,
        // non-empty message is passed on unchanged.
        String lower = detail.toLowerCase();
        if (lower.contains("in use") || lower.contains("busy") || lower.contains("disconnected")) {
            return "Kameran används av en annan app";
        }
        if (lower.contains("prepare camera") || lower.contains("surface")) {
            return "Förhandsvisningen är inte redo";
        }
        if (lower.contains("resolution") || lower.contains("upplös")) {
            return "Upplösningen stöds inte";
        }

        Log.e(TAG, "camera failure: " + detail);
        return detail.isEmpty() ? "Kameran kunde inte startas." : detail;
    }

    // Runs on the UI thread once the foreground service is ready. Any running camera is stopped
    // first, then a projection is built from the consent result.
    private void beginScreen(PluginCall call, String url, int code, Intent data) {
        if (stoppingScreen) {
            return;
        }

        try {
            stopCameraOnly();

            MediaProjectionManager manager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (manager == null) {
                call.reject("Skärmdelning finns inte på den här telefonen.");
                return;
            }

            // The code and intent are the ones returned by the consent screen in onScreenCapture.
            MediaProjection next = manager.getMediaProjection(code, data);
            if (next == null) {
                call.reject("Skärmdelning avbröts.");
                return;
            }

            // When the user or the system ends the projection, the whole screen session is torn
            // down on the UI thread, including the foreground service. A projection that
            // stopScreen already let go (switching to the camera) no longer owns the service.
            MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
                @Override public void onStop() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (projection == next) {
                                stopScreen(true);
                            }
                        });
                    }
                }
            };
            // Registered on the main looper handler so onStop is delivered on the UI thread's
            // looper.
            next.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));

            // Stored before the stream is built so that the stopScreen(true) calls on the failure
            // paths also release this projection and the service.
            projection = next;
            screen = openScreenStream(next, projectionCallback);
            if (screen == null) {
                stopScreen(true);
                call.reject("Skärmen kunde inte startas.");
                return;
            }
            // Carries the stored mute state over to the newly chosen audio source.
            applyScreenMute();

            preparePublishClient(screen.getStreamClient());
            activeUrl = url;
            armBitrate();

            keepScreenOn(true);
            userWantsLive = true;
            startedAt = 0;
            watchNetwork();

            // Publish only now that the foreground service is running.
            screen.startStream(url);
            source = "screen";

            // Hidden with GONE so the camera preview does not cover the page while the screen is
            // shared.
            if (preview != null) {
                preview.setVisibility(View.GONE);
            }
            resolveState(call);
        } catch (Exception error) {
            Log.e(TAG, "beginScreen", error);
            // Tears down whatever part of the session was built, including the service, before
            // rejecting; a SecurityException gets its own message.
            stopScreen(true);
            call.reject(error instanceof SecurityException
                ? "Skärmdelning nekades. Tillåt inspelning av skärmen."
                : "Skärmen kunde inte startas.");
        }
    }

    // Mirror only the preview for the front camera; the stream is never
    // flipped.
    private void applyFacing(boolean useFront) {
        // Called after startPreview and after each switchCamera, so the preview mirroring follows
        // the current facing.
        if (preview == null) {
            return;
        }
        preview.setIsStreamHorizontalFlip(false);
        preview.setIsStreamVerticalFlip(false);
        preview.setIsPreviewHorizontalFlip(useFront);
        preview.setIsPreviewVerticalFlip(false);
    }

    // Makes two attempts. On Android 10 and later it first mixes captured playback audio with the
    // microphone at a raised microphone volume; otherwise, or when that fails, it uses the
    // microphone alone. screenAudio is set only for the attempt that prepared, and null means both
    // failed.
    private RtmpStream openScreenStream(MediaProjection mediaProjection, MediaProjection.Callback projectionCallback) {
        int[] size = captureSize();

        // Internal audio is best-effort; otherwise the microphone alone
        // carries the audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                MixAudioSource mix = new MixAudioSource(mediaProjection, projectionCallback, 0);
                mix.setMicrophoneVolume(2.0f);
                RtmpStream stream = new RtmpStream(getContext(), this, new ScreenSource(getContext(), mediaProjection, projectionCallback), mix);
                if (prepareScreen(stream, size)) {
                    screenAudio = mix;
                    return stream;
                }
            } catch (RuntimeException ignored) {
                // Fall through to the microphone only path.
            }
        }

        try {
            MicrophoneSource microphone = new MicrophoneSource();
            RtmpStream stream = new RtmpStream(getContext(), this, new ScreenSource(getContext(), mediaProjection, projectionCallback), microphone);
            if (prepareScreen(stream, size)) {
                screenAudio = microphone;
                return stream;
            }
        } catch (RuntimeException ignored) {
            // Reported as capture failure by the caller.
        }

        return null;
    }

    // Resolution and bitrate first, start last.
    private boolean prepareScreen(RtmpStream stream, int[] size) {
        // The screen stream uses the bitrate and rate chosen by rememberQuality at the
        // display-derived size.
        if (!stream.prepareVideo(size[0], size[1], videoBitrate, videoFps, 2, 0)) {
            Log.e(TAG, "screen prepareVideo failed " + size[0] + "x" + size[1]);
            return false;
        }

        boolean audio = false;
        try {
            // Audio failure is only logged: the method still returns true once video has prepared,
            // so the screen is shared without sound.
            audio = stream.prepareAudio(32000, true, 128 * 1024, true, true);
        } catch (RuntimeException error) {
            Log.w(TAG, "screen audio", error);
        }
        Log.i(TAG, "screen prepared " + size[0] + "x" + size[1] + (audio ? " with audio" : " video only"));
        return true;
    }

    // Capture the real display size, capped at the chosen output size.
    private int[] captureSize() {
        // For example, a 1080x2400 display with a 1280x720 target scales by 1280/2400 to 576x1280.
        // Orientation is kept, and a display no larger than the target is used at its own size.
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        int displayMax = Math.max(displayWidth, displayHeight);
        int targetMax = Math.max(videoWidth, videoHeight);

        if (displayMax > targetMax) {
            float scale = (float) targetMax / displayMax;
            displayWidth = Math.round(displayWidth * scale);
            displayHeight = Math.round(displayHeight * scale);
        }
        return new int[] { even(displayWidth), even(displayHeight) };
    }

    // Clamps to at least 2 and rounds down to even: 855 becomes 854, 1 and 0 become 2, and a
    // negative value becomes 2.
    private static int even(int value) {
        int safe = Math.max(2, value);
        return safe - (safe % 2);
    }

    // Always resolves. userWantsLive and reconnecting are cleared before anything is stopped, so
    // callbacks fired during teardown treat the drop as wanted and the network callback does not
    // reconnect.
    @PluginMethod
    public void stop(PluginCall call) {
        if (getActivity() == null) {
            call.resolve();
            return;
        }
        getActivity().runOnUiThread(() -> {
            userWantsLive = false;
            reconnecting = false;
            startedAt = 0;
            activeUrl = "";
            keepScreenOn(false);
            stopWatchingNetwork();
            stopCameraOnly();
            stopScreen(true);
            getContext().stopService(new Intent(getContext(), LiveForegroundService.class));
            resolveState(call);
        });
    }

    @PluginMethod
    public void switchCamera(PluginCall call) {
        // Only a camera that is currently streaming can switch; front is flipped after the library
        // switch succeeds, so a failure leaves it unchanged.
        if (camera == null || !camera.isStreaming()) {
            call.reject("Kameran är inte igång.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                camera.switchCamera();
                front = !front;
                applyFacing(front);
                resolveState(call);
            } catch (Exception error) {
                call.reject("Kunde inte byta kamera.");
            }
        });
    }

    // Switching between camera and screen stops the other source.
    @PluginMethod
    public void switchSource(PluginCall call) {
        // Works only during a wanted session with a known URL; publishUrl then falls back to
        // activeUrl when the call carries no URL.
        if (!userWantsLive || activeUrl.isEmpty()) {
            call.reject("Sändningen är inte igång.");
            return;
        }

        String nextSource = call.getString("source", "camera");
        if ("screen".equals(nextSource)) {
            // Asking for the source that is already live just returns the current state.
            if (screenLive()) {
                resolveState(call);
                return;
            }
            // Going to the screen needs fresh consent; the camera keeps streaming until
            // beginScreen calls stopCameraOnly.
            launchScreenCapture(call);
            return;
        }

        if (cameraLive()) {
            resolveState(call);
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Appen är inte redo.");
            return;
        }
        activity.runOnUiThread(() -> {
            // The service is left running here, since continueCamera starts it again in camera
            // mode.
            stopScreen(false);
            openCameraWhenReady(call);
        });
    }

    @PluginMethod
    public void setMuted(PluginCall call) {
        // Stored so that later camera starts and screen sessions apply the same mute state.
        muted = call.getBoolean("muted", false);
        if (camera != null) {
            if (muted) {
                camera.disableAudio();
            } else {
                camera.enableAudio();
            }
        }
        applyScreenMute();
        resolveState(call);
    }

    // Shows or hides the camera preview; ignored while sharing the screen.
    @PluginMethod
    public void setPreviewVisible(PluginCall call) {
        // Uses INVISIBLE rather than GONE, and only while the source field says camera; the next
        // camera start sets VISIBLE again. The call resolves whether or not anything changed.
        boolean shown = call.getBoolean("visible", false);
        if (preview != null && getActivity() != null && "camera".equals(source)) {
            getActivity().runOnUiThread(() -> preview.setVisibility(shown ? View.VISIBLE : View.INVISIBLE));
        }
        call.resolve();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        resolveState(call);
    }

    // Does nothing when no screen audio source exists, which is the case for camera sessions.
    private void applyScreenMute() {
        if (screenAudio instanceof MixAudioSource) {
            MixAudioSource mix = (MixAudioSource) screenAudio;
            if (muted) {
                mix.mute();
            } else {
                mix.unMute();
            }
        } else if (screenAudio instanceof MicrophoneSource) {
            MicrophoneSource microphone = (MicrophoneSource) screenAudio;
            if (muted) {
                microphone.mute();
            } else {
                microphone.unMute();
            }
        }
    }

    // Stops the stream before the preview and keeps the camera object for reuse; the preview is
    // hidden so it does not cover the page.
    private void stopCameraOnly() {
        if (camera != null) {
            if (camera.isStreaming()) {
                camera.stopStream();
            }
            if (camera.isOnPreview()) {
                camera.stopPreview();
            }
        }
        if (preview != null) {
            preview.setVisibility(View.GONE);
        }
    }

    // Releases the stream, the audio source and the projection. The boolean decides whether the
    // foreground service is stopped too, and camera switching passes false because it restarts the
    // service itself.
    private void stopScreen(boolean stopService) {
        if (stoppingScreen) {
            return;
        }
        stoppingScreen = true;
        try {
            if (screen != null) {
                try {
                    if (screen.isStreaming()) {
                        screen.stopStream();
                    }
                } catch (RuntimeException ignored) {
                    // Ignored; the stream is dropped anyway.
                }
                screen = null;
            }
            screenAudio = null;

            // The field is cleared before stop() so that the projection's onStop callback, which
            // checks identity, finds no match and does not call stopScreen again.
            MediaProjection current = projection;
            projection = null;
            if (current != null) {
                try {
                    current.stop();
                } catch (RuntimeException ignored) {
                    // Ignored; the projection is dropped anyway.
                }
            }

            if (stopService) {
                getContext().stopService(new Intent(getContext(), LiveForegroundService.class));
            }
            source = "camera";
        } finally {
            // The guard is cleared even when a step throws, so later stops and screen starts are
            // not blocked.
            stoppingScreen = false;
        }
    }

    // Created only once per plugin instance. It is full width, pinned to the top and 42 percent of
    // the screen height, so a 2400 px tall screen gives a 1008 px preview; the minimum of 2 keeps
    // the height above zero.
    private void ensurePreview() {
        if (preview != null || getActivity() == null) {
            return;
        }
        ViewGroup content = getActivity().findViewById(android.R.id.content);
        preview = new OpenGlView(getActivity());
        int height = (int) (getActivity().getResources().getDisplayMetrics().heightPixels * 0.42f);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(height, 2));
        layout.gravity = Gravity.TOP;
        preview.setLayoutParams(layout);
        preview.setVisibility(View.VISIBLE);
        content.addView(preview);
        preview.requestLayout();
    }

    private void rememberQuality(PluginCall call) {
        int width = call.getInt("width", 1280);
        int height = call.getInt("height", 720);
        int fps = call.getInt("fps", 30);
        int bitrate = call.getInt("bitrate", 2_500_000);

        // Width is clamped to 320..1920 and height to 240..1080, each rounded to even. Frame rate
        // is fixed at 30 and bitrate clamped to 400000..6000000. For example, 4000x2000 at 100000
        // becomes 1920x1080 at 400000, labelled "1080".
        videoWidth = even(Math.min(1920, Math.max(320, width)));
        videoHeight = even(Math.min(1080, Math.max(240, height)));
        videoFps = 30;
        videoBitrate = Math.min(6_000_000, Math.max(400_000, bitrate));
        quality = videoHeight >= 1080 || videoWidth >= 1920 ? "1080" : "720";
    }

    private void armBitrate() {
        // Adapt the video bitrate to the send queue, never below a fifth of
        // the target.
        bitrateAdapter = new QueueAwareBitrateAdapter(videoBitrate + 128 * 1024, bitrate -> {
            int clamped = Math.max(videoBitrate / 5, bitrate - 128 * 1024);
            if (camera != null && camera.isStreaming()) {
                camera.setVideoBitrateOnFly(clamped);
            }
            if (screen != null && screen.isStreaming()) {
                screen.setVideoBitrateOnFly(clamped);
            }
        });
    }

    // Runs on the caller's thread; every caller in this class is already on the UI thread or
    // inside a UI-thread post.
    private void keepScreenOn(boolean enabled) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (enabled) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private long backoffMillis() {
        // Attempts 0 to 3 give 1000, 2000, 4000 and 8000 ms, and every later attempt stays at
        // 8000; each call advances the counter.
        long base = 1000L << Math.min(reconnectAttempt, 3);
        reconnectAttempt++;
        return Math.min(8000L, base);
    }

    // The screen client is chosen only when the source field says screen and a screen stream
    // exists; otherwise the camera client is used, or null before any camera exists.
    private StreamBaseClient currentClient() {
        if ("screen".equals(source) && screen != null) {
            return screen.getStreamClient();
        }
        return camera == null ? null : camera.getStreamClient();
    }

    // Asks the library client to retry after the delay with the given reason; false when there is
    // no client or the call throws.
    private boolean retryCurrent(long delay, String message) {
        StreamBaseClient client = currentClient();
        if (client == null) {
            return false;
        }
        try {
            return client.reTry(delay, message);
        } catch (RuntimeException error) {
            return false;
        }
    }

    // Registers at most once per session. onAvailable checks userWantsLive before and again after
    // switching to the UI thread, and retries only when nothing is streaming, so a network change
    // during a healthy stream does nothing.
    private void watchNetwork() {
        if (networkCallback != null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                Activity activity = getActivity();
                if (activity == null || !userWantsLive) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (!userWantsLive || cameraLive() || screenLive()) {
                        return;
                    }
                    // The network came back: try to reconnect.
                    if (retryCurrent(1000, "network")) {
                        reconnecting = true;
                        emit(false, "Återansluter…");
                    }
                });
            }
        };
        manager.registerDefaultNetworkCallback(networkCallback);
    }

    private void stopWatchingNetwork() {
        if (networkCallback == null) {
            return;
        }
        // Any registration error is swallowed, and the field is cleared in every case so a later
        // watchNetwork registers again.
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            try {
                manager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
                // Already unregistered.
            }
        }
        networkCallback = null;
    }

    // Final end of a session after a failure. The flags are cleared at once on whichever thread
    // reports the failure, views and sources are torn down on the UI thread, and JavaScript gets a
    // not-live event with the message.
    private void finishAfterDrop(String message) {
        reconnecting = false;
        userWantsLive = false;
        startedAt = 0;

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                keepScreenOn(false);
                stopWatchingNetwork();
                stopCameraOnly();
                stopScreen(true);
            });
        } else {
            // Without an activity, only the network callback is removed; the sources are left as
            // they are.
            stopWatchingNetwork();
        }
        getContext().stopService(new Intent(getContext(), LiveForegroundService.class));
        emit(false, message);
    }

    private String publishUrl(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || !url.startsWith("rtmps://") || !url.contains("/live/")) {
            url = activeUrl;
        }
        if (url == null || !url.startsWith("rtmps://") || !url.contains("/live/")) {
            return null;
        }
        activeUrl = url;
        return url;
    }

    // Applies only to RTMP clients. The command callback watches server messages for rejection
    // phrases and sets authRejected, which onConnectionFailed reads to end the session instead of
    // trying the fallback.
    private void preparePublishClient(StreamBaseClient client) {
        if (!(client instanceof RtmpStreamClient)) {
            return;
        }
        RtmpStreamClient rtmp = (RtmpStreamClient) client;
        // We own reconnection; the library must not retry underneath us.
        rtmp.setReTries(0);
        rtmp.setTlsHostVerification(true);
        // Never hang forever on a dead socket.
        rtmp.setSocketTimeout(8000L);
        rtmp.setIgnoredCommandCallback(message -> {
            Log.i(TAG, "server command: " + (message == null ? "" : message));
            if (message != null && (message.contains("Unauthorized")
                || message.contains("authentication failed")
                || message.contains("BadName"))) {
                authRejected = true;
            }
            // The callback is a Kotlin function, so it has to return Unit.
            return Unit.INSTANCE;
        });
    }

    // Only the host is ever logged; the stream key is a secret.
    private static String hostOf(String url) {
        if (url == null) {
            return "";
        }
        // Keeps everything before the first "/live", so the stream path and key are left out. When
        // "/live" is missing or at the very start, only "rtmps" is returned.
        int path = url.indexOf("/live");
        return path > 0 ? url.substring(0, path) : "rtmps";
    }

    // Checks run in order: rejection, timeout, TLS, then a generic connect failure. A message
    // containing both "timed out" and "ssl" is therefore labelled Timeout, and a null detail gets
    // the generic label.
    private static String failureLabel(String detail) {
        String lower = detail == null ? "" : detail.toLowerCase();
        if (lower.contains("unauthorized") || lower.contains("authentication failed")
            || lower.contains("badname") || lower.contains("authfail") || lower.contains("nekad")) {
            return "Nekad av servern.";
        }
        if (lower.contains("timeout") || lower.contains("timed out")) {
            return "Timeout";
        }
        if (lower.contains("cert") || lower.contains("ssl") || lower.contains("tls")
            || lower.contains("handshake") || lower.contains("hostname") || lower.contains("trust anchor")) {
            return "TLS-fel";
        }
        return "Kunde inte ansluta till servern.";
    }

    private boolean hasCamera() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasMic() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraAndMic() {
        return hasMic() && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void resolveState(PluginCall call) {
        call.resolve(state());
    }

    private boolean cameraLive() {
        return camera != null && camera.isStreaming();
    }

    private boolean screenLive() {
        return screen != null && screen.isStreaming();
    }

    // "live" and "source" come from what is actually streaming, so a screen session that has not
    // started streaming yet still reports "camera".
    private JSObject state() {
        JSObject value = new JSObject();
        value.put("live", cameraLive() || screenLive());
        value.put("muted", muted);
        value.put("front", front);
        value.put("source", screenLive() ? "screen" : "camera");
        value.put("quality", quality);
        value.put("startedAt", startedAt);
        value.put("reconnecting", reconnecting);
        return value;
    }

    // The caller's live value overrides the computed one, and a null message is sent as an empty
    // string.
    private void emit(boolean live, String message) {
        JSObject value = state();
        value.put("live", live);
        value.put("message", message == null ? "" : message);
        notifyListeners("state", value);
    }

    @Override public void onConnectionStarted(String url) {}

    // Clears the reconnect state and records the start time only on the first success, so a
    // reconnected stream keeps its original start time.
    @Override public void onConnectionSuccess() {
        reconnecting = false;
        reconnectAttempt = 0;
        if (startedAt == 0) {
            startedAt = System.currentTimeMillis();
        }
        emit(true, "");
    }

    @Override public void onConnectionFailed(String reason) {
        // The reason is sanitised before it is logged or mapped to a label.
        String detail = safeReason(reason);
        Log.e(TAG, "connection failed: " + detail);

        // Do not retry an authentication problem in a loop.
        if (authRejected || "Nekad av servern.".equals(failureLabel(detail))) {
            authRejected = false;
            finishAfterDrop("Nekad av servern.");
            return;
        }

        // The primary ingest failed. Try the fallback host once.
        if (userWantsLive && !usedFallback && fallbackUrl != null
            && fallbackUrl.startsWith("rtmps://") && fallbackUrl.contains("/live/")) {
            usedFallback = true;
            Log.i(TAG, "primary ingest failed (" + failureLabel(detail) + "), trying " + hostOf(fallbackUrl));
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(this::restartOnFallback);
                return;
            }
        }

        finishAfterDrop(failureLabel(detail));
    }

    // For a camera session the stream is stopped and prepareCamera runs again before restarting,
    // and the preview starts only if it is no longer running. A screen session restarts its stream
    // directly. Any exception ends the session with a label.
    private void restartOnFallback() {
        try {
            Log.i(TAG, "trying fallback " + hostOf(fallbackUrl));
            if (camera != null && screen == null) {
                if (camera.isStreaming()) {
                    camera.stopStream();
                }
                String prepared = prepareCamera();
                if (prepared != null) {
                    finishAfterDrop(prepared);
                    return;
                }
                if (!camera.isOnPreview()) {
                    CameraHelper.Facing facing = front ? CameraHelper.Facing.FRONT : CameraHelper.Facing.BACK;
                    camera.startPreview(facing, videoWidth, videoHeight, videoFps, videoRotation);
                }
                // The client is configured again before the new connection, so retries, TLS
                // verification and the timeout apply to the fallback too.
                preparePublishClient(camera.getStreamClient());
                camera.startStream(fallbackUrl);
            } else if (screen != null) {
                if (screen.isStreaming()) {
                    screen.stopStream();
                }
                preparePublishClient(screen.getStreamClient());
                screen.startStream(fallbackUrl);
            }
        } catch (RuntimeException error) {
            Log.e(TAG, "rtmps fallback", error);
            finishAfterDrop(failureLabel(error.getMessage()));
        }
    }

    // Strip anything that looks like a token or a full ingest URL.
    private static String safeReason(String reason) {
        if (reason == null) {
            return "";
        }
        // Case-insensitive: a "token=" value up to the next & or whitespace becomes "token", and
        // any rtmp or rtmps address up to the next whitespace becomes "server".
        return reason
            .replaceAll("(?i)token=[^&\\s]+", "token")
            .replaceAll("(?i)rtmps?://\\S+", "server");
    }

    @Override public void onNewBitrate(long bitrate) {}

    // Forwards each report to the current adapter, which may call the bitrate callback set up in
    // armBitrate.
    @Override public void onStreamingStats(StreamingStatsReport report) {
        if (bitrateAdapter != null) {
            bitrateAdapter.onStreamingStats(report);
        }
    }

    // Report the drop only when no stream is wanted and no reconnect is
    // running.
    @Override public void onDisconnect() {
        // During a stop both flags are already false, so a disconnect there is reported as a
        // not-live event with an empty message; during a wanted session it stays silent.
        if (!reconnecting && !userWantsLive) {
            emit(false, "");
        }
    }

    // A rejection reported by the library ends the session without trying the fallback URL.
    @Override public void onAuthError() {
        userWantsLive = false;
        Log.e(TAG, "publish rejected");
        finishAfterDrop("Nekad av servern.");
    }

    @Override public void onAuthSuccess() {}
}
