package se.torromex.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.time.Duration;

/**
 * The host's part in one example: MainActivity under Robolectric, called as its web page would.
 * Run with {@code mvn -q test -Dtest=PhoneLiveExample -Dcalls='start {...}; getState {}; stop {}'}
 * and optionally {@code -Ddeny=microphone,screen}. Besides plugin calls, {@code wait SECONDS}
 * lets time pass and {@code network} reports the network back. Prints each resolve, reject and
 * "state" event. Trusts stubs/ingest's certificate unless javax.net.ssl.trustStore says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PhoneLiveExample {
    private static final String TRUST_STORE = "target/ingest/truststore.p12";

    @Test public void run() {
        if (System.getProperty("javax.net.ssl.trustStore") == null && new File(TRUST_STORE).exists()) {
            System.setProperty("javax.net.ssl.trustStore", TRUST_STORE);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        String deny = System.getProperty("deny", "");
        PhoneLiveHost host = new PhoneLiveHost(System.out::println, deny.isBlank() ? new String[0] : deny.split(","));
        for (String step : System.getProperty("calls", "getState {}").split(";")) {
            String[] parts = step.trim().split("\\s+", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            if (parts[0].isEmpty()) {
                continue;
            }
            if ("wait".equals(parts[0])) {
                host.pass(Duration.ofMillis((long) (Double.parseDouble(argument) * 1000)));
            } else if ("network".equals(parts[0])) {
                host.networkAvailable();
            } else {
                host.call(parts[0], argument);
            }
            // Lets the connection's own thread report before the next step.
            host.pass(Duration.ofSeconds(1));
        }
    }
}
