/*
 * Base for tests that publish: trusts the test certificates once per class, gives each test a
 * fresh TLS ingest on localhost and a new host, and after each test stops the stream before
 * closing the ingest.
 */
package se.torromex.app;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** MainActivity with a trusted TLS ingest on localhost, stopped after each test. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class IngestTest {
    TlsServer ingest;
    PhoneLiveHost host;

    @BeforeClass public static void trust() throws Exception {
        TlsServer.trustTestCertificates();
    }

    @Before public void setUp() throws Exception {
        ingest = new TlsServer("localhost");
        host = new PhoneLiveHost(line -> { });
    }

    @After public void tearDown() throws Exception {
        host.call("stop", "{}");
        ingest.close();
    }
}
