/*
 * Checks the screen-sharing path by sending "start" with a screen source to the plugin host and
 * reading the plugin's fields afterwards. It covers four cases: rejection when the microphone is
 * denied or consent is cancelled, the stream size taken from the display, mute reaching the
 * screen's audio source, and the fall back to the camera when the projection ends. The "host" and
 * "ingest" fixtures are inherited.
 */
package se.torromex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.library.rtmp.RtmpStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The screen path's rules: permission, consent, capture size, mute and the projection's end. */
public class ScreenRulesTest extends IngestTest {
    private String start() {
        // Every test starts with the same options: source "screen" and an ingest URL built for the
        // key "k".
        return "{\"source\":\"screen\",\"url\":\"" + ingest.url("k") + "\"}";
    }

    @Test public void microphoneDeniedOrConsentCancelledRejects() {
        // The second constructor argument picks what is refused. Refusing "microphone" and
        // refusing "screen" each end the call with their own message.
        assertEquals("Mikrofonen nekades.", new PhoneLiveHost(line -> { }, "microphone").call("start", start()).getError());
        PhoneLiveHost cancelled = new PhoneLiveHost(line -> { }, "screen");
        assertEquals("Skärmdelning avbröts.", cancelled.call("start", start()).getError());
        // A cancelled consent must not have started any service.
        assertTrue(cancelled.services.isEmpty());
    }

    @Test public void theCaptureIsTheDisplayCappedAtTheChosenSize() {
        // The default 320x470 display is smaller than 1280x720 and is taken as it is.
        assertCapture(320, 470);
        // A 1080x2400 display is scaled by 1280/2400 to 576x1280.
        RuntimeEnvironment.setQualifiers("w360dp-h800dp-xxhdpi");
        assertCapture(576, 1280);
    }

    /**
     * Uses a fresh host so the display qualifiers set just before apply. It reads the size the
     * plugin's "screen" stream was prepared with, then stops so no session is left running.
     */
    private void assertCapture(int width, int height) {
        PhoneLiveHost host = new PhoneLiveHost(line -> { });
        host.call("start", start());
        RtmpStream screen = host.pluginField("screen");
        assertEquals(width, screen.getStreamWidth());
        assertEquals(height, screen.getStreamHeight());
        host.call("stop", "{}");
    }

    @Test public void muteReachesTheScreenAudio() {
        // Muting before start checks that start gives the new audio source the current mute state,
        // not only a running one.
        host.call("setMuted", "{\"muted\":true}");
        host.call("start", start());
        AudioSource audio = host.pluginField("screenAudio");
        assertTrue(audio.isMuted());
        // The same source object must follow later changes, so the plugin keeps its reference to
        // it.
        host.call("setMuted", "{\"muted\":false}");
        assertFalse(audio.isMuted());
    }

    @Test public void theProjectionsEndStopsTheScreenSessionAndService() throws Exception {
        host.call("start", start());
        assertNotNull(host.pluginField("screen"));
        // Ending the projection from outside the plugin must tear down the session as a stop
        // would.
        host.stopProjection();
        assertNull(host.pluginField("screen"));
        // Robolectric's getNextStoppedService returns the intent of a stopped service, or null
        // when none was stopped.
        assertNotNull(shadowOf(host.activity.getApplication()).getNextStoppedService());
        // Once the projection is gone, the state reports the camera as the source again.
        assertEquals("camera", host.call("getState", "{}").getResult().optString("source"));
    }
}
