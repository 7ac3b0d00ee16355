/*
 * Shared behaviour of the two photo viewers lives here, run once for each subclass that names its
 * activity through viewer(). open() files one JPEG and one database row per photo, then starts the
 * viewer with the same bundle the photo list sends: the whole list, the subject of the tapped
 * photo and its position. The remaining helpers play back the user's input as touch events sent to
 * a view. After each gesture they advance the main looper so that delayed work runs before
 * anything is asserted. The two tests check note and tag editing, and sharing, moving and deleting
 * a photo.
 */
package com.zallador.xuebacamera.UI.ImageViewerActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallador.xuebacamera.AppTestBase;
import com.zallador.xuebacamera.Database.PhotoDBManager;
import com.zallador.xuebacamera.Database.PhotoData;
import com.zallador.xuebacamera.R;
import com.zallador.xuebacamera.UI.ConfigActivity.TagManagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing, sharing, deleting and moving a photo, the same for both viewers, plus what their paging
 * and zoom tests share: photos filed as the camera files them, the intent the photo list sends for
 * a tapped cell, and the user's gestures.
 */
abstract class ViewerTestBase extends AppTestBase {

    /**
     * Base timestamp in milliseconds: photo i is filed at FIRST - i, so a larger index is an older
     * photo, and its file is named after that number (e.g. FIRST - 2 + ".jpg" for the third one).
     */
    static final long FIRST = 1500000000000L;

    /**
     * Used both as the intent's target and as the class Robolectric builds, so each subclass runs
     * every test here against its own viewer.
     */
    abstract Class<? extends Activity> viewer();

    /** Photo i (newest first): a 1200x900 JPEG and a row of subjects[i] with notes[i], tags[i]. */
    Activity open(int pos, String[] subjects, String[] notes, String[] tags) throws Exception {
        return open(pos, subjects, notes, tags, 1200, 900);
    }

