// Plain stand-in for RootEncoder's RtmpCamera2 (the camera and encoder are a device): keeps the
// preview, facing and audio besides what EncodedStream keeps.
package com.pedro.library.rtmp;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.view.OpenGlView;

public class RtmpCamera2 extends EncodedStream {
    private final OpenGlView view;
    private boolean onPreview;
    private boolean audioEnabled = true;
    private CameraHelper.Facing facing = CameraHelper.Facing.BACK;

    public RtmpCamera2(OpenGlView view, ConnectChecker checker) {
        super(checker);
        this.view = view;
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation) {
        // The fps is dropped here, unlike in RootEncoder, which sets up the video encoder's frame
        // rate from it.
        return prepare(width, height, bitrate, rotation);
    }

    public boolean prepareAudio() {
        return microphoneAllowed(view.getContext());
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo) {
        // The bitrate, sample rate and stereo flag are ignored; only the microphone permission
        // decides the result.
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
}
