package com.zallador.xuebacamera.host;

import android.graphics.PixelFormat;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's parts that Robolectric leaves undone, for the tests and the start command; not the
 * app's code: a mounted external storage, a device's image decoding, and the window system's
 * surface callbacks.
 */
public final class Host {

    private Host() {
    }

    /**
     * External storage as a phone has it; Robolectric reports it removed. Images decode as on a
     * phone: a file that is missing or no image gives null, where Robolectric would invent a
     * 100x100 bitmap.
     */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        CameraStandIn.focusSucceeds = true;
        CameraStandIn.current = null;
        ShadowCamera.clearCameraInfo();
    }

    /** What the window system does when a SurfaceView appears: created, then changed. */
    public static void showSurface(SurfaceView surfaceView) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        }
    }

    /** What the window system does when the surface goes away. */
    public static void hideSurface(SurfaceView surfaceView) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }
}
