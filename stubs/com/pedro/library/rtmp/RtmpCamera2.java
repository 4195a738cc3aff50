// Plain stand-in for RootEncoder's RtmpCamera2 (the camera and encoder are a device): keeps the
// prepared size, preview, facing, audio and bitrate, and publishes through the working
// RtmpStreamClient. Like a device's H.264 encoder, it takes sizes up to 1920x1080.
package com.pedro.library.rtmp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.util.streamclient.RtmpStreamClient;
import com.pedro.library.view.OpenGlView;

public class RtmpCamera2 {
    private final OpenGlView view;
    private final RtmpStreamClient client;
    private int width;
    private int height;
    private int bitrate;
    private boolean videoPrepared;
    private boolean onPreview;
    private boolean audioEnabled = true;
    private CameraHelper.Facing facing = CameraHelper.Facing.BACK;

    public RtmpCamera2(OpenGlView view, ConnectChecker checker) {
        this.view = view;
        this.client = new RtmpStreamClient(checker);
    }

    static boolean encoderTakes(int width, int height) {
        return width > 0 && height > 0 && Math.max(width, height) <= 1920 && Math.min(width, height) <= 1080;
    }

    static boolean microphoneAllowed(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public RtmpStreamClient getStreamClient() {
        return client;
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation) {
        if (!encoderTakes(width, height) || rotation % 90 != 0) {
            return false;
        }
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        videoPrepared = true;
        return true;
    }

    public boolean prepareAudio() {
        return microphoneAllowed(view.getContext());
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo) {
        return microphoneAllowed(view.getContext());
    }

    public void startPreview(CameraHelper.Facing facing, int width, int height, int fps, int rotation) {
        this.facing = facing;
        onPreview = true;
    }

    public boolean isOnPreview() {
        return onPreview;
    }

    public void stopPreview() {
        onPreview = false;
    }

    public void switchCamera() {
        if (!onPreview) {
            throw new IllegalStateException("the camera is not on preview");
        }
        facing = facing == CameraHelper.Facing.FRONT ? CameraHelper.Facing.BACK : CameraHelper.Facing.FRONT;
    }

    public CameraHelper.Facing getCameraFacing() {
        return facing;
    }

    public void enableAudio() {
        audioEnabled = true;
    }

    public void disableAudio() {
        audioEnabled = false;
    }

    public boolean isAudioMuted() {
        return !audioEnabled;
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
