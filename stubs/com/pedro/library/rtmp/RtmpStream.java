// Plain stand-in for RootEncoder's RtmpStream (the encoder is a device): a video and an audio
// source published through the working RtmpStreamClient; keeps the prepared size and bitrate.
package com.pedro.library.rtmp;

import android.content.Context;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.video.VideoSource;
import com.pedro.library.util.streamclient.RtmpStreamClient;

public class RtmpStream {
    private final Context context;
    private final RtmpStreamClient client;
    private int width;
    private int height;
    private int bitrate;
    private boolean videoPrepared;

    public RtmpStream(Context context, ConnectChecker checker, VideoSource videoSource, AudioSource audioSource) {
        this.context = context;
        this.client = new RtmpStreamClient(checker);
    }

    public boolean prepareVideo(int width, int height, int bitrate, int fps, int iFrameInterval, int rotation) {
        if (!RtmpCamera2.encoderTakes(width, height) || rotation % 90 != 0) {
            return false;
        }
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        videoPrepared = true;
        return true;
    }

    public boolean prepareAudio(int sampleRate, boolean isStereo, int bitrate, boolean echoCanceler, boolean noiseSuppressor) {
        return RtmpCamera2.microphoneAllowed(context);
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
