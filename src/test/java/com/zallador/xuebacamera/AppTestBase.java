package com.zallador.xuebacamera;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zallador.xuebacamera.Database.PhotoDBManager;
import com.zallador.xuebacamera.ImageListView.ImageLoader;
import com.zallador.xuebacamera.ImageViewer.ImageViewerLoader;
import com.zallador.xuebacamera.MyCamera.ScreenSwitchUtils;
import com.zallador.xuebacamera.host.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts as a fresh install: the app's singletons, which would outlive a test in
 * Robolectric's shared class loader, are dropped, and the host's storage is mounted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshInstall() {
        ReflectionHelpers.setStaticField(PhotoDBManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(ImageViewerLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(ScreenSwitchUtils.class, "mInstance", null);
        Host.mountStorage();
    }

    /** A photo as the camera files it: a 64x48 JPEG named by its millis, and its photodetail row. */
    protected static File addPhoto(String subject, long millis, String note, String tag) throws Exception {
        return addPhoto(subject, millis, note, tag, 64, 48);
    }

    /** The same with a JPEG of width x height. */
    protected static File addPhoto(String subject, long millis, String note, String tag, int width, int height)
            throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "XuebaCamera/images/" + millis + ".jpg");
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        PhotoDBManager.getInstance(RuntimeEnvironment.getApplication()).insertData(subject, "" + millis, note, tag);
        return file;
    }

    /**
     * Lets the app's threads run, up to 5 s, until the condition holds: every 20 ms the main looper
     * runs what is due, its clock moving on by those 20 ms if clockRuns, else standing still.
     */
    protected static void runUntil(boolean clockRuns, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            if (clockRuns) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        }
    }

    /** runUntil, then fails unless the condition holds. */
    protected static void waitUntil(boolean clockRuns, Callable<Boolean> condition) throws Exception {
        runUntil(clockRuns, condition);
        assertTrue(condition.call());
    }

    /**
     * Waits (as runUntil) until view shows a thumbnail that ImageLoader decoded from a photo, and
     * fails if it does not: the thumbnail is 192x192 for the quarter-width cells of a 320 px
     * screen, where a bitmap Robolectric invents is 100x100 and the gallery placeholder 144x144.
     */
    protected static void assertPhotoThumbnail(boolean clockRuns, final ImageView view) throws Exception {
        Callable<String> shown = () -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null
                ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() + "x"
                + ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight() : null;
        runUntil(clockRuns, () -> "192x192".equals(shown.call()));
        assertEquals("192x192", shown.call());
    }

    /** A touch of the given number of fingers: the first at (x, y), each next one (dx, dy) on. */
    protected static MotionEvent fingers(int action, int pointers, float x, float y, float dx, float dy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + i * dx;
            coords[i].y = y + i * dy;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
