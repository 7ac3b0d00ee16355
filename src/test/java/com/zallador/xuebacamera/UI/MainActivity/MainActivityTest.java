package com.zallador.xuebacamera.UI.MainActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallador.xuebacamera.AppTestBase;
import com.zallador.xuebacamera.Database.PhotoDBManager;
import com.zallador.xuebacamera.Database.PhotoData;
import com.zallador.xuebacamera.R;
import com.zallador.xuebacamera.UI.CustomWidget.WheelView;
import com.zallador.xuebacamera.UI.ImageListViewActivity.ImageListViewActivity;
import com.zallador.xuebacamera.host.CameraStandIn;
import com.zallador.xuebacamera.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen after its start (MainActivityStartTest), driven as a user drives it. */
public class MainActivityTest extends AppTestBase {

    /**
     * The accelerometer has to be registered before start(), so that the activity finds it when it
     * sets up its sensor listener.
     */
    @Test
    public void takePhotoSavesAJpegAndARowRotatedByHowThePhoneIsHeld() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity activity = start();
        ImageView take = activity.findViewById(R.id.iv_take);
        final ImageView thumbnail = activity.findViewById(R.id.iv_pictures);
        final PhotoDBManager db = PhotoDBManager.getInstance(activity);

        // Upright, then tilted towards sideways but within the margin: still upright.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0.3f, 9.8f, 0.5f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{7.2f, 6.6f, 0.5f}).build());
        take.performClick();
        // The second click comes while the first photo is still being saved, and the checks below
        // expect one file, one row and one toast.
        take.performClick();
        // Upright gives a camera rotation of 90; the sideways reading further down gives 0.
        assertEquals(90, shadowOf(cameraParameters()).getRotation());
        waitUntil(true, () -> "拍照完成".equals(ShadowToast.getTextOfLatestToast()) && db.getData("默认科目").size() == 1);
        assertPhotoThumbnail(true, thumbnail);
        File[] files = new File(images()).listFiles();
        assertEquals(1, files.length);
        assertEquals(1, db.getData("默认科目").size());
        assertEquals(1, ShadowToast.shownToastCount());
        // Thirteen digits is a millisecond timestamp.
        assertTrue(files[0].getName().matches("\\d{13}\\.jpg"));
        // Every JPEG starts with the bytes FF D8, so byte 1 being 0xD8 shows that a real JPEG was
        // written.
        assertEquals((byte) 0xD8, Files.readAllBytes(files[0].toPath())[1]);
        PhotoData row = db.getData("默认科目").get(0);
        assertEquals(files[0].getAbsolutePath(), new File(row.getUrl()).getAbsolutePath());
        assertEquals("", row.getNote());
        assertEquals("#", row.getTag());
        assertEquals(row.getUrl(), thumbnail.getTag());

