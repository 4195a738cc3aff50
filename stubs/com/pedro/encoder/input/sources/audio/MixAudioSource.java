// Stand-in for RootEncoder's MixAudioSource (a device part): the projection's internal audio mixed
// with the microphone.
package com.pedro.encoder.input.sources.audio;

import android.media.projection.MediaProjection;

public class MixAudioSource extends AudioSource {
    public MixAudioSource(MediaProjection mediaProjection, MediaProjection.Callback callback, int flags) {
    }

    public void setMicrophoneVolume(float volume) {
    }
}
