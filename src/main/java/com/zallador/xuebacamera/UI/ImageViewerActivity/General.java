package com.zallador.xuebacamera.UI.ImageViewerActivity;

import android.content.Context;
import android.media.ExifInterface;
import android.view.MotionEvent;

import com.zallador.xuebacamera.ImageViewer.Vector2;

import java.io.IOException;

/**
 * Small static helpers shared by the camera screen, the photo list and the viewers.
 */
public class General {

    /**
     * The file name after the last '/', e.g. "1500000000000.jpg" for
     * ".../XuebaCamera/images/1500000000000.jpg". A path without '/' is returned whole.
     */
    public static String getNameFromPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static int DPtoPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Distance in pixels between pointer 0 and pointer 1 of the event.
     */
    public static float getDoubleFingerDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static float getTwoPointDistance(Vector2 a, Vector2 b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * True when the image's EXIF orientation is 90 or 270 degrees, the same rule ImageViewerAdapter
     * applies. A 180 tag, no tag or an unreadable file give false.
     */
    public static boolean getImageRotate(String path) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            return false;
        }
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        return orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270;
    }
}
