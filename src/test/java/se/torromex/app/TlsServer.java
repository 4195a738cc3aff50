/*
 * Runs a loopback ingest for connection tests on a port the system picks. It is either a TLS
 * server presenting a self-signed certificate for one host name, or a plain socket that answers
 * the first byte with HTTP 400 and closes. An accept thread adds each connection to a shared list,
 * and a daemon reader thread per client drains its input. Tests install trust with
 * trustTestCertificates before connecting, then take the port or URL. They push lines with send,
 * cut connections with drop and end with close.
 */
package se.torromex.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An ingest on localhost for the connection tests: TLS with a certificate for the given host name
 * (made once with keytool under target/), or plain TCP that answers like a web server.
 */
final class TlsServer implements AutoCloseable {
    /**
     * The same characters unlock both the PKCS12 file and its key, since keytool is given only a
     * store password.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final ServerSocket server;
    /**
     * A copy-on-write list lets the accept thread add clients while a test thread iterates in
     * send, drop or accepted. Closed sockets are never removed, so accepted counts every
     * connection ever made.
     */
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    /** Makes the JVM trust the certificates of both test hosts, as a phone trusts a real ingest. */
    static void trustTestCertificates() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with nulls gives an empty store to fill.
        trust.load(null, null);
        for (String host : new String[] { "localhost", "elsewhere.example" }) {
            trust.setCertificateEntry(host, keys(host).getCertificate("ingest"));
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        // This replaces the JVM-wide default, so later default TLS clients trust only these two
        // certificates and no system authorities.
        SSLContext.setDefault(context);
    }

    /** certificateHost null: plain TCP that answers anything with an HTTP error. */
    TlsServer(String certificateHost) throws Exception {
        if (certificateHost == null) {
            // Port 0 lets the system choose a free port, 50 is the accept backlog, and loopback
            // keeps the socket off the network.
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } else {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys(certificateHost), PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            // The server only presents its own key; it does not ask clients for a certificate.
            context.init(keyManagers.getKeyManagers(), null, null);
            server = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
        Thread accept = new Thread(() -> serve(certificateHost == null), "test-ingest");
        // Daemon threads let the JVM exit even if a test never calls close.
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    String url(String key) {
        return "rtmps://localhost:" + port() + "/live/" + key;
    }

    int accepted() {
        return clients.size();
    }

    /** Sends a line to every connected client. */
    void send(String line) throws IOException {
        for (Socket client : clients) {
            // Sockets closed by drop stay in the list and are skipped. A socket only the peer
            // closed is not reported closed here, and writing to it can throw out of send.
            if (client.isClosed()) {
                continue;
            }
            OutputStream out = client.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Closes every client connection, as a restarting ingest does. */
    void drop() throws IOException {
        for (Socket client : clients) {
            client.close();
        }
    }

    @Override public void close() throws IOException {
        // Closing the server socket first makes the blocked accept throw, which ends the accept
        // thread before the clients are cut.
        server.close();
        drop();
    }

    private void serve(boolean plain) {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                Thread reader = new Thread(() -> read(client, plain), "test-ingest-client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // the test is over
        }
    }

    private static void read(Socket client, boolean plain) {
        try (InputStream in = client.getInputStream()) {
            if (plain) {
                // Waits for one byte so the reply comes after the client has spoken. It answers
                // 400 whatever was sent.
                in.read();
                client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            // Reading to end of stream keeps the connection open until the peer or drop closes it.
            // The resulting IOException is caught below.
            while (in.read() >= 0) {
                // the stand-in client sends no media
            }
        } catch (IOException closed) {
            // dropped
        }
    }

    /**
     * Synchronized so two servers built at once do not run keytool on the same file together. The
     * file under target/ survives between runs, so keytool runs only when it is missing. It writes
     * a self-signed EC key valid for 3650 days, with the host as both CN and DNS subject
     * alternative name, which is the name TLS host checks compare.
     */
    private static synchronized KeyStore keys(String host) throws IOException, GeneralSecurityException, InterruptedException {
        File file = new File("target/test-ingest-" + host + ".p12");
        if (!file.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "ingest", "-keyalg", "EC", "-validity", "3650",
                "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                .inheritIO().start();
            // A nonzero exit means the file may be absent or partial, so this fails before loading
            // it.
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed for " + host);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }
}
