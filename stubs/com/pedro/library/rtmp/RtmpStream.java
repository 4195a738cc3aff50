// Plain stand-in for RootEncoder's RtmpStream (the encoder is a device): a video and an audio
// source published through the working RtmpStreamClient.
package com.pedro.library.rtmp;

import android.content.Context;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.video.VideoSource;

public class RtmpStream extends EncodedStream {
    private final Context context;

    public RtmpStream(Context context, ConnectChecker checker, VideoSource videoSource, AudioSource audioSource) {
        super(checker);
        this.context = context;
    }

    public boolean prepareVideo(int width, int height, int bitrate, int fps, int iFrameInterval, int rotation) {
        return prepare(width, height, bitrate, rotation);
    }

    public boolean prepareAudio(int sampleRate, boolean isStereo, int bitrate, boolean echoCanceler, boolean noiseSuppressor) {
        return microphoneAllowed(context);
    }
}
