// Stand-in for RootEncoder's MicrophoneSource (a device part): the microphone alone.
package com.pedro.encoder.input.sources.audio;

public class MicrophoneSource extends AudioSource {
}
