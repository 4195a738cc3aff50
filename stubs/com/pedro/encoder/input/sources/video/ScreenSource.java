// Stand-in for RootEncoder's ScreenSource (a device part): the screen, captured through a
// MediaProjection.
package com.pedro.encoder.input.sources.video;

import android.content.Context;
import android.media.projection.MediaProjection;

public class ScreenSource extends VideoSource {
    public ScreenSource(Context context, MediaProjection mediaProjection, MediaProjection.Callback callback) {
    }
}
