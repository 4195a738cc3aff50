// Plain stand-in for RootEncoder's OpenGlView (a renderer): a SurfaceView whose holder, once the
// view has a size, gives its callbacks a valid Surface. With no renderer, the flips do nothing.
package com.pedro.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Surface and callbacks come from onSizeChanged, not from the window: the first positive size
 * makes a Surface on a detached SurfaceTexture and calls surfaceCreated, then each positive size
 * calls surfaceChanged; surfaceDestroyed is never called, unlike Android's SurfaceView.
 */
public class OpenGlView extends SurfaceView {
    private final List<SurfaceHolder.Callback> callbacks = new CopyOnWriteArrayList<>();
    private final SurfaceHolder holder = new Holder();
    private Surface surface;

    public OpenGlView(Context context) {
        super(context);
    }

    @Override public SurfaceHolder getHolder() {
        return holder;
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || height <= 0) {
            return;
        }
        if (surface == null) {
            surface = new Surface(new SurfaceTexture(false));
            for (SurfaceHolder.Callback callback : callbacks) {
                callback.surfaceCreated(holder);
            }
        }
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }

    public void setIsStreamHorizontalFlip(boolean flip) {
    }

    public void setIsStreamVerticalFlip(boolean flip) {
    }

    public void setIsPreviewHorizontalFlip(boolean flip) {
    }

    public void setIsPreviewVerticalFlip(boolean flip) {
    }

    private final class Holder implements SurfaceHolder {
        @Override public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override public boolean isCreating() {
            return false;
        }

        @Override public void setType(int type) {
        }

        @Override public void setFixedSize(int width, int height) {
        }

        @Override public void setSizeFromLayout() {
        }

        @Override public void setFormat(int format) {
        }

        @Override public void setKeepScreenOn(boolean screenOn) {
        }

        /**
         * Both lockCanvas forms always give null here.
         */
        @Override public Canvas lockCanvas() {
            return null;
        }

        @Override public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override public Rect getSurfaceFrame() {
            return new Rect(0, 0, getWidth(), getHeight());
        }

        @Override public Surface getSurface() {
            return surface;
        }
    }
}
