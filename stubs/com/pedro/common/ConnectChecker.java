// Stand-in for RootEncoder's ConnectChecker: what a stream client reports about its connection.
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);

    void onConnectionSuccess();

    void onConnectionFailed(String reason);

    void onNewBitrate(long bitrate);

    void onStreamingStats(StreamingStatsReport report);

    void onDisconnect();

    void onAuthError();

    void onAuthSuccess();
}
