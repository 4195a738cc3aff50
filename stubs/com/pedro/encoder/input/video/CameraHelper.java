// Stand-in for RootEncoder's CameraHelper (a device part): lens facing and the camera's rotation.
package com.pedro.encoder.input.video;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

public final class CameraHelper {
    public enum Facing { FRONT, BACK }

    private CameraHelper() {
    }

    /** The rotation the camera image needs for the display's current rotation. */
    public static int getCameraOrientation(Context context) {
        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windows == null ? Surface.ROTATION_0 : windows.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 0;
            case Surface.ROTATION_180:
                return 270;
            case Surface.ROTATION_270:
                return 180;
            default:
                return 90;
        }
    }
}
