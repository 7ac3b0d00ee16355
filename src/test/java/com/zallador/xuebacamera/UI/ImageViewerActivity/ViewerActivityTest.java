package com.zallador.xuebacamera.UI.ImageViewerActivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zallador.xuebacamera.ImageViewer.Vector2;
import com.zallador.xuebacamera.LargeImageView.ImageManager;
import com.zallador.xuebacamera.LargeImageView.LargeImageView;
import com.zallador.xuebacamera.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ViewerActivityTest extends ViewerTestBase {

    @Override
    Class<? extends Activity> viewer() {
        return ViewerActivity.class;
    }

    /**
     * The page's tiles, once the view has been drawn (as the window would) and the worker has
     * decoded every one (some pieces, none of them from the thumbnail): each "w x h at x,y" in
     * image pixels.
     */
    static String tiles(final LargeImageView view, final Rect imageRect) throws Exception {
        final ImageManager manager = ReflectionHelpers.getField(view, "imageManager");
        final float scale = ReflectionHelpers.getField(view, "scale");
        final Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        assertTrue(waitThenSettle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                view.draw(canvas);
                List<ImageManager.DrawData> drawData = manager.getDrawData(1 / scale, imageRect);
                if (drawData.isEmpty()) {
                    return false;
                }
                for (ImageManager.DrawData data : drawData) {
                    if (!data.srcRect.equals(new Rect(0, 0, data.bitmap.getWidth(), data.bitmap.getHeight()))) {
                        return false;
                    }
                }
                return true;
            }
        }));
        StringBuilder sb = new StringBuilder();
        List<ImageManager.DrawData> drawData = manager.getDrawData(1 / scale, imageRect);
        for (ImageManager.DrawData data : drawData) {
            Rect r = data.imageRect;
            sb.append(r.width()).append('x').append(r.height()).append(" at ").append(r.left).append(',').append(r.top).append("; ");
        }
        return sb.toString();
    }

    static String position(LargeImageView view) {
        Vector2 origin = ReflectionHelpers.getField(view, "origin");
        float scale = ReflectionHelpers.getField(view, "scale");
        return String.format("%.3f at %d,%d", scale, Math.round(origin.x), Math.round(origin.y));
    }

    @Test
    public void pagesZoomsAndPansThePhoto() throws Exception {
        Activity activity = openTheMiddleOfThree();
        ViewPager pager = pager(activity);
        View bottomBar = activity.findViewById(R.id.rl_bottom_toolbar);
        // Fitted into 320x470, 1200x900 is drawn at 0.267: tiles of 512 image pixels (sample 2).
        LargeImageView page = (LargeImageView) ((ViewerAdapter) pager.getAdapter()).getImageView(1);
        assertEquals("0.267 at 0,-115", position(page));
        assertEquals("512x512 at 0,0; 512x512 at 512,0; 176x512 at 1024,0; "
                        + "512x388 at 0,512; 512x388 at 512,512; 176x388 at 1024,512; ",
                tiles(page, new Rect(0, 0, 1200, 900)));

        swipeToTheLast(activity, pager);

        page = (LargeImageView) ((ViewerAdapter) pager.getAdapter()).getImageView(2);
        doubleTap(pager);
        assertEquals(1f, (float) ReflectionHelpers.getField(page, "scale"), 0.001f);
        assertEquals(View.INVISIBLE, bottomBar.getVisibility());
        // Dragged right and down past the edges, the photo settles with its corner at the view's.
        drag(pager, 10, 10, 300, 450, 15);
        assertEquals("1.000 at 0,0", position(page));
        assertEquals("256x256 at 0,0; 256x256 at 256,0; 256x256 at 0,256; 256x256 at 256,256; ",
                tiles(page, new Rect(0, 0, 320, 470)));

        pinch(pager, 100, 250);
        assertEquals("1.563 at 90,132", position(page));
        assertEquals(View.INVISIBLE, bottomBar.getVisibility());
        doubleTap(pager);
        assertEquals("0.267 at 0,-115", position(page));
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
    }

    // On a portrait photo (the height limits the fit): a pinch that ends above the fitted
    // size keeps its zoom, one that ends below it returns to the fit with the bottom bar.
    @Test
    public void aPinchOnAPortraitPhotoKeepsAZoomAboveTheFittedSize() throws Exception {
        Activity activity = open(0, new String[]{"默认科目"}, new String[]{"n0"}, new String[]{"#"}, 800, 1200);
        ViewPager pager = pager(activity);
        View bottomBar = activity.findViewById(R.id.rl_bottom_toolbar);
        LargeImageView page = (LargeImageView) ((ViewerAdapter) pager.getAdapter()).getImageView(0);
        assertEquals("0.392 at -3,0", position(page));

        pinch(pager, 100, 220);
        assertEquals("0.539 at 55,88", position(page));
        assertEquals(View.INVISIBLE, bottomBar.getVisibility());
        pinch(pager, 250, 100);
        assertEquals("0.392 at -3,0", position(page));
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
    }

    // On a photo as wide as the screen, so it fits at full size: a double tap finds it at
    // full size already, and the next one leaves it fitted with the bottom bar back.
    @Test
    public void doubleTapsOnAPhotoAsWideAsTheScreen() throws Exception {
        Activity activity = open(0, new String[]{"默认科目"}, new String[]{"n0"}, new String[]{"#"}, 320, 240);
        ViewPager pager = pager(activity);
        LargeImageView page = (LargeImageView) ((ViewerAdapter) pager.getAdapter()).getImageView(0);
        assertEquals("1.000 at 0,-115", position(page));

        doubleTap(pager);
        assertEquals("1.000 at 0,-115", position(page));
        doubleTap(pager);
        assertEquals("1.000 at 0,-115", position(page));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bottom_toolbar).getVisibility());
    }
}
