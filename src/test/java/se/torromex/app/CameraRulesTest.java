/*
 * Drives the plugin's camera start through PhoneLiveHost and checks its rules: which denied
 * permission rejects the start and which only drops audio, how a refused foreground service is
 * reported, which urls are refused, the two-second wait for a preview surface, and how the
 * requested size and bitrate are clamped and matched to a camera size. START lacks its closing
 * brace so that each test can close it or append options.
 */
package se.torromex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ServiceInfo;
import android.util.Size;
import android.view.View;

import com.getcapacitor.PluginCall;
import com.pedro.library.rtmp.RtmpCamera2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

/** The camera path's rules: permissions, the url, the preview's wait, sizes and clamps. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CameraRulesTest {
    private static final String START = "{\"source\":\"camera\",\"url\":\"rtmps://localhost:1/live/k\"";

    @Test public void cameraDeniedRejectsAndMicrophoneDeniedStreamsVideoOnly() {
        // The host answers the permission prompt with DENIED for the camera alias.
        PhoneLiveHost noCamera = new PhoneLiveHost(line -> { }, "camera");
        assertEquals("Kameran saknar behörighet", noCamera.call("start", START + "}").getError());
        // No service intent was recorded, so the plugin rejected before it asked for the
        // foreground service.
        assertTrue(noCamera.services.isEmpty());

        PhoneLiveHost noMicrophone = new PhoneLiveHost(line -> { }, "microphone");
        assertNull(noMicrophone.call("start", START + "}").getError());
        // With the microphone denied, the service type holds the camera bit alone, as typeFor
        // gives for withMic false.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, noMicrophone.services.get(0).get().getForegroundServiceType());
        noMicrophone.call("stop", "{}");
    }

    @Test public void aRefusedForegroundServiceRejectsTheStartAndStops() {
        PhoneLiveHost host = new PhoneLiveHost(line -> { });
        // Makes startForeground throw, so onStartCommand takes its failure path.
        host.refuseForeground = new IllegalStateException("not allowed now");
        assertEquals("Sändningen kunde inte hållas igång i bakgrunden.", host.call("start", START + "}").getError());
        // The service was still created and started, then stopped itself.
        assertTrue(shadowOf(host.services.get(0).get()).isStoppedBySelf());
        assertFalse(host.call("getState", "{}").getResult().optBoolean("live"));
    }

    @Test public void onlyAnRtmpsLiveUrlIsPublished() {
        PhoneLiveHost host = new PhoneLiveHost(line -> { });
        // A plain rtmp scheme and an rtmps url whose path is not /live/ are both refused with the
        // generic start error.
        for (String url : new String[] { "rtmp://localhost/live/k", "rtmps://localhost/app/k" }) {
            PluginCall call = host.call("start", "{\"source\":\"camera\",\"url\":\"" + url + "\"}");
            assertEquals("Sändningen kunde inte startas.", call.getError());
        }
        // Neither refused url got as far as starting the service.
        assertTrue(host.services.isEmpty());
    }

    @Test public void aPreviewWithoutSurfaceFailsAfterTwoSeconds() {
        PhoneLiveHost host = new PhoneLiveHost(line -> { });
        // Hiding the content view keeps the preview from getting a surface.
        host.activity.findViewById(android.R.id.content).setVisibility(View.GONE);
        PluginCall call = host.call("start", START + "}");
        // 1900 ms is still inside the wait; the next 200 ms crosses two seconds and the call is
        // rejected.
        host.pass(Duration.ofMillis(1900));
        assertFalse(call.isSettled());
        host.pass(Duration.ofMillis(200));
        assertEquals("Förhandsvisningen är inte redo", call.getError());
        assertTrue(host.services.isEmpty());
    }

    @Test public void theFirstProfileThatPreparesIsTakenAtTheNearestSensorSize() {
        PhoneLiveHost host = new PhoneLiveHost(line -> { });
        // Replaces the default sizes for both cameras, so the matching sees only these four.
        PhoneLiveHost.cameras(new Size(2560, 1440), new Size(1280, 720), new Size(800, 600), new Size(320, 240));
        // 4000x3000 is clamped to 1920x1080, whose nearest size 2560x1440 the encoder refuses; the
        // 1080p step lands there too, so the 720p step is taken.
        assertEquals("720", host.call("start", START + ",\"width\":4000,\"height\":3000}").getResult().optString("quality"));
        // The second start's size and bitrate are read from this same object.
        RtmpCamera2 camera = host.pluginField("camera");
        assertEquals(1280, camera.getStreamWidth());
        // No bitrate was requested, so this is the 720 step's own bitrate.
        assertEquals(2_500_000, camera.getBitrate());
        host.call("stop", "{}");

        // 100x100 is clamped to 320x240, the bitrate to 400 000; 320x240 is below the smallest
        // size considered, so 800x600 is the nearest.
        assertEquals("480", host.call("start", START + ",\"width\":100,\"height\":100,\"bitrate\":1}")
            .getResult().optString("quality"));
        assertEquals(800, camera.getStreamWidth());
        assertEquals(600, camera.getStreamHeight());
        assertEquals(400_000, camera.getBitrate());
        host.call("stop", "{}");
    }
}