    /** The same with JPEGs of width x height. */
    Activity open(int pos, String[] subjects, String[] notes, String[] tags, int width, int height)
            throws Exception {
        // Each photo gets its own file through addPhoto, and its PhotoData takes the subject the
        // database stores for that file's path, the year-month of its timestamp, its note and its
        // tags.
        PhotoDBManager database = PhotoDBManager.getInstance(RuntimeEnvironment.getApplication());
        ArrayList<PhotoData> list = new ArrayList<>();
        for (int i = 0; i < notes.length; i++) {
            File file = addPhoto(subjects[i], FIRST - i, notes[i], tags[i], width, height);
            list.add(new PhotoData(database.getSubjectbyUrl(file.getPath()),
                    PhotoDBManager.parseTimeToYM((FIRST - i) + ""), file.getPath(), notes[i], tags[i]));
        }
        Bundle bundle = new Bundle();
        // ArrayList is Serializable, so the list travels whole under "list"; "Subject" and "Pos"
        // describe the photo at pos.
        bundle.putSerializable("list", (Serializable) list);
        bundle.putString("Subject", subjects[pos]);
        bundle.putInt("Pos", pos);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer()).putExtras(bundle);
        // setup() takes the activity through create, start and resume, so the pager and both bars
        // exist when the method returns.
        Activity activity = Robolectric.buildActivity(viewer(), intent).setup().get();
        // A phone has been up for a while: a first tap is no second tap of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Finds the pager among rl_image's direct children rather than by id, and returns null if
     * there is none. Tests fetch it again after a move or delete because the viewer then rebuilds
     * its pages.
     */
    static ViewPager pager(Activity activity) {
        ViewGroup layout = activity.findViewById(R.id.rl_image);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ViewPager) {
                return (ViewPager) layout.getChildAt(i);
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Joins a group's children with spaces, in order. A child that is not a TextView, such as a
     * row wrapping an EditText, is written as "[edit]", so a tag group reads e.g. "重点 [edit]".
     */
    static String texts(View view) {
        ViewGroup group = (ViewGroup) view;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            sb.append(child instanceof TextView ? ((TextView) child).getText() : "[edit]").append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Always the most recently shown AlertDialog: after an action opens a new dialog, the next
     * call returns that one and not the old one.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits up to 5 s for the app's threads to bring about the condition; then the UI settles. */
    static boolean waitThenSettle(Callable<Boolean> condition) throws Exception {
        // The condition must become true on the app's own threads, e.g. a file deleted in the
        // background. After the settle it is checked again, so a state that the settle undoes
        // still fails the assertion.
        runUntil(true, condition);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return condition.call();
    }

    /** Fingers on a horizontal line, centred on (x, y) and spread apart (one finger: spread 0). */
    static void touch(View view, int action, int pointers, float x, float y, float spread) {
        // The first finger sits at x - spread / 2 with a horizontal offset of spread, so the
        // fingers are centred on x: spread 100 at x 160 starts at 110.
        MotionEvent event = fingers(action, pointers, x - spread / 2, y, spread, 0);
        view.dispatchTouchEvent(event);
        // Dispatched events are recycled here; callers never reuse them.
        event.recycle();
        // Each event advances the main looper by 10 ms, so queued work runs and consecutive events
        // are spaced in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Moves in equal steps that end exactly at (x + dx, y + dy). For example, (250, 200, -200, 0,
     * 5) passes x 210, 170, 130, 90 and 50, then lifts there.
     */
    static void drag(View view, float x, float y, float dx, float dy, int steps) {
        touch(view, MotionEvent.ACTION_DOWN, 1, x, y, 0);
        for (int i = 1; i <= steps; i++) {
            touch(view, MotionEvent.ACTION_MOVE, 1, x + dx * i / steps, y + dy * i / steps, 0);
        }
        touch(view, MotionEvent.ACTION_UP, 1, x + dx, y + dy, 0);
        // Gives fling and settle animations a second to finish before the frame is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The window draws its next frame, where a paging pager finishes its scroll.
        View root = view.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two down/up pairs at the same point, each event 10 ms after the previous one, well inside a
     * double-tap window.
     */
    static void doubleTap(View view) {
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN, 1, 100, 200, 0);
            touch(view, MotionEvent.ACTION_UP, 1, 100, 200, 0);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Two fingers around (160, 235) moved from `from` px apart to `to` px, 30 px a move. */
    static void pinch(View view, int from, int to) {
        // ORing pointer index 1 into the action marks the second finger as the one that goes down
        // or comes up.
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Spreads change by 30 px per move, e.g. 100 to 250 moves at 130, 160, 190, 220 and 250.
        // When the gap is not a multiple of 30, the loop stops short of `to` and the finger lift
        // supplies the final spread.
        int step = to > from ? 30 : -30;
        touch(view, MotionEvent.ACTION_DOWN, 1, 160 + from / 2f, 235, 0);
        touch(view, pointerDown, 2, 160, 235, from);
        for (int spread = from + step; step > 0 ? spread <= to : spread >= to; spread += step) {
            touch(view, MotionEvent.ACTION_MOVE, 2, 160, 235, spread);
        }
        touch(view, pointerUp, 2, 160, 235, to);
        // Once the second finger is up, the remaining finger lifts at the left end of the final
        // spread.
        touch(view, MotionEvent.ACTION_UP, 1, 160 - to / 2f, 235, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens photo 1 of three (数学, no note, tags a and b) and checks its bars. */
    Activity openTheMiddleOfThree() throws Exception {
        Activity activity = open(1, new String[]{"默认科目", "数学", "默认科目"}, new String[]{"n0", "", "n2"},
                new String[]{"#", "a*b", "c"});
        assertEquals("数学", text(activity, R.id.tv_top_title));
        // The note bar stays visible with an empty note here; with an empty note and tag "#" it
        // hides (see editsTheNoteAndTheTags).
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bottom_note).getVisibility());
        // Stored tags are joined by '*', so "a*b" shows as the two tags "a b".
        assertEquals("a b", texts(activity.findViewById(R.id.ll_bottom_tag)));
        return activity;
    }

    /** Swipes from there to the last photo (默认科目, note n2, tag c) and checks its bars. */
    static void swipeToTheLast(Activity activity, ViewPager pager) {
        // A 200 px swipe to the left from x 250 moves the pager from item 1 to item 2.
        drag(pager, 250, 200, -200, 0, 5);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("默认科目", text(activity, R.id.tv_top_title));
        assertEquals("n2", text(activity, R.id.tv_bottom_note));
        assertEquals("c", texts(activity.findViewById(R.id.ll_bottom_tag)));
    }

    @Test
    public void editsTheNoteAndTheTags() throws Exception {
        Activity activity = open(0, new String[]{"默认科目"}, new String[]{"n0"}, new String[]{"#"});
        PhotoDBManager database = PhotoDBManager.getInstance(activity);

        // The note icon opens the edit dialog filled with the current note, and OK writes the note
        // to both the bar and the database row.
        activity.findViewById(R.id.iv_bottom_note).performClick();
        EditText field = dialog().getWindow().findViewById(R.id.et_search);
        assertEquals("n0", field.getText().toString());
        field.setText("新笔记");
        dialog().getWindow().findViewById(R.id.btok_search).performClick();
        assertEquals("新笔记", text(activity, R.id.tv_bottom_note));
        assertEquals("新笔记", database.getData("默认科目").get(0).getNote());
        // Tapping the note text opens the same dialog. Emptying the note while the tag is "#"
        // hides the whole note bar.
        activity.findViewById(R.id.tv_bottom_note).performClick();
        ((EditText) dialog().getWindow().findViewById(R.id.et_search)).setText("");
        dialog().getWindow().findViewById(R.id.btok_search).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_bottom_note).getVisibility());

        activity.findViewById(R.id.iv_bottom_tag).performClick();
        ViewGroup tags = dialog().getWindow().findViewById(R.id.fl_tag);
        ViewGroup systemTags = dialog().getWindow().findViewById(R.id.fl_systag);
        assertEquals("试卷 重点 例题 考点", texts(systemTags));
        // Clicking the same system tag twice leaves one copy and shows the duplicate toast.
        systemTags.getChildAt(1).performClick();
        systemTags.getChildAt(1).performClick();
        assertEquals("标签重复", ShadowToast.getTextOfLatestToast());
        // Tapping after the chosen tag opens an edit row; the text typed into its EditText becomes
        // a second tag.
        tags.getChildAt(1).performClick();
        assertEquals("重点 [edit]", texts(tags));
        ((EditText) ((ViewGroup) tags.getChildAt(1)).getChildAt(0)).setText("错题");
        // OK stores the tags joined by '*' and brings the note bar back, because there are now
        // tags to show.
        dialog().getWindow().findViewById(R.id.bt_ok).performClick();
        assertEquals("重点*错题", database.getData("默认科目").get(0).getTag());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bottom_note).getVisibility());
        assertEquals("重点 错题", texts(activity.findViewById(R.id.ll_bottom_tag)));

