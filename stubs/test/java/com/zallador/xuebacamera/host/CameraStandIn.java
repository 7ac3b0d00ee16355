package com.zallador.xuebacamera.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * A plain stand-in for the camera device, for the tests and the start command; it is not the
 * app's code. Robolectric's own camera offers no 16:9 picture size, hands an empty array to the
 * JPEG callback and never answers autoFocus. This one reports 16:9 sizes among others and a zoom
 * range, refuses a picture size it does not list, delivers a JPEG encoded at the chosen picture
 * size, and answers autoFocus, each on the main looper as a device would.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    /** What the next autoFocus answers. */
    public static boolean focusSucceeds = true;

    /** The picture sizes a device lists unless a test sets others. */
    public static final String PICTURE_SIZES = "4000x3000,1920x1080,1280x720,640x480";

    /** The picture sizes the next opened camera lists; the first is its own picture size. */
    public static String pictureSizes = PICTURE_SIZES;

    /** The camera that last got a preview surface. */
    public static CameraStandIn current;

    @RealObject
    private Camera realCamera;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("max-zoom") == null) {
            parameters.set("picture-size-values", pictureSizes);
            parameters.set("picture-size", pictureSizes.split(",")[0]);
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "30");
            parameters.set("zoom", "0");
        }
        return parameters;
    }

    /** As a device, it fails on a picture size that it does not list. */
    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        if (!parameters.getSupportedPictureSizes().contains(parameters.getPictureSize())) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }

    @Implementation
    @Override
    protected void setPreviewDisplay(SurfaceHolder holder) {
        current = this;
        super.setPreviewDisplay(holder);
    }

    @Implementation
    @Override
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (hasRequestedAutoFocus()) {
                    invokeAutoFocusCallback(focusSucceeds, realCamera);
                }
            }
        });
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        final byte[] data = encodeJpeg(size.width, size.height);
        stopPreview();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, realCamera);
                }
            }
        });
    }

    private static byte[] encodeJpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(width / 4, height / 4, width / 2, height / 2);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
