// Stand-in for RootEncoder's AudioSource (a device part): an audio input that can be muted.
package com.pedro.encoder.input.sources.audio;

public abstract class AudioSource {
    private volatile boolean muted;

    public void mute() {
        muted = true;
    }

    public void unMute() {
        muted = false;
    }

    public boolean isMuted() {
        return muted;
    }
}
