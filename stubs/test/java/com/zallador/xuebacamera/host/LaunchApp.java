package com.zallador.xuebacamera.host;

import android.graphics.drawable.Drawable;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallador.xuebacamera.R;
import com.zallador.xuebacamera.UI.MainActivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see the README): launches MainActivity as the launcher would, with the
 * host's parts done, and prints what the camera screen shows. Not a test of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() {
        Host.mountStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.sv_preview);
        Host.showSurface(preview);
        TextView title = activity.findViewById(R.id.tv_title);
        StringBuilder wheel = new StringBuilder();
        collectTexts(activity.findViewById(R.id.wv_selector), wheel);
        ImageView thumbnail = activity.findViewById(R.id.iv_pictures);
        Drawable drawable = thumbnail.getDrawable();
        String shown = thumbnail.getTag() != null ? String.valueOf(thumbnail.getTag())
                : drawable == null ? "nothing"
                : RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
        System.out.println("学霸相机 camera screen");
        System.out.println("  title:     " + title.getText());
        System.out.println("  subjects:  " + wheel.toString().trim());
        System.out.println("  thumbnail: " + shown);
        System.out.println("  preview:   " + (CameraStandIn.current != null && CameraStandIn.current.isPreviewing() ? "open" : "closed"));
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.append(text).append(' ');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