        // Gravity along x means the phone is held sideways.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0.3f, 0.5f}).build());
        take.performClick();
        assertEquals(0, shadowOf(cameraParameters()).getRotation());
        waitUntil(true, () -> db.getData("默认科目").size() == 2);
    }

    @Test
    public void tapOnThePreviewFocusesAndTheCircleFadesOut() {
        MainActivity activity = start();
        SurfaceView preview = activity.findViewById(R.id.sv_preview);
        ImageView circle = activity.findViewById(R.id.iv_focus_circle);

        // A click requests autofocus and shows the "before" circle. Idling delivers the focus
        // callback, which swaps in the result drawable.
        preview.performClick();
        assertTrue(CameraStandIn.current.hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(R.drawable.focus_before, shadowOf(circle.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.focus_succeed, shadowOf(circle.getDrawable()).getCreatedFromResId());
        // At 790 ms the circle is still fully opaque; two seconds later it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(790));
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(1f, circle.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, circle.getVisibility());

        CameraStandIn.focusSucceeds = false;
        preview.performClick();
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(1f, circle.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.foucus_fail, shadowOf(circle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pinchZoomsInAndOutWithinTheCameraRange() {
        MainActivity activity = start();
        SurfaceView preview = activity.findViewById(R.id.sv_preview);
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 100));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 110));
        // Widening from 100 to 110 px raises the zoom to 2, while a further 3 px leaves it at 2.
        assertEquals(2, cameraParameters().getZoom());
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 113));
        assertEquals(2, cameraParameters().getZoom());
        for (int i = 1; i <= 20; i++) {
            preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 110 + 10 * i));
        }
        // The spread keeps growing to 310 px but the zoom stops at 30.
        assertEquals(30, cameraParameters().getZoom());
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 290));
        // Narrowing 20 px from 310 lowers the zoom by 2; shrinking on down to 90 px ends at 0,
        // which is the lower limit.
        assertEquals(28, cameraParameters().getZoom());
        for (int i = 1; i <= 20; i++) {
            preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 290 - 10 * i));
        }
        assertEquals(0, cameraParameters().getZoom());
    }

    @Test
    public void wheelChoiceIsShownAndKeptByTheSecondBackPress() throws Exception {
        PhotoDBManager.getInstance(RuntimeEnvironment.getApplication()).insertSubject("数学");
        PhotoDBManager.getInstance(RuntimeEnvironment.getApplication()).insertSubject("英语");
        String photo = addPhoto("数学", 1600000000000L, "", "#").getPath();
        MainActivity activity = start();
        TextView title = activity.findViewById(R.id.tv_title);
        ImageView thumbnail = activity.findViewById(R.id.iv_pictures);
        WheelView wheel = activity.findViewById(R.id.wv_selector);
        // The wheel shows three rows, so one row is a third of its height.
        int row = wheel.getHeight() / 3;
        assertTrue(row > 0);

        long t = SystemClock.uptimeMillis();
        // The drag starts on the bottom row and moves up row/8 per event, 10 times, lifting after
        // 1.25 rows at 400 ms. With row 100, it goes from y 200 to y 75.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row * 2, 0));
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 10, row * 2 - row * i / 8, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 10, row * 2 - row * 10 / 8, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The wheel snaps to a scroll of exactly one row, which is the second subject, 数学; the
        // title and the thumbnail follow that choice.
        assertEquals(row, wheel.getScrollY());
        assertEquals("数学", title.getText().toString());
        assertEquals(photo, thumbnail.getTag());

        // The first back press only shows a toast. The second finishes the activity and saves the
        // wheel index, 1, under "selectioninmain".
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, activity.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("selectioninmain", -1));

        // A new start reads that index back, showing the same title and the same wheel scroll.
        MainActivity next = start();
        assertEquals("数学", ((TextView) next.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(row, ((WheelView) next.findViewById(R.id.wv_selector)).getScrollY());
    }

    @Test
    public void addSubjectDialogChecksTheNameAndTheSubjectLimit() {
        MainActivity activity = start();
        TextView title = activity.findViewById(R.id.tv_title);
        PhotoDBManager db = PhotoDBManager.getInstance(activity);

        // Rejected in order here: an empty name, six characters against a limit of five, and a
        // name that already exists. A new name is added and becomes the title.
        addSubject(activity, "");
        assertEquals("科目不能为空", ShadowToast.getTextOfLatestToast());
        addSubject(activity, "一二三四五六");
        assertEquals("科目最大长度为5", ShadowToast.getTextOfLatestToast());
        addSubject(activity, "数学");
        assertEquals("数学", title.getText().toString());
        addSubject(activity, "默认科目");
        assertEquals("已存在相同科目", ShadowToast.getTextOfLatestToast());
        // The duplicate adds nothing, and the title changes to that existing subject.
        assertEquals("默认科目", title.getText().toString());
        addSubject(activity, "英语");
        addSubject(activity, "物理");
        // A fourth subject is refused with a toast while "shared" is false.
        assertEquals("分享应用才能解除科目限制哦！", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("默认科目", "数学", "英语"), db.getSubjects());
        assertEquals("英语", title.getText().toString());

        // Setting "shared" in the config preferences lifts the limit.
        activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("shared", true).commit();
        addSubject(activity, "物理");
        assertEquals(Arrays.asList("默认科目", "数学", "英语", "物理"), db.getSubjects());
        assertEquals(db.getSubjects(), wheelItems(activity));
        assertEquals("物理", title.getText().toString());
        WheelView wheel = activity.findViewById(R.id.wv_selector);
        // With rows a third of the height, a scroll of the full height is row index 3, the new
        // fourth subject.
        assertEquals(wheel.getHeight(), wheel.getScrollY());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void thumbnailAndLongPressOpenThePhotoList() {
        MainActivity activity = start();
        // The thumbnail opens the photo list for the current subject with no mode extra and leaves
        // the camera open.
        activity.findViewById(R.id.iv_pictures).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageListViewActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("默认科目", list.getStringExtra("subject"));
        assertFalse(list.hasExtra("mode"));
        assertFalse(CameraStandIn.current.isReleased());

        longPressWheel(activity);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A long press vibrates for 30 ms, opens the list with mode 1 and releases the camera.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        Intent drawer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageListViewActivity.class.getName(), drawer.getComponent().getClassName());
        assertEquals("默认科目", drawer.getStringExtra("subject"));
        assertEquals(1, drawer.getIntExtra("mode", 0));
        assertTrue(CameraStandIn.current.isReleased());
    }

    @Test
    public void screenOffReleasesTheCameraAndScreenOnReopensIt() {
        MainActivity activity = start();
        SurfaceView preview = activity.findViewById(R.id.sv_preview);
        CameraStandIn first = CameraStandIn.current;
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isReleased());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, CameraStandIn.current);
        assertTrue(CameraStandIn.current.isPreviewing());
        assertSame(preview.getHolder(), CameraStandIn.current.getPreviewDisplay());
    }

    @Test
    public void screenOnBehindThePhotoListKeepsTheCameraClosedUntilTheScreenIsBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SurfaceView preview = controller.get().findViewById(R.id.sv_preview);
        Host.showSurface(preview);
        longPressWheel(controller.get());
        CameraStandIn released = CameraStandIn.current;
        // While the activity is stopped and its surface hidden, a screen-on broadcast must not
        // open a camera, so the released instance is still current.
        controller.pause().stop();
        Host.hideSurface(preview);
        controller.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        controller.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(released, CameraStandIn.current);

        // A camera only comes back after restart, resume and a new surface.
        controller.restart().resume();
        Host.showSurface(preview);
        assertNotSame(released, CameraStandIn.current);
        assertTrue(CameraStandIn.current.isPreviewing());
    }

    /**
     * Shows the surface and idles so the camera is previewing before any test acts.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.showSurface((SurfaceView) activity.findViewById(R.id.sv_preview));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Camera.Parameters cameraParameters() {
        return ReflectionHelpers.callInstanceMethod(CameraStandIn.current, "getParameters");
    }

    private static void longPressWheel(MainActivity activity) {
        WheelView wheel = activity.findViewById(R.id.wv_selector);
        long t = SystemClock.uptimeMillis();
        // Holds a finger on the middle row without lifting it. Idling 100 ms past the system
        // long-press timeout lets the long press fire.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, wheel.getHeight() / 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    }

    private static void addSubject(MainActivity activity, String name) {
        // rl_down opens the add dialog. The name goes into et_lable, OK confirms, and idling runs
        // whatever the confirmation posts.
        activity.findViewById(R.id.rl_down).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_lable)).setText(name);
        dialog.findViewById(R.id.bt_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers on a vertical line, distance apart; one finger for ACTION_DOWN. */
    private static MotionEvent touch(int action, int pointers, float distance) {
        // The fingers share x 100 and differ only in y, so distance is their vertical gap.
        return fingers(action, pointers, 100, 100, 0, distance);
    }

    /** The subjects the wheel shows, without its blank rows. */
    static List<String> wheelItems(MainActivity activity) {
        // The wheel's first child holds one TextView per row; rows with empty text are padding, so
        // they are skipped.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.wv_selector)).getChildAt(0);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            String text = ((TextView) rows.getChildAt(i)).getText().toString();
            if (!text.isEmpty()) {
                items.add(text);
            }
        }
        return items;
    }

    private static String images() {
        return Environment.getExternalStorageDirectory() + "/XuebaCamera/images/";
    }
}
