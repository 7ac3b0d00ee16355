/*
 * Drives the tag manager screen under Robolectric. Tags are added through its dialog, and a row is
 * swiped open with synthetic touches so its delete button can be tapped. The screen is then left
 * through the home menu item. After each change the test checks the sysTag preference, which holds
 * the tags joined by '*', and also checks the list as shown.
 */
package com.zallador.xuebacamera.UI.ConfigActivity;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zallador.xuebacamera.AppTestBase;
import com.zallador.xuebacamera.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TagManagerActivityTest extends AppTestBase {

    /**
     * Joins the adapter items with single spaces and trims the trailing one, so an empty list
     * gives an empty string.
     */
    static String items(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(list.getAdapter().getItem(i)).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Types into et_lable and presses bt_ok. A refused tag leaves the same dialog open, so it can
     * be called again on that dialog.
     */
    static void enter(AlertDialog dialog, String tag) {
        ((EditText) dialog.getWindow().findViewById(R.id.et_lable)).setText(tag);
        dialog.getWindow().findViewById(R.id.bt_ok).performClick();
    }

    /**
     * Sends one single-pointer event at (x, y) straight to the list, recycles it, then runs due
     * main-looper work so anything the event posted takes effect before the next event.
     */
    static void touch(ListView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsAndDeletesSystemTagsAndClosesWithResult20() {
        TagManagerActivity activity = Robolectric.buildActivity(TagManagerActivity.class).setup().get();
        SharedPreferences config = activity.getSharedPreferences("config", 0);
        ListView list = activity.findViewById(R.id.lv_tag);
        assertEquals("试卷 重点 例题 考点", items(list));

        activity.findViewById(R.id.bt_tag).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The tag is already among the defaults, so it is refused with a toast and nothing is
        // stored.
        enter(dialog, "重点");
        assertEquals("标签重复", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        enter(dialog, "错题");
        assertFalse(dialog.isShowing());
        assertEquals("试卷*重点*例题*考点*错题", config.getString("sysTag", null));
        // The list shows the new tag only after posted work runs, so the looper is idled before
        // the items are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("试卷 重点 例题 考点 错题", items(list));

        // Swipe the second row to the left and tap its 删除.
        ViewGroup row = (ViewGroup) list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        // A down at x 300, moves at 260, 220, 180, 140 and 100, then an up at 100 drag the row 200
        // px left. Its front child is expected to settle at -100, uncovering child 1.
        touch(list, MotionEvent.ACTION_DOWN, 300, y);
        for (int x = 260; x >= 100; x -= 40) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, 100, y);
        assertEquals(-100f, row.getChildAt(0).getTranslationX(), 0f);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        assertEquals("试卷*例题*考点*错题", config.getString("sysTag", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("试卷 例题 考点 错题", items(list));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        // Result code 20 is the request code the photo list uses when it starts this screen, and
        // it answers by rebuilding its tag dialog.
        assertEquals(20, shadowOf(activity).getResultCode());
    }
}
