/*
 * Checks what the plugin reports when a connection fails or is refused. The tests use the local
 * TLS ingest from IngestTest plus extra servers. They cover the fallback url tried once per start,
 * also after a move to the screen, and the message labels for unreachable, non-TLS, wrong-host and
 * silent servers. They also cover rejections that end the stream without fallback or reconnect,
 * and a stream key that stays out of the log; start waits for the first state event and returns
 * it.
 */
package se.torromex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.getcapacitor.JSObject;
import com.pedro.library.rtmp.RtmpStream;
import com.pedro.library.view.OpenGlView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;

/** Connection events: the one fallback, failure labels, rejections and the stream key. */
public class ConnectionRulesTest extends IngestTest {
    private static String closedUrl(String key) throws Exception {
        // Binds a free port and closes it again before returning, so the url points at a port
        // where nothing listens.
        try (ServerSocket free = new ServerSocket(0)) {
            return "rtmps://localhost:" + free.getLocalPort() + "/live/" + key;
        }
    }

    private JSObject start(String source, String url, String fallbackUrl) {
        // The options are joined as text, so the values must hold no quotes.
        host.call("start", "{\"source\":\"" + source + "\",\"url\":\"" + url + "\",\"fallbackUrl\":\"" + fallbackUrl + "\"}");
        // The first state event carries the outcome of the attempt, live or failed; callers clear
        // events before another start so this waits for the new one.
        assertTrue(host.await(() -> host.lastEvent() != null));
        return host.lastEvent();
    }

    @Test public void theFallbackIsTriedOnceOnCameraAndScreen() throws Exception {
        // The closed primary fails and the fallback on the ingest takes over, so one publish is
        // accepted.
        assertTrue(start("camera", closedUrl("k"), ingest.url("k")).optBoolean("live"));
        assertEquals(1, ingest.accepted());
        host.call("stop", "{}");
        // Cleared so the next start waits for a fresh event instead of returning the old live one.
        host.events.clear();
        assertTrue(start("screen", closedUrl("k"), ingest.url("k")).optBoolean("live"));
        assertEquals(2, ingest.accepted());

        // Started on the camera, moved to the screen: the fallback carries the screen.
        host.call("stop", "{}");
        host.events.clear();
        try (TlsServer primary = new TlsServer("localhost")) {
            assertTrue(start("camera", primary.url("k"), ingest.url("k")).optBoolean("live"));
            // Closing the primary while live makes the screen's connection fail over to the
            // fallback.
            primary.close();
            host.call("switchSource", "{\"source\":\"screen\"}");
            assertTrue(host.await(() -> ingest.accepted() == 3));
            assertTrue(host.<RtmpStream>pluginField("screen").isStreaming());
        }
    }

    @Test public void bothFailingEndsWithALabelAndStopsTheServiceAndPreview() throws Exception {
        // Both the primary and the fallback refuse the connection.
        JSObject event = start("camera", closedUrl("k"), closedUrl("k"));
        assertFalse(event.optBoolean("live"));
        assertEquals("Kunde inte ansluta till servern.", event.optString("message"));
        // Lets the service stop and the preview hide on the main thread before they are checked.
        host.settle();
        assertNotNull(shadowOf(host.activity.getApplication()).getNextStoppedService());
        assertEquals(View.GONE, ((OpenGlView) host.pluginField("preview")).getVisibility());
    }

    @Test public void noTlsOrACertificateForAnotherHostIsTlsFel() throws Exception {
        try (TlsServer plain = new TlsServer(null); TlsServer elsewhere = new TlsServer("elsewhere.example")) {
            // An empty fallbackUrl leaves no second attempt, so the first failure's label is the
            // event.
            assertEquals("TLS-fel", start("camera", plain.url("k"), "").optString("message"));
            host.events.clear();
            assertEquals("TLS-fel", start("camera", elsewhere.url("k"), "").optString("message"));
        }
    }

    @Test public void aServerThatNeverAnswersIsTimeout() throws Exception {
        // Nothing ever accepts or reads from this socket, so the attempt gets no answer and only a
        // timeout can end it.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String url = "rtmps://localhost:" + silent.getLocalPort() + "/live/k";
            assertEquals("Timeout", start("camera", url, "").optString("message"));
        }
    }

    @Test public void aRejectionEndsTheStreamWithoutFallbackOrRetry() throws Exception {
        try (TlsServer spare = new TlsServer("localhost")) {
            assertTrue(start("camera", ingest.url("k"), spare.url("k")).optBoolean("live"));
            // Calls the plugin's auth-error callback directly, as the streaming library would on a
            // rejection.
            host.plugin().onAuthError();
            assertEquals("Nekad av servern.", host.lastEvent().optString("message"));

            // The server names the rejection, then goes away; when the network comes back, the
            // failed reconnect counts as a rejection too.
            host.events.clear();
            assertTrue(start("camera", ingest.url("k"), spare.url("k")).optBoolean("live"));
            // The ingest sends a rejection status before it closes.
            ingest.send("NetStream.Publish.BadName");
            ingest.close();
            assertTrue(host.await(() -> !host.call("getState", "{}").getResult().optBoolean("live")));
            host.networkAvailable();
            assertTrue(host.await(() -> "Nekad av servern.".equals(host.lastEvent().optString("message"))));
            // The spare fallback got no connection in either case.
            assertEquals(0, spare.accepted());
        }
    }

    @Test public void theStreamKeyNeverReachesTheLog() throws Exception {
        start("camera", closedUrl("TOPSECRET"), ingest.url("TOPSECRET"));
        // The key sits in both path and query of this failure text; it is labelled a rejection,
        // and the loop below checks every log line for it.
        host.plugin().onConnectionFailed("Unauthorized: rtmps://localhost/live/TOPSECRET?token=TOPSECRET");
        assertEquals("Nekad av servern.", host.lastEvent().optString("message"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("TOPSECRET"));
        }
    }
}
