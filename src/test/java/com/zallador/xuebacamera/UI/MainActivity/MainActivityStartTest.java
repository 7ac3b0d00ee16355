/*
 * Checks the camera screen right after it starts. On a first start it shows only the default
 * subject, the placeholder thumbnail and a running preview. Stored subjects fill the wheel and the
 * newest photo of the current subject becomes the thumbnail. A missing images folder is made
 * again. The chosen picture size follows the list that CameraStandIn.pictureSizes gives the
 * camera.
 */
package com.zallador.xuebacamera.UI.MainActivity;

import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallador.xuebacamera.AppTestBase;
import com.zallador.xuebacamera.Database.PhotoDBManager;
import com.zallador.xuebacamera.R;
import com.zallador.xuebacamera.host.CameraStandIn;
import com.zallador.xuebacamera.host.Host;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityStartTest extends AppTestBase {

    /**
     * pictureSizes is a static that tests overwrite, so it is restored after each test and later
     * tests see the usual list.
     */
    @After
    public void deviceListsItsUsualPictureSizes() {
        CameraStandIn.pictureSizes = CameraStandIn.PICTURE_SIZES;
    }

    @Test
    public void firstStartShowsTheDefaultSubject() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The preview only starts once the surface exists, so the test shows it by hand.
        Host.showSurface((SurfaceView) activity.findViewById(R.id.sv_preview));
        assertTrue(CameraStandIn.current.isPreviewing());
        assertEquals("默认科目", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(Arrays.asList("默认科目"), MainActivityTest.wheelItems(activity));
        ImageView thumbnail = activity.findViewById(R.id.iv_pictures);
        // With no photos, the thumbnail is the placeholder drawable, not a photo.
        assertEquals(R.drawable.gallery_lables, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void startListsStoredSubjectsAndShowsTheNewestPhoto() throws Exception {
        PhotoDBManager.getInstance(RuntimeEnvironment.getApplication()).insertSubject("数学");
        addPhoto("默认科目", 1500000000000L, "", "#");
        // The 数学 photo is newer, but the screen opens on 默认科目, so this photo is the one the
        // thumbnail is expected to show.
        String newest = addPhoto("默认科目", 1600000000000L, "", "#").getPath();
        addPhoto("数学", 1700000000000L, "", "#");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("默认科目", "数学"), MainActivityTest.wheelItems(activity));
        final ImageView thumbnail = activity.findViewById(R.id.iv_pictures);
        assertEquals(newest, thumbnail.getTag());
        assertPhotoThumbnail(true, thumbnail);
    }

    @Test
    public void startMakesTheImagesFolderWhenTheAppFolderIsGone() {
        PhotoDBManager.getInstance(RuntimeEnvironment.getApplication());
        File app = new File(Environment.getExternalStorageDirectory(), "XuebaCamera");
        // The inner folder is deleted first because File.delete fails on a non-empty directory,
        // and && skips the second delete if the first fails.
        assertTrue(new File(app, "images").delete() && app.delete());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(new File(app, "images").isDirectory());
    }

    @Test
    public void previewTakesTheLargest16by9PictureSizeWhenItIsListedFirst() {
        // 4000x3000 is larger but 4:3; the first 16:9 size listed, 1920x1080, is the one expected.
        CameraStandIn.pictureSizes = "1920x1080,4000x3000,1280x720,640x480";
        MainActivityTest.start();
        Camera.Size size = MainActivityTest.cameraParameters().getPictureSize();
        assertEquals("1920x1080", size.width + "x" + size.height);
    }

    @Test
    public void aDeviceWithOnly4by3SizesPreviewsAtItsOwnPictureSize() {
        // No size is 16:9, so the first and largest size listed is expected.
        CameraStandIn.pictureSizes = "1600x1200,1280x960,640x480";
        MainActivityTest.start();
        assertTrue(CameraStandIn.current.isPreviewing());
        Camera.Size size = MainActivityTest.cameraParameters().getPictureSize();
        assertEquals("1600x1200", size.width + "x" + size.height);
    }
}
