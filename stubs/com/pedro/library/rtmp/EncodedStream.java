// Plain stand-in for what RootEncoder's RtmpCamera2 and RtmpStream share (the encoder is a
// device): the prepared video size and bitrate, published through the working RtmpStreamClient.
// Like a device's H.264 encoder, it takes sizes up to 1920x1080.
package com.pedro.library.rtmp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pedro.common.ConnectChecker;
import com.pedro.library.util.streamclient.RtmpStreamClient;

abstract class EncodedStream {
    private final RtmpStreamClient client;
    private int width;
    private int height;
    private int bitrate;
    private boolean videoPrepared;

    EncodedStream(ConnectChecker checker) {
        client = new RtmpStreamClient(checker);
    }

    boolean prepare(int width, int height, int bitrate, int rotation) {
        if (width <= 0 || height <= 0 || Math.max(width, height) > 1920 || Math.min(width, height) > 1080
            || rotation % 90 != 0) {
            return false;
        }
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        videoPrepared = true;
        return true;
    }

    static boolean microphoneAllowed(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public RtmpStreamClient getStreamClient() {
        return client;
    }

    public void startStream(String url) {
        if (!videoPrepared) {
            throw new IllegalStateException("prepareVideo first");
        }
        client.startStream(url);
    }

    public boolean isStreaming() {
        return client.isStreaming();
    }

    public void stopStream() {
        client.stopStream();
    }

    public void setVideoBitrateOnFly(int bitrate) {
        // Only the number is stored; RootEncoder also passes the new bitrate to the running video
        // encoder.
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getStreamWidth() {
        return width;
    }

    public int getStreamHeight() {
        return height;
    }
}