        // The tag manager, opened from the dialog, adds a system tag; the dialog comes back with it
        // (and with the stored tags: what was changed in the dismissed one is not kept).
        activity.findViewById(R.id.iv_bottom_tag).performClick();
        // Kept in a variable because the tag manager closes this dialog, and dialog() then returns
        // a different one.
        AlertDialog tagDialog = dialog();
        ViewGroup seeded = tagDialog.getWindow().findViewById(R.id.fl_tag);
        assertEquals("重点 错题 点击添加", texts(seeded));
        // A first tap on a tag shows its "×" as a separate child, and a second tap on that tag
        // removes it.
        seeded.getChildAt(1).performClick();
        assertEquals("重点 错题 × 点击添加", texts(seeded));
        seeded.getChildAt(1).performClick();
        assertEquals("重点 点击添加", texts(seeded));
        tagDialog.getWindow().findViewById(R.id.tv_tag_manager).performClick();
        assertFalse(tagDialog.isShowing());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The tag manager is started for a result with request code 20, and it finishes with
        // result code 20 too (see below).
        assertEquals(20, started.requestCode);
        TagManagerActivity manager = Robolectric.buildActivity(TagManagerActivity.class, started.intent)
                .setup().get();
        manager.findViewById(R.id.bt_tag).performClick();
        ((EditText) dialog().getWindow().findViewById(R.id.et_lable)).setText("易错");
        dialog().getWindow().findViewById(R.id.bt_ok).performClick();
        manager.onBackPressed();
        assertTrue(manager.isFinishing());
        assertEquals(20, shadowOf(manager).getResultCode());
        // Delivering the result reopens the tag dialog, so dialog() now returns a fresh one with
        // the new system tag last.
        shadowOf(activity).receiveResult(started.intent, shadowOf(manager).getResultCode(), null);
        systemTags = dialog().getWindow().findViewById(R.id.fl_systag);
        assertEquals("试卷 重点 例题 考点 易错", texts(systemTags));
        // The edit row was left open in the first tag dialog; this dialog shows the placeholder.
        systemTags.getChildAt(4).performClick();
        dialog().getWindow().findViewById(R.id.bt_ok).performClick();
        assertEquals("重点*错题*易错", database.getData("默认科目").get(0).getTag());
    }

    @Test
    public void sharesDeletesAndMovesThePhoto() throws Exception {
        Activity activity = open(2, new String[]{"默认科目", "默认科目", "默认科目"},
                new String[]{"n0", "n1", "n2"}, new String[]{"#", "#", "#"});
        PhotoDBManager database = PhotoDBManager.getInstance(activity);
        // Index 2 is the oldest photo, filed at FIRST - 2.
        String last = Environment.getExternalStorageDirectory() + "/XuebaCamera/images/" + (FIRST - 2) + ".jpg";

        activity.findViewById(R.id.iv_top_share).performClick();
        // Sharing starts a chooser that wraps the send intent, whose stream extra is the photo
        // file's Uri.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(last)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.iv_top_change).performClick();
        ListView subjects = dialog().getWindow().findViewById(R.id.lv_select_in_photos);
        // With only one subject in the database, choosing a target subject shows a toast and moves
        // nothing.
        shadowOf(subjects).performItemClick(0);
        assertEquals("无其它科目", ShadowToast.getTextOfLatestToast());
        dialog().getWindow().findViewById(R.id.bt_cancel).performClick();

        // Moving the last photo reopens the pager one back.
        database.insertSubject("数学");
        activity.findViewById(R.id.iv_top_change).performClick();
        AlertDialog change = dialog();
        shadowOf((ListView) change.getWindow().findViewById(R.id.lv_select_in_photos)).performItemClick(0);
        assertEquals("确认要将照片转移到数学吗？", text(dialog().getWindow().getDecorView(), R.id.tv_title));
        dialog().getWindow().findViewById(R.id.bt_ok).performClick();
        assertFalse(change.isShowing());
        // The moved row keeps its file path; only its subject changes.
        assertEquals(last, database.getData("数学").get(0).getUrl());
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("n1", text(activity, R.id.tv_bottom_note));

        // Deleting the first photo reopens the pager on the next one; deleting the only one closes it.
        drag(pager(activity), 50, 200, 250, 0, 5);
        assertEquals("n0", text(activity, R.id.tv_bottom_note));
        activity.findViewById(R.id.iv_top_delete).performClick();
        assertEquals("要删除当前照片吗？", text(dialog().getWindow().getDecorView(), R.id.tv_title));
        dialog().getWindow().findViewById(R.id.bt_ok).performClick();
        assertEquals(0, pager(activity).getCurrentItem());
        assertEquals("n1", text(activity, R.id.tv_bottom_note));
        assertEquals(1, database.getData("默认科目").size());
        final File first = new File(Environment.getExternalStorageDirectory(), "XuebaCamera/images/" + FIRST + ".jpg");
        // The file is removed off the main thread, so the test waits for it instead of checking at
        // once.
        assertTrue(waitThenSettle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !first.exists();
            }
        }));
        // Deleting the only photo left finishes the viewer.
        activity.findViewById(R.id.iv_top_delete).performClick();
        dialog().getWindow().findViewById(R.id.bt_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, database.getData("默认科目").size());
    }

    /**
     * The View overload reads text inside dialog windows, through their decor view.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
