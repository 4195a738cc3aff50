// Small working replacement for RootEncoder's RTMPS stream client: it opens a real TLS connection to
// the url's host and port on its own thread and reports to the ConnectChecker, but it sends no
// media, as there is no real camera or encoder here. Each line the server sends goes to the
// ignored-command callback.
package com.pedro.library.util.streamclient;

import com.pedro.common.ConnectChecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Each startStream or reTry bumps the session counter and starts a daemon thread that waits, opens
 * the TLS socket, retries a failed open up to reTries more times one second apart, then reports
 * success and reads lines until the connection ends; stopStream bumps the counter so older threads
 * close their socket and report nothing. Unlike RootEncoder's client, no RTMP handshake or publish
 * step follows, so onConnectionSuccess comes right after the TLS handshake.
 */
public class RtmpStreamClient extends StreamBaseClient {
    private static final long RETRY_PAUSE_MILLIS = 1000L;

    private final ConnectChecker checker;
    private volatile int reTries;
    private volatile boolean tlsHostVerification;
    private volatile long socketTimeout = 5000L;
    private volatile Function1<? super String, Unit> ignoredCommandCallback;
    private volatile boolean streaming;
    private String url;
    private Socket socket;
    // Each start, retry and stop begins a new session; a thread of an older one stays silent.
    private int session;

    public RtmpStreamClient(ConnectChecker checker) {
        this.checker = checker;
    }

    @Override public void setReTries(int reTries) {
        this.reTries = reTries;
    }

    public void setTlsHostVerification(boolean enabled) {
        tlsHostVerification = enabled;
    }

    public void setSocketTimeout(long millis) {
        socketTimeout = millis;
    }

    public void setIgnoredCommandCallback(Function1<? super String, Unit> callback) {
        ignoredCommandCallback = callback;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void startStream(String url) {
        synchronized (this) {
            this.url = url;
        }
        connect(0L);
    }

    @Override public boolean reTry(long delayMillis, String reason) {
        synchronized (this) {
            if (url == null) {
                return false;
            }
        }
        connect(delayMillis);
        return true;
    }

    public void stopStream() {
        synchronized (this) {
            session++;
            streaming = false;
            closeQuietly(socket);
            socket = null;
        }
        checker.onDisconnect();
    }

    private void connect(long delayMillis) {
        int attempt;
        String target;
        synchronized (this) {
            attempt = ++session;
            target = url;
            streaming = true;
        }
        Thread worker = new Thread(() -> run(attempt, target, delayMillis), "rtmps-client");
        worker.setDaemon(true);
        worker.start();
    }

    private synchronized boolean current(int attempt) {
        return attempt == session;
    }

    private void run(int attempt, String target, long delayMillis) {
        checker.onConnectionStarted(target);
        int triesLeft = reTries;
        long pause = delayMillis;
        while (true) {
            SSLSocket tls = null;
            try {
                Thread.sleep(pause);
                if (!current(attempt)) {
                    return;
                }
                tls = open(target);
                synchronized (this) {
                    if (!current(attempt)) {
                        closeQuietly(tls);
                        return;
                    }
                    socket = tls;
                }
            } catch (InterruptedException stopped) {
                return;
            } catch (IOException | RuntimeException error) {
                closeQuietly(tls);
                if (triesLeft-- > 0) {
                    pause = RETRY_PAUSE_MILLIS;
                    continue;
                }
                if (end(attempt)) {
                    checker.onConnectionFailed(error.toString());
                }
                return;
            }
            checker.onConnectionSuccess();
            read(tls, attempt);
            return;
        }
    }

    private SSLSocket open(String target) throws IOException {
        URI uri = URI.create(target);
        String host = uri.getHost();
        int port = uri.getPort() < 0 ? 443 : uri.getPort();
        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(host, port), (int) socketTimeout);
            plain.setSoTimeout((int) socketTimeout);
            SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(plain, host, port, true);
            if (tlsHostVerification) {
                SSLParameters parameters = tls.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
            }
            tls.startHandshake();
            return tls;
        } catch (IOException | RuntimeException error) {
            closeQuietly(plain);
            throw error;
        } catch (java.security.GeneralSecurityException error) {
            closeQuietly(plain);
            throw new IOException(error);
        }
    }

    private void read(SSLSocket tls, int attempt) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8));
            while (true) {
                String line;
                try {
                    line = in.readLine();
                } catch (SocketTimeoutException idle) {
                    // Nothing is sent either way while no media flows: a quiet server is not a drop.
                    continue;
                }
                if (line == null) {
                    break;
                }
                Function1<? super String, Unit> callback = ignoredCommandCallback;
                if (callback != null && current(attempt)) {
                    callback.invoke(line);
                }
            }
        } catch (IOException closed) {
            // Reported below as a drop, unless stopStream closed it.
        }
        closeQuietly(tls);
        if (end(attempt)) {
            checker.onDisconnect();
        }
    }

    // Ends this attempt's session; false when a newer start, retry or stop has taken over.
    private synchronized boolean end(int attempt) {
        if (!current(attempt)) {
            return false;
        }
        streaming = false;
        socket = null;
        return true;
    }

    private static void closeQuietly(Socket value) {
        if (value == null) {
            return;
        }
        try {
            value.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
