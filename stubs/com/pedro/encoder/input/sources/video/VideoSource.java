// Stand-in for RootEncoder's VideoSource (a device part): a video input for RtmpStream.
package com.pedro.encoder.input.sources.video;

public abstract class VideoSource {
}
