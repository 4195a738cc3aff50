/*
 * Exercises each plugin method end to end against the local ingest: starting camera or screen,
 * stop, lens and source switches, mute, preview visibility, getState, reconnect after a dropped
 * connection, and bitrate changes from streaming stats. The start helper publishes to the ingest
 * with the key secret and waits until an event reports live, so each test begins from an accepted
 * publish.
 */
package se.torromex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.pedro.common.StreamingStatsReport;
import com.pedro.library.rtmp.RtmpCamera2;
import com.pedro.library.view.OpenGlView;

import org.junit.Test;

/** One test a job, each through MainActivity, its Bridge and the plugin. */
public class PhoneLiveJobsTest extends IngestTest {
    private PluginCall start(String source) {
        // The call itself must not be rejected; the live event comes later from the connection,
        // hence await.
        PluginCall call = host.call("start", "{\"source\":\"" + source + "\",\"url\":\"" + ingest.url("secret") + "\"}");
        assertNull(call.getError());
        assertTrue(host.await(() -> host.lastEvent() != null && host.lastEvent().optBoolean("live")));
        return call;
    }

    @Test public void startCameraPublishesWithPreviewAndService() {
        JSObject state = start("camera").getResult();
        assertTrue(state.optBoolean("live"));
        assertEquals("camera", state.optString("source"));
        // startedAt is set once the stream is live.
        assertTrue(host.lastEvent().optLong("startedAt") > 0);
        assertEquals(1, ingest.accepted());
        OpenGlView preview = host.pluginField("preview");
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview is 42 % of the display height, truncated to int; on an 800-pixel-high
        // display that is 336.
        assertEquals((int) (host.activity.getResources().getDisplayMetrics().heightPixels * 0.42f), preview.getHeight());
        LiveForegroundService service = host.services.get(0).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            service.getForegroundServiceType());
        // Only checks that the last script run in the web view mentions getTracks.
        assertTrue(shadowOf(host.bridge.getWebView()).getLastEvaluatedJavascript().contains("getTracks"));
    }

    @Test public void startScreenPublishesTheScreen() {
        JSObject state = start("screen").getResult();
        assertEquals("screen", state.optString("source"));
        assertEquals(1, ingest.accepted());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            host.services.get(0).get().getForegroundServiceType());
    }

    @Test public void stopEndsTheStreamAndTheService() {
        start("camera");
        JSObject state = host.call("stop", "{}").getResult();
        assertFalse(state.optBoolean("live"));
        assertNotNull(shadowOf(host.activity.getApplication()).getNextStoppedService());
        // Stop clears the keep-screen-on window flag.
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(host.lastEvent().optBoolean("live"));
        // A second start after stop shows the preview again.
        start("camera");
        assertEquals(View.VISIBLE, ((OpenGlView) host.pluginField("preview")).getVisibility());
    }

    @Test public void switchCameraTurnsToTheOtherLens() {
        start("camera");
        // The stream starts on the front lens, as getState reports, so one switch lands on the
        // back.
        assertFalse(host.call("switchCamera", "{}").getResult().optBoolean("front"));
        RtmpCamera2 camera = host.pluginField("camera");
        assertEquals(com.pedro.encoder.input.video.CameraHelper.Facing.BACK, camera.getCameraFacing());
    }

    @Test public void switchSourceMovesBetweenCameraAndScreen() {
        start("camera");
        assertEquals("screen", host.call("switchSource", "{\"source\":\"screen\"}").getResult().optString("source"));
        // Each switch publishes again, so accepted goes to 2 and then 3, and the service is not
        // stopped in between.
        assertTrue(host.await(() -> ingest.accepted() == 2));
        assertEquals("camera", host.call("switchSource", "{\"source\":\"camera\"}").getResult().optString("source"));
        assertTrue(host.await(() -> ingest.accepted() == 3));
        assertNull(shadowOf(host.activity.getApplication()).getNextStoppedService());
        assertTrue(host.call("getState", "{}").getResult().optBoolean("live"));
    }

    @Test public void setMutedIsAppliedAndRemembered() {
        start("camera");
        assertTrue(host.call("setMuted", "{\"muted\":true}").getResult().optBoolean("muted"));
        RtmpCamera2 camera = host.pluginField("camera");
        assertTrue(camera.isAudioMuted());
        host.call("stop", "{}");
        start("camera");
        // The field is read afresh after the restart, and mute is still on.
        assertTrue(((RtmpCamera2) host.pluginField("camera")).isAudioMuted());
    }

    @Test public void setPreviewVisibleHidesThePreview() {
        start("camera");
        host.call("setPreviewVisible", "{\"visible\":false}");
        assertEquals(View.INVISIBLE, ((OpenGlView) host.pluginField("preview")).getVisibility());
        host.call("setPreviewVisible", "{\"visible\":true}");
        assertEquals(View.VISIBLE, ((OpenGlView) host.pluginField("preview")).getVisibility());
    }

    @Test public void getStateReportsTheSession() {
        start("camera");
        JSObject state = host.call("getState", "{}").getResult();
        assertTrue(state.optBoolean("live"));
        assertFalse(state.optBoolean("muted"));
        assertTrue(state.optBoolean("front"));
        assertEquals("720", state.optString("quality"));
        assertEquals(host.lastEvent().optLong("startedAt"), state.optLong("startedAt"));
        assertFalse(state.optBoolean("reconnecting"));
    }

    @Test public void reconnectsWhenTheNetworkComesBack() throws Exception {
        start("camera");
        long startedAt = host.lastEvent().optLong("startedAt");
        int events = host.events.size();
        ingest.drop();
        assertTrue(host.await(() -> !host.call("getState", "{}").getResult().optBoolean("live")));
        // Losing the connection alone sends no event; nothing is reported until the network comes
        // back.
        assertEquals(events, host.events.size());
        host.networkAvailable();
        // The first event after the network returns reports reconnecting, with its message.
        assertEquals("Återansluter…", host.lastEvent().optString("message"));
        assertTrue(host.lastEvent().optBoolean("reconnecting"));
        assertTrue(host.await(() -> host.lastEvent().optBoolean("live")));
        // A reconnect keeps the original startedAt.
        assertEquals(startedAt, host.lastEvent().optLong("startedAt"));
    }

    @Test public void streamingStatsDriveTheBitrate() {
        start("camera");
        RtmpCamera2 camera = host.pluginField("camera");
        // Twenty reports of this kind bring the bitrate down to a fifth of 2 500 000, that is 500
        // 000.
        for (int i = 0; i < 20; i++) {
            host.plugin().onStreamingStats(new StreamingStatsReport(100, 100));
        }
        assertEquals(2_500_000 / 5, camera.getBitrate());
        // Five reports of the other kind raise it above 500 000 again.
        for (int i = 0; i < 5; i++) {
            host.plugin().onStreamingStats(new StreamingStatsReport(0, 100));
        }
        assertTrue(camera.getBitrate() > 2_500_000 / 5);
    }
}
