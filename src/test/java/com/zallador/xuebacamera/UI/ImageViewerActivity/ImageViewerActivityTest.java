package com.zallador.xuebacamera.UI.ImageViewerActivity;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zallador.xuebacamera.ImageViewer.ImageViewWithControl;
import com.zallador.xuebacamera.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ImageViewerActivityTest extends ViewerTestBase {

    @Override
    Class<? extends Activity> viewer() {
        return ImageViewerActivity.class;
    }

    /** "w x h at s, x,y": the bitmap shown and its matrix's scale and translation. */
    static String shown(ImageViewWithControl view) {
        Drawable drawable = view.getDrawable();
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        return String.format("%dx%d at %.3f, %d,%d", drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), m[0], Math.round(m[2]), Math.round(m[5]));
    }

    /** Waits for the loader's and the animations' threads to bring the view to the expected state. */
    static void assertShows(final String expected, final ImageViewWithControl view) throws Exception {
        waitThenSettle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() != null && shown(view).equals(expected)
                        && !(Boolean) ReflectionHelpers.getField(view, "isAnim");
            }
        });
        assertEquals(expected, shown(view));
    }

    @Test
    public void pagesZoomsAndPansThePhoto() throws Exception {
        Activity activity = openTheMiddleOfThree();
        ViewPager pager = pager(activity);
        View bottomBar = activity.findViewById(R.id.rl_bottom_toolbar);
        // The loader shows a quarter-size decode, fitted to the 320 px width and centred.
        ImageViewWithControl page = ((ImageViewerAdapter) pager.getAdapter()).getImageView(1);
        assertShows("300x225 at 1.067, 0,115", page);

        swipeToTheLast(activity, pager);

        // A double tap zooms to the full-size decode at one image pixel per screen pixel.
        page = ((ImageViewerAdapter) pager.getAdapter()).getImageView(2);
        assertShows("300x225 at 1.067, 0,115", page);
        doubleTap(pager);
        assertShows("1200x900 at 1.000, -275,-182", page);
        assertEquals(View.INVISIBLE, bottomBar.getVisibility());
        drag(pager, 10, 10, 300, 450, 15);
        assertShows("1200x900 at 1.000, 0,0", page);

        pinch(pager, 100, 250);
        assertShows("1200x900 at 1.563, -90,-132", page);
        assertEquals(View.INVISIBLE, bottomBar.getVisibility());
        doubleTap(pager);
        assertShows("300x225 at 1.067, 0,115", page);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
    }

    // On a photo as wide as the screen: its quarter-size decode fits at 4, the scale a
    // double tap zooms to, so the tap shows the full-size decode at 1, and the next tap the fit.
    @Test
    public void doubleTapsOnAPhotoAsWideAsTheScreen() throws Exception {
        Activity activity = open(0, new String[]{"默认科目"}, new String[]{"n0"}, new String[]{"#"}, 320, 240);
        ViewPager pager = pager(activity);
        ImageViewWithControl page = ((ImageViewerAdapter) pager.getAdapter()).getImageView(0);
        assertShows("80x60 at 4.000, 0,115", page);
        doubleTap(pager);
        assertShows("320x240 at 1.000, 0,115", page);
        doubleTap(pager);
        assertShows("80x60 at 4.000, 0,115", page);
    }

    // When another app has removed the file of a photo not yet shown: deleting the first
    // photo brings it next to the current page, whose loader leaves it empty; the viewer stays.
    @Test
    public void deletingAPhotoNextToOneWhoseFileIsGone() throws Exception {
        Activity activity = open(0, new String[]{"默认科目", "默认科目", "默认科目"}, new String[]{"n0", "n1", "n2"},
                new String[]{"#", "#", "#"});
        new File(Environment.getExternalStorageDirectory(), "XuebaCamera/images/" + (FIRST - 2) + ".jpg").delete();
        activity.findViewById(R.id.iv_top_delete).performClick();
        dialog().getWindow().findViewById(R.id.bt_ok).performClick();
        final ImageViewWithControl next = ((ImageViewerAdapter) pager(activity).getAdapter()).getImageView(1);
        waitThenSettle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return next.getDrawable() != null;
            }
        });
        assertEquals("n1", text(activity, R.id.tv_bottom_note));
        assertNull(((BitmapDrawable) next.getDrawable()).getBitmap());
    }
}
