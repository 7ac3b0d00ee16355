/*
 * Exercises the photo list screen end to end under Robolectric. Photos are filed with addPhoto,
 * and the activity is started with the extras MainActivity sends. The grid, drawer, dialogs and
 * popup are then driven through their views, with the main looper idled after each step. Results
 * are read back from views, from PhotoDBManager and from the config preferences. Grid cells are
 * found by row position and column through fixed child indexes of the cell layout. The dialog,
 * toast and popup helpers all read the latest one shown, so each step must act on what the step
 * before it just opened.
 */
package com.zallador.xuebacamera.UI.ImageListViewActivity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.zallador.xuebacamera.AppTestBase;
import com.zallador.xuebacamera.Database.PhotoDBManager;
import com.zallador.xuebacamera.Database.PhotoData;
import com.zallador.xuebacamera.ImageListView.ImageItemData;
import com.zallador.xuebacamera.ImageListView.ImageListView;
import com.zallador.xuebacamera.ImageListView.ImageLoader;
import com.zallador.xuebacamera.R;
import com.zallador.xuebacamera.UI.ConfigActivity.ConfigActivity;
import com.zallador.xuebacamera.UI.ConfigActivity.TagManagerActivity;
import com.zallador.xuebacamera.UI.ImageViewerActivity.ViewerActivity;
import com.zallador.xuebacamera.UI.MainActivity.MainActivity;
import com.zallador.xuebacamera.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageListViewActivityTest extends AppTestBase {

    /**
     * Photos go under this subject by default, and the drawer brings it back when the last subject
     * is deleted.
     */
    private static final String DEFAULT = "默认科目";
    /** 2017-01-01 10:00 in Shanghai (a Sunday), the next day, and the day before. */
    private static final long DAY1 = 1483236000000L;
    /**
     * Photos one day apart land in separate day rows. Within a day, photos are offset by whole
     * seconds, which sets their newest-first order in the grid.
     */
    private static final long DAY2 = DAY1 + 86400000L;
    private static final long DAY0 = DAY1 - 86400000L;

    private PhotoDBManager db() {
        return PhotoDBManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Starts the photo list with the extras MainActivity sends; drawer true is its long-press mode 1. */
    private ImageListViewActivity start(String subject, boolean drawer) {
        // Without drawer the mode extra is left out altogether, not set to another value.
        Bundle bundle = new Bundle();
        bundle.putString("subject", subject);
        if (drawer) {
            bundle.putInt("mode", 1);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageListViewActivity.class).putExtras(bundle);
        // setup takes the activity through create, start, resume and its first layout. The idle
        // after it lets posted work reach the grid before any cell is read.
        ImageListViewActivity activity = Robolectric.buildActivity(ImageListViewActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the window system does while the drawer slides: frames drawn as the clock runs. */
    private static void frames(ImageListViewActivity a) {
        // The canvas matches the 320 px screen width assumed by the thumbnail size check. Sixty
        // frames of 16 ms give a sliding drawer about a second to come to rest.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    private static String title(ImageListViewActivity a) {
        return ((TextView) a.findViewById(R.id.tv_toolbar_title)).getText().toString();
    }

    private static void click(ImageListViewActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static ViewGroup row(ImageListViewActivity a, int position) {
        ListView list = a.findViewById(R.id.imageListView);
        // A ListView's children are only its laid-out rows, so the adapter position is shifted by
        // the first visible one. A row that is scrolled out gives null.
        return (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static FrameLayout cell(ImageListViewActivity a, int position, int column) {
        // Columns are the children of the row's item_grid, left to right in newest-first order.
        return (FrameLayout) ((ViewGroup) row(a, position).findViewById(R.id.item_grid)).getChildAt(column);
    }

    private static String url(FrameLayout cell) {
        // Child 0 of a cell is the thumbnail ImageView, and its tag holds the photo's file path.
        return (String) cell.getChildAt(0).getTag();
    }

    private static TextView tagView(FrameLayout cell) {
        // Child 2 of a cell wraps the view that shows the photo's first tag, and child 3 is the
        // note icon.
        return (TextView) ((ViewGroup) cell.getChildAt(2)).getChildAt(0);
    }

    private static View checkBox(FrameLayout cell) {
        // Child 4 of a cell wraps the selection check box.
        return ((ViewGroup) cell.getChildAt(4)).getChildAt(0);
    }

    private static void tap(View view) {
        view.performClick();
        idle();
    }

    private static int firstRowCount(ImageListViewActivity a) {
        // The tests read imageCount of the first adapter item as the number of photos in the
        // newest day row.
        return ((ImageItemData) ((ListView) a.findViewById(R.id.imageListView)).getAdapter().getItem(0)).imageCount;
    }

    private static String rowTitle(ImageListViewActivity a, int position) {
        TextView title = row(a, position).findViewById(R.id.title);
        // Only the first row of a day shows the title. A row that continues the same day leaves it
        // not VISIBLE, and this helper reports that as null.
        return title.getVisibility() == View.VISIBLE ? title.getText().toString() : null;
    }

    private static AlertDialog dialog() {
        // Robolectric keeps the latest dialog shown even after it is dismissed, so tests check
        // isShowing wherever that matters.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogTitle() {
        return ((TextView) dialog().findViewById(R.id.tv_title)).getText().toString();
    }

    private static void dialogClick(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    private static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void popupClick(int id) {
        // This reads the latest popup recorded by the application shadow, so toolbar icon 3 must
        // have opened the popup first.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    private static void longPress(FrameLayout cell) {
        // performLongClick calls the cell's long-click handling directly, without any touch
        // sequence.
        cell.performLongClick();
        idle();
    }

    private static View drawerRow(ImageListViewActivity a, String subject) {
        ListView menu = a.findViewById(R.id.lv_left_menu);
        // Only laid-out rows are searched. A subject scrolled out of the drawer's list is reported
        // as null, the same as one never added.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (subject.equals(((TextView) row.findViewById(R.id.tv_subject_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static String drawerDetail(ImageListViewActivity a, String subject) {
        return ((TextView) drawerRow(a, subject).findViewById(R.id.subject_detail)).getText().toString();
    }

    private static void addSubject(ImageListViewActivity a, String name) {
        // This goes through the same add dialog a user would, so a refused name shows a toast
        // instead of being stored.
        click(a, R.id.tv_left_add_subject);
        type(R.id.et_lable, name);
        dialogClick(R.id.bt_ok);
    }

    // Rows of the subject's photos by day, newest first, with day titles, note icon, first
    // tag, ImageLoader thumbnails and the pinned header pushed up by the next day's title.
    @Test
    public void gridGroupsPhotosByDayNewestFirstUnderAPinnedHeader() throws Exception {
        // The single DAY2 photo forms row 0 alone, with its first stored tag shown on the cell.
        addPhoto(DEFAULT, DAY2, "", "试卷*重点");
        // The nine DAY1 photos fill rows of 4, 4 and 1, so that day spans rows 1 to 3 and only row
        // 1 has a title.
        for (int i = 0; i < 9; i++) {
            // Only the newest DAY1 photo has a note, so only its cell shows the note icon.
            addPhoto(DEFAULT, DAY1 + i * 1000, i == 8 ? "笔记" : "", "#");
        }
        for (int i = 0; i < 4; i++) {
            addPhoto(DEFAULT, DAY0 + i * 1000, "", "#");
        }
        // This photo falls inside DAY1 but belongs to another subject, so it must not appear in
        // this grid.
        addPhoto("数学", DAY1 + 500, "", "#");
        ImageListViewActivity a = start(DEFAULT, false);

        assertEquals(DEFAULT, title(a));
        // The rows are 1 for DAY2, 3 for DAY1's nine photos at four per row, and 1 for DAY0's four
        // photos, giving 5 in all.
        assertEquals(5, ((ListView) a.findViewById(R.id.imageListView)).getAdapter().getCount());
        assertEquals("2017年01月02日 星期一", rowTitle(a, 0));
        assertEquals("2017年01月01日 星期日", rowTitle(a, 1));
        assertEquals(null, rowTitle(a, 2));
        FrameLayout newest = cell(a, 1, 0);
        // Newest comes first within a day, so row 1 starts with DAY1 + 8000 and its fourth column
        // holds DAY1 + 5000.
        assertTrue(url(newest).endsWith("/" + (DAY1 + 8000) + ".jpg"));
        assertTrue(url(cell(a, 1, 3)).endsWith("/" + (DAY1 + 5000) + ".jpg"));
        assertEquals(View.VISIBLE, cell(a, 2, 3).getVisibility());
        // Row 0 holds only one photo, so its unused columns are GONE rather than left blank.
        assertEquals(View.GONE, cell(a, 0, 1).getVisibility());
        assertEquals(View.VISIBLE, newest.getChildAt(3).getVisibility());
        assertEquals(View.INVISIBLE, cell(a, 1, 1).getChildAt(3).getVisibility());
        TextView firstTag = (TextView) tagView(cell(a, 0, 0));
        assertEquals(View.VISIBLE, firstTag.getVisibility());
        assertEquals("试卷", firstTag.getText().toString());
        // A stored tag of '#' shows no tag on the cell.
        assertEquals(View.INVISIBLE, tagView(newest).getVisibility());

        // Passing false keeps the looper clock still while the loader's threads decode the
        // thumbnail.
        assertPhotoThumbnail(false, (ImageView) newest.getChildAt(0));

        ImageListView list = a.findViewById(R.id.imageListView);
        // The pinned header is a private field of ImageListView, so it is read by reflection.
        TextView header = ReflectionHelpers.getField(list, "headerView");
        assertEquals("2017年01月02日 星期一", header.getText().toString());
        assertEquals(0, header.getTop());
        // The list scrolls until only half a header height of row 0 is left on screen. The header
        // still names row 0's day, but the next title has pushed it up by the other half, to
        // overlap - height.
        int overlap = header.getHeight() / 2;
        list.scrollListBy(row(a, 0).getBottom() - overlap);
        assertEquals("2017年01月02日 星期一", header.getText().toString());
        assertEquals(overlap - header.getHeight(), header.getTop());
        // One pixel past the overlap scrolls row 0 out entirely. The header then switches to row
        // 1's day and returns to top 0.
        list.scrollListBy(overlap + 1);
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals("2017年01月01日 星期日", header.getText().toString());
        assertEquals(0, header.getTop());
    }

    // A photo whose file is gone keeps its cell, and its thumbnail load ends without an
    // error on the loader's thread while the other photo's thumbnail shows.
    @Test
    public void aPhotoWhoseFileIsGoneEndsItsThumbnailLoadWithoutAnError() throws Exception {
        addPhoto(DEFAULT, DAY1, "", "#");
        // Only the file is deleted and the database row stays, so the grid still makes a cell for
        // this photo.
        assertTrue(addPhoto(DEFAULT, DAY1 + 1000, "", "#").delete());
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Errors thrown on the loader's threads go to the default handler rather than to the test
        // thread. They are collected here and checked after the handler is restored.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        try {
            ImageListViewActivity a = start(DEFAULT, false);
            // Newest comes first, so cell 0 is the photo whose file is missing and cell 1 is the
            // one still on disk.
            assertEquals(View.VISIBLE, cell(a, 0, 0).getVisibility());
            assertPhotoThumbnail(false, (ImageView) cell(a, 0, 1).getChildAt(0));
            ThreadPoolExecutor pool = (ThreadPoolExecutor) ImageLoader.getInstance(a).getImageThreadPool();
            // This waits until both thumbnail tasks have completed with no task active, or until
            // an error arrives, whichever comes first.
            runUntil(false, () -> !errors.isEmpty() || pool.getCompletedTaskCount() >= 2 && pool.getActiveCount() == 0);
            // The pause gives an error raised as a task finishes time to reach the collecting
            // handler before it is swapped back.
            Thread.sleep(100);
        } finally {
            // The handler is restored in finally so later tests keep the original one even when an
            // assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(new ArrayList<Throwable>(), errors);
    }

    // The drawer lists the subjects with their counts, a tap shows one, and the sort
    // button's drag list stores the order of a drop.
    @Test
    public void drawerListsSubjectsSwitchesAndSorts() throws Exception {
        addPhoto(DEFAULT, DAY1, "", "#");
        addPhoto(DEFAULT, DAY1 + 1000, "", "#");
        // insertSubject adds a subject with no photos, which is why 语文 below counts 0.
        db().insertSubject("数学");
        addPhoto("数学", DAY2, "", "#");
        db().insertSubject("语文");
        ImageListViewActivity a = start(DEFAULT, true);
        ListView menu = a.findViewById(R.id.lv_left_menu);
        DrawerLayout drawer = a.findViewById(R.id.dl_left);
        // Child 1 of the DrawerLayout is the drawer panel.
        assertTrue(drawer.isDrawerOpen(drawer.getChildAt(1)));
        assertEquals("共2张照片", drawerDetail(a, DEFAULT));
        assertEquals("共1张照片", drawerDetail(a, "数学"));
        assertEquals("共0张照片", drawerDetail(a, "语文"));

        click(a, R.id.rv_button_sort);
        assertEquals("排序", title(a));
        DragSortListView dragList = a.findViewById(R.id.dslv_left);
        assertEquals(View.VISIBLE, dragList.getVisibility());
        assertEquals(View.GONE, menu.getVisibility());
        // The drop listener is taken from the private field by reflection and called directly, in
        // place of a real drag.
        DragSortListView.DropListener drop = ReflectionHelpers.getField(dragList, "mDropListener");
        // Moving item 0 to position 2 turns DEFAULT, 数学, 语文 into 数学, 语文, DEFAULT. The database
        // holds that order as soon as the drop returns.
        drop.drop(0, 2);
        assertEquals(Arrays.asList("数学", "语文", DEFAULT), db().getSubjects());
        click(a, R.id.rv_button_sort);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.GONE, dragList.getVisibility());

        View row = drawerRow(a, "数学");
        // performItemClick calls the item listener as a tap on that row would.
        menu.performItemClick(row, menu.getPositionForView(row), 0);
        // The drawer closes by animation, so frames must run before its state is checked.
        frames(a);
        assertFalse(drawer.isDrawerOpen(drawer.getChildAt(1)));
        assertEquals("数学", title(a));
        assertTrue(url(cell(a, 0, 0)).endsWith("/" + DAY2 + ".jpg"));
        // With the drawer closed, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // Adding a subject follows the camera screen's rules.
    @Test
    public void drawerAddFollowsTheSubjectRules() {
        ImageListViewActivity a = start(DEFAULT, true);
        addSubject(a, "");
        assertEquals("科目不能为空", toast());
        // Six characters exceed the five-character limit.
        addSubject(a, "一二三四五六");
        assertEquals("科目最大长度为5", toast());
        addSubject(a, DEFAULT);
        assertEquals("已存在相同科目", toast());
        addSubject(a, "数学");
        addSubject(a, "语文");
        assertEquals(Arrays.asList(DEFAULT, "数学", "语文"), db().getSubjects());
        assertEquals("共0张照片", drawerDetail(a, "语文"));
        // A fourth subject is refused while the shared flag is absent.
        // sharingTheAppLiftsTheSubjectLimit shows the same add succeeding once it is set.
        addSubject(a, "英语");
        assertEquals("分享应用才能解除科目限制哦！", toast());
        assertEquals(3, db().getSubjects().size());
        assertEquals(null, drawerRow(a, "英语"));
        // With the drawer open, back closes the drawer and the activity keeps running.
        a.onBackPressed();
        frames(a);
        DrawerLayout drawer = a.findViewById(R.id.dl_left);
        assertFalse(drawer.isDrawerOpen(drawer.getChildAt(1)));
        assertFalse(a.isFinishing());
    }

    // A long press enters edit mode; rename keeps the rules and moves the photos, delete
    // takes the photos and their files, and the default subject returns when none is left.
    @Test
    public void drawerEditRenamesAndDeletesSubjects() throws Exception {
        File photo = addPhoto(DEFAULT, DAY1, "", "#");
        addPhoto(DEFAULT, DAY1 + 1000, "", "#");
        db().insertSubject("数学");
        ImageListViewActivity a = start(DEFAULT, true);
        ListView menu = a.findViewById(R.id.lv_left_menu);
        // The long-click listener is invoked directly on the first row. That enters edit mode and
        // shows the row's rename and delete options.
        menu.getOnItemLongClickListener().onItemLongClick(menu, menu.getChildAt(0), 0, 0);
        idle();
        assertEquals(View.VISIBLE, drawerRow(a, DEFAULT).findViewById(R.id.ll__list_item_option).getVisibility());

        drawerRow(a, DEFAULT).findViewById(R.id.tv_list_item_rename).performClick();
        idle();
        assertEquals("重命名科目", dialogTitle());
        // Ok on the empty field is refused first. The dialog stays open, so the next attempts
        // reuse it.
        dialogClick(R.id.bt_ok);
        assertEquals("科目不能为空", toast());
        type(R.id.et_lable, "一二三四五六");
        dialogClick(R.id.bt_ok);
        assertEquals("科目最大长度为5", toast());
        type(R.id.et_lable, "数学");
        dialogClick(R.id.bt_ok);
        // Renaming to a subject that already exists is refused with its own message.
        assertEquals("科目不能出现相同", toast());
        type(R.id.et_lable, "物理");
        dialogClick(R.id.bt_ok);
        assertFalse(dialog().isShowing());
        // The renamed subject keeps its place in the order, and both of its photos move with it.
        assertEquals(Arrays.asList("物理", "数学"), db().getSubjects());
        assertEquals(2, db().getData("物理").size());
        assertEquals("共2张照片", drawerDetail(a, "物理"));

        drawerRow(a, "物理").findViewById(R.id.tv_list_item_delete).performClick();
        idle();
        // Confirming the delete removes the subject and its rows at once, but the photo files are
        // deleted later, so the file check waits.
        dialogClick(R.id.bt_ok);
        assertEquals(Arrays.asList("数学"), db().getSubjects());
        assertEquals(0, db().getData("物理").size());
        final File file = photo;
        // Passing false lets the deleting thread run while the looper clock stands still.
        waitUntil(false, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !file.exists();
            }
        });
        drawerRow(a, "数学").findViewById(R.id.tv_list_item_delete).performClick();
        idle();
        dialogClick(R.id.bt_ok);
        // Deleting the last subject brings DEFAULT back and selects it. The grid is left empty,
        // with no pinned header.
        assertEquals(Arrays.asList(DEFAULT), db().getSubjects());
        assertEquals(DEFAULT, title(a));
        assertNotNull(drawerRow(a, DEFAULT));
        ImageListView list = a.findViewById(R.id.imageListView);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse((Boolean) ReflectionHelpers.getField(list, "headerVisible"));
    }

    // A long press starts selecting, taps count, unchecking the last leaves selection, the
    // toolbar's delete removes rows and files, and cancel and back leave selection.
    @Test
    public void selectionCountsAndDeletesPhotos() throws Exception {
        final File oldest = addPhoto(DEFAULT, DAY1, "", "#");
        File middle = addPhoto(DEFAULT, DAY1 + 1000, "", "#");
        final File newest = addPhoto(DEFAULT, DAY1 + 2000, "", "#");
        ImageListViewActivity a = start(DEFAULT, false);

        // A long press selects the pressed cell, puts the count in the title and shows check boxes
        // on the other cells.
        longPress(cell(a, 0, 0));
        assertEquals("1项", title(a));
        assertEquals(View.VISIBLE, checkBox(cell(a, 0, 1)).getVisibility());
        tap(cell(a, 0, 1));
        assertEquals("2项", title(a));
        tap(cell(a, 0, 1));
        assertEquals("1项", title(a));
        // Unchecking the last selected cell leaves selection, so the subject title returns and the
        // check boxes hide.
        tap(cell(a, 0, 0));
        assertEquals(DEFAULT, title(a));
        assertEquals(View.INVISIBLE, checkBox(cell(a, 0, 1)).getVisibility());

        longPress(cell(a, 0, 0));
        tap(cell(a, 0, 2));
        assertEquals("2项", title(a));
        // In selection mode toolbar icon 2 is delete, and it asks for confirmation first.
        click(a, R.id.iv_toolbar_icon2);
        assertEquals("要删除所选内容吗？", dialogTitle());
        dialogClick(R.id.bt_ok);
        assertEquals(DEFAULT, title(a));
        List<PhotoData> left = db().getData(DEFAULT);
        assertEquals(1, left.size());
        // Cells 0 and 2 were the newest and oldest photos, so only the middle one stays.
        assertEquals(middle.getPath(), left.get(0).getUrl());
        waitUntil(false, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !oldest.exists() && !newest.exists();
            }
        });
        assertTrue(middle.exists());

        longPress(cell(a, 0, 0));
        assertEquals("1项", title(a));
        // In selection mode toolbar icon 1 cancels the selection.
        click(a, R.id.iv_toolbar_icon1);
        assertEquals(DEFAULT, title(a));
        longPress(cell(a, 0, 0));
        // Back during selection only leaves selection and does not finish the activity.
        a.onBackPressed();
        idle();
        assertEquals(DEFAULT, title(a));
        assertFalse(a.isFinishing());
    }

    // The popup's first button tags the selected photos through the add_tag dialog.
    @Test
    public void tagDialogStoresTypedAndSystemTags() throws Exception {
        addPhoto(DEFAULT, DAY1, "", "试卷");
        addPhoto(DEFAULT, DAY1 + 1000, "", "#");
        // Eleven system tags are too many for one line, so the system tag flow wraps onto a second
        // row.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
                .putString("sysTag", "试卷*重点*例题*考点*错题*难题*选择题*填空题*计算题*证明题*应用题").commit();
        ImageListViewActivity a = start(DEFAULT, false);
        longPress(cell(a, 0, 0));
        // Toolbar icon 3 opens the popup, and its first button opens the tag dialog for the
        // selected photos.
        click(a, R.id.iv_toolbar_icon3);
        popupClick(R.id.rv_popmenu_button1);

        // tv_tag_manager hides the tag dialog and starts the tag manager with request code 20.
        dialogClick(R.id.tv_tag_manager);
        ShadowActivity.IntentForResult manager = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(20, manager.requestCode);
        assertEquals(TagManagerActivity.class.getName(), manager.intent.getComponent().getClassName());
        AlertDialog first = dialog();
        assertFalse(first.isShowing());
        // A result for request 20 makes a new tag dialog, so tags edited in the manager appear in
        // it.
        shadowOf(a).receiveResult(manager.intent, 20, null);
        idle();
        assertTrue(dialog() != first && dialog().isShowing());

        FlowLayout tags = (FlowLayout) dialog().findViewById(R.id.fl_tag);
        FlowLayout systemTags = (FlowLayout) dialog().findViewById(R.id.fl_systag);
        // Child 0 starts as the placeholder. A tap puts an edit row in its place, with the
        // EditText as that row's child 0.
        TextView placeholder = (TextView) tags.getChildAt(0);
        assertEquals("点击添加", placeholder.getText().toString());
        placeholder.performClick();
        EditText input = (EditText) ((ViewGroup) tags.getChildAt(0)).getChildAt(0);
        input.setText("abc");
        // Enter commits the typed tag. The placeholder comes back behind it, in the last position.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("abc", "点击添加"), texts(tags));
        placeholder.performClick();
        input.setText("abc");
        ((ViewGroup) tags.getChildAt(1)).getChildAt(1).performClick();
        assertEquals("标签重复", toast());
        assertEquals(11, systemTags.getChildCount());
        // A tap on a system tag adds it to the chosen tags. The second tap is checked after
        // ShadowToast.reset, so the earlier duplicate toast cannot satisfy the assertion.
        systemTags.getChildAt(0).performClick();
        ShadowToast.reset();
        systemTags.getChildAt(0).performClick();
        assertEquals("标签重复", toast());
        systemTags.getChildAt(1).performClick();
        assertEquals(Arrays.asList("abc", "试卷", "重点", "点击添加"), texts(tags));
        // Layout runs on this idle. Afterwards the four chosen items share one line, each one
        // starting at or after the right edge of the one before.
        idle();
        for (int i = 1; i < 4; i++) {
            assertTrue(tags.getChildAt(i).getLeft() >= tags.getChildAt(i - 1).getRight());
            assertEquals(tags.getChildAt(0).getTop(), tags.getChildAt(i).getTop());
        }
        View lastSystemTag = systemTags.getChildAt(10);
        assertTrue(lastSystemTag.getTop() >= systemTags.getChildAt(0).getBottom());
        // FlowLayout's height is the sum of its row heights plus padding, and here it ends exactly
        // at the bottom of the wrapped last tag.
        assertEquals(lastSystemTag.getBottom(), systemTags.getHeight());

        placeholder.performClick();
        // The first DEL in the empty edit row marks the last chosen tag by adding ' ×'. The second
        // DEL removes it, leaving abc, 试卷 and the edit row.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("重点 ×", ((TextView) tags.getChildAt(2)).getText().toString());
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(3, tags.getChildCount());
        dialogClick(R.id.bt_ok);
        // Chosen tags are stored joined by '*', and the cell shows the first of them.
        assertEquals("abc*试卷", db().getData(DEFAULT).get(0).getTag());
        assertEquals(DEFAULT, title(a));
        assertEquals("abc", tagView(cell(a, 0, 0)).getText().toString());

        longPress(cell(a, 0, 1));
        click(a, R.id.iv_toolbar_icon3);
        popupClick(R.id.rv_popmenu_button1);
        // The edit row left open in the last dialog is gone: a system tag goes in, then out again.
        ((FlowLayout) dialog().findViewById(R.id.fl_systag)).getChildAt(0).performClick();
        FlowLayout chosen = (FlowLayout) dialog().findViewById(R.id.fl_tag);
        chosen.getChildAt(0).performClick();
        chosen.getChildAt(0).performClick();
        dialogClick(R.id.bt_ok);
        // With every tag taken out again, the photo's stored tag is '#'.
        assertEquals("#", db().getData(DEFAULT).get(1).getTag());
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A child that is not a TextView is the open edit row, and it is listed as 'input'.
            texts.add(child instanceof TextView ? ((TextView) child).getText().toString() : "input");
        }
        return texts;
    }

    // The popup's second button moves the selected photos, the third shares them.
    @Test
    public void selectedPhotosMoveToAnotherSubjectAndShare() throws Exception {
        addPhoto(DEFAULT, DAY1, "", "#");
        File shared = addPhoto(DEFAULT, DAY1 + 1000, "", "#");
        ImageListViewActivity a = start(DEFAULT, false);
        longPress(cell(a, 0, 1));
        click(a, R.id.iv_toolbar_icon3);
        // Button 2 opens the list of target subjects. Even with no other subject the list has one
        // row, and that row only answers with a toast.
        popupClick(R.id.rv_popmenu_button2);
        ListView targets = (ListView) dialog().findViewById(R.id.lv_select_in_photos);
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        assertEquals("无其它科目", toast());
        // Cancelling the dialog also leaves selection, so the subject title shows again.
        dialogClick(R.id.bt_cancel);
        assertEquals(DEFAULT, title(a));

        db().insertSubject("数学");
        longPress(cell(a, 0, 1));
        click(a, R.id.iv_toolbar_icon3);
        popupClick(R.id.rv_popmenu_button2);
        targets = (ListView) dialog().findViewById(R.id.lv_select_in_photos);
        assertEquals("数学", ((TextView) targets.getAdapter().getView(0, null, targets)).getText().toString());
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        idle();
        // Picking a subject asks for confirmation, and the subject's name is put into the dialog
        // title.
        assertEquals("确认要将照片转移到数学吗？", dialogTitle());
        dialogClick(R.id.bt_ok);
        assertEquals(1, db().getData("数学").size());
        assertEquals(1, db().getData(DEFAULT).size());
        assertEquals(DEFAULT, title(a));

        // The move took the older photo, so cell 0 is now the photo that was kept, and that is the
        // one shared next.
        longPress(cell(a, 0, 0));
        click(a, R.id.iv_toolbar_icon3);
        popupClick(R.id.rv_popmenu_button3);
        // Sharing wraps an ACTION_SEND_MULTIPLE intent in a chooser. The selected photos go in
        // EXTRA_STREAM as file URIs.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(shared)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(DEFAULT, title(a));
    }

    // In a search result: unchecking the last returns to the result, and deleting the only
    // result falls back to the subject.
    @Test
    public void selectionInASearchResultReturnsToIt() throws Exception {
        addPhoto(DEFAULT, DAY1, "函数", "#");
        addPhoto(DEFAULT, DAY1 + 1000, "", "#");
        ImageListViewActivity a = start(DEFAULT, false);
        click(a, R.id.iv_toolbar_icon1);
        type(R.id.et_search, "函数");
        dialogClick(R.id.bt_ok);
        // Selection can start inside a search result as well as in the subject's grid.
        longPress(cell(a, 0, 0));
        assertEquals("1项", title(a));
        tap(cell(a, 0, 0));
        // Unchecking the last photo returns to the search result's title, not to the subject's.
        assertEquals("\"函数\"的筛选结果", title(a));
        longPress(cell(a, 0, 0));
        click(a, R.id.iv_toolbar_icon2);
        dialogClick(R.id.bt_ok);
        // Deleting the only match empties the search, so the grid falls back to the subject and
        // its one remaining photo.
        assertEquals(DEFAULT, title(a));
        assertEquals(1, firstRowCount(a));
    }

    // Coming back from another screen reloads the grid; a search that now finds nothing falls back
    // to the subject.
    @Test
    public void resumingReloadsTheGridAndTheSearch() throws Exception {
        addPhoto(DEFAULT, DAY1, "函数", "#");
        addPhoto(DEFAULT, DAY1 + 1000, "", "#");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageListViewActivity.class).putExtra("subject", DEFAULT);
        ActivityController<ImageListViewActivity> controller = Robolectric.buildActivity(ImageListViewActivity.class, intent).setup();
        ImageListViewActivity a = controller.get();
        idle();
        // This changes the database behind the running activity. Only the pause and resume below
        // make the grid show the change.
        db().addTag(DEFAULT, db().getData(DEFAULT).get(0).getUrl(), "考点");
        controller.pause().resume();
        idle();
        assertEquals("考点", tagView(cell(a, 0, 0)).getText().toString());

        click(a, R.id.iv_toolbar_icon1);
        type(R.id.et_search, "函数");
        dialogClick(R.id.bt_ok);
        assertEquals(1, firstRowCount(a));
        // addNote with empty text means the search no longer finds anything when the list reloads.
        db().addNote(DEFAULT, db().getData(DEFAULT).get(1).getUrl(), "");
        controller.pause().resume();
        idle();
        assertEquals(DEFAULT, title(a));
        // Both photos are on DAY1, so after the fallback the first row counts 2.
        assertEquals(2, firstRowCount(a));
    }

    // Search by note or by tag, in this subject or in all; a photo opened from a tag search
    // keeps all of its stored tags, and the dialog shows the scope the next search uses.
    @Test
    public void searchByNoteAndByTagInSubjectOrAll() throws Exception {
        addPhoto(DEFAULT, DAY1, "函数图像", "试卷*重点");
        addPhoto("数学", DAY1 + 1000, "", "重点");
        addPhoto(DEFAULT, DAY1 + 2000, "函数", "#");
        addPhoto(DEFAULT, DAY1 + 3000, "", "#");
        ImageListViewActivity a = start(DEFAULT, false);

        click(a, R.id.iv_toolbar_icon1);
        // An empty search text is refused with a toast.
        dialogClick(R.id.bt_ok);
        assertEquals("筛选不能为空", toast());
        type(R.id.et_search, "函数");
        dialogClick(R.id.bt_ok);
        assertEquals("\"函数\"的筛选结果", title(a));
        // Both DEFAULT photos whose notes contain the text match, so notes are matched by
        // substring.
        assertEquals(2, firstRowCount(a));
        // While a result is shown, icon 1 clears the search instead of opening the dialog.
        click(a, R.id.iv_toolbar_icon1);
        assertEquals(DEFAULT, title(a));
        assertEquals(3, firstRowCount(a));

        click(a, R.id.iv_toolbar_icon1);
        // rb_tag switches to searching by tag and shows the tag flow. A tap on a tag copies it
        // into the search field.
        dialogClick(R.id.rb_tag);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.rl_tag).getVisibility());
        ((ViewGroup) dialog().findViewById(R.id.fl_tag)).getChildAt(1).performClick();
        assertEquals("重点", ((EditText) dialog().findViewById(R.id.et_search)).getText().toString());
        // After this toggle the search also finds the 数学 photo, giving the two photos the viewer
        // receives below.
        dialogClick(R.id.cb_subject);
        dialogClick(R.id.bt_ok);
        assertEquals("\"重点\"的筛选结果", title(a));
        cell(a, 0, 0).performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        List<PhotoData> photos = (List<PhotoData>) viewer.getSerializableExtra("list");
        assertEquals(2, photos.size());
        // Photos passed to the viewer keep their full stored tag string, not only the tag that
        // matched.
        assertEquals("试卷*重点", photos.get(0).getTag());
        assertEquals("数学", photos.get(1).getSubject());
        assertEquals("重点", photos.get(1).getTag());

        // Back from a search result returns to the subject without finishing the activity.
        a.onBackPressed();
        idle();
        assertEquals(DEFAULT, title(a));
        assertEquals(3, firstRowCount(a));

        click(a, R.id.iv_toolbar_icon1);
        // The box shows unchecked here. After the same toggle as before, the search finds only the
        // DEFAULT photo instead of both.
        assertFalse(((CheckBox) dialog().findViewById(R.id.cb_subject)).isChecked());
        dialogClick(R.id.rb_tag);
        dialogClick(R.id.cb_subject);
        type(R.id.et_search, "重点");
        dialogClick(R.id.bt_ok);
        assertEquals(1, firstRowCount(a));
    }

    // A search in all subjects gives each found photo the subject it is filed under.
    @Test
    public void searchResultsKeepTheirStoredSubject() throws Exception {
        addPhoto("数学", DAY1, "函数", "试卷*重点");
        // Even though both searches are given DEFAULT and false, the found photo still reports its
        // own subject, 数学.
        assertEquals("数学", db().searchNote("函数", DEFAULT, false).get(0).getSubject());
        assertEquals("数学", db().searchTag("重", DEFAULT, false).get(0).getSubject());
    }

    // The drawer's setting button opens ConfigActivity, which opens the tag manager.
    @Test
    public void settingButtonLeadsToTheTagManager() {
        ImageListViewActivity a = start(DEFAULT, true);
        click(a, R.id.rv_button_setting);
        Intent config = shadowOf(a).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
        // Each screen is built from the intent the one before it started, so the chain is followed
        // without a real activity stack.
        ConfigActivity settings = Robolectric.buildActivity(ConfigActivity.class, config).setup().get();
        settings.findViewById(R.id.tv_tag_manager_entry).performClick();
        Intent manager = shadowOf(settings).getNextStartedActivity();
        assertEquals(TagManagerActivity.class.getName(), manager.getComponent().getClassName());
        // setup alone shows that the tag manager starts from this intent without error.
        Robolectric.buildActivity(TagManagerActivity.class, manager).setup();
    }

    // Sharing the app to a picked app records the shared flag, hides tv_share for good and
    // lifts the limit; closing the list of apps does none of that.
    @Test
    public void sharingTheAppLiftsTheSubjectLimit() throws Exception {
        // The host's part: an installed app that takes a shared text.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.ShareActivity");
        // One activity registered for text/plain ACTION_SEND makes the app list show exactly one
        // entry.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(notes);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(notes, filter);
        db().insertSubject("数学");
        db().insertSubject("语文");
        ImageListViewActivity a = start(DEFAULT, false);
        SharedPreferences config = a.getSharedPreferences("config", 0);

        click(a, R.id.tv_share);
        AlertDialog apps = dialog();
        assertTrue(apps.isShowing());
        assertEquals(1, apps.getListView().getCount());
        assertFalse(config.contains("shared"));
        // Cancelling the app list stores nothing and starts nothing, so tv_share stays visible.
        apps.cancel();
        idle();
        assertFalse(config.contains("shared"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_share).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());

        click(a, R.id.tv_share);
        // Picking the app sends the text straight to that app's component and stores shared as
        // true.
        shadowOf(dialog().getListView()).performItemClick(0);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(notes, send.getComponent());
        assertEquals("来自学霸相机", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(config.getBoolean("shared", false));
        assertEquals(View.GONE, a.findViewById(R.id.tv_share).getVisibility());

        // A new activity reads the stored flag, so tv_share stays hidden and a fourth subject is
        // accepted.
        ImageListViewActivity again = start(DEFAULT, true);
        assertEquals(View.GONE, again.findViewById(R.id.tv_share).getVisibility());
        addSubject(again, "英语");
        assertEquals(Arrays.asList(DEFAULT, "数学", "语文", "英语"), db().getSubjects());
    }

    // The pdf button writes the selected photos, one page each at a quarter of the camera's
    // picture size plus 200, a page whose photo is gone with its note only; a PDF that cannot be
    // written is reported.
    @Test
    public void pdfButtonWritesOnePagePerSelectedPhoto() throws Exception {
        addPhoto(DEFAULT, DAY1, "", "#");
        addPhoto(DEFAULT, DAY1 + 1000, "笔记", "#");
        File gone = addPhoto(DEFAULT, DAY1 + 2000, "", "#");
        // The pdf page size comes from the camera's picture size. The list is therefore started
        // from MainActivity's own intent, after its preview surface has been shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.showSurface(main.findViewById(R.id.sv_preview));
        main.findViewById(R.id.iv_pictures).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ImageListViewActivity a = Robolectric.buildActivity(ImageListViewActivity.class, intent).setup().get();
        idle();
        // The two cells selected are the newest photo (DAY1 + 2000, its file deleted later) and
        // the one with a note. The oldest photo is not selected.
        longPress(cell(a, 0, 0));
        tap(cell(a, 0, 1));
        click(a, R.id.pdf);

        File pdf = new File(Environment.getExternalStorageDirectory(), "XuebaCamera/pdf/test.pdf");
        assertTrue(pdf.exists());
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(content.startsWith("%PDF"));
        // The trailing space makes the count match page objects only, not '/Type /Pages'.
        assertEquals(2, content.split("/Type /Page ", -1).length - 1);
        // Both pages carry the same 480 by 470 MediaBox.
        assertEquals(2, content.split("/MediaBox \\[0 0 480 470\\]", -1).length - 1);
        assertNull(toast());
        assertTrue(gone.delete());
        // With the file gone, the photo still gets a page, holding only its note, so the count
        // stays at two.
        click(a, R.id.pdf);
        content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertEquals(2, content.split("/Type /Page ", -1).length - 1);
        // A directory at the pdf's path makes the write fail, and the failure is reported by a
        // toast.
        assertTrue(pdf.delete() && pdf.mkdir());
        click(a, R.id.pdf);
        assertEquals("PDF生成失败", toast());
    }

    // A tap on a cell opens ViewerActivity on that photo.
    @Test
    public void tappingACellOpensTheViewerOnThatPhoto() throws Exception {
        addPhoto(DEFAULT, DAY1, "", "#");
        File tapped = addPhoto(DEFAULT, DAY1 + 1000, "笔记", "试卷*重点");
        addPhoto(DEFAULT, DAY1 + 2000, "", "#");
        addPhoto(DEFAULT, DAY2, "", "#");
        ImageListViewActivity a = start(DEFAULT, false);
        // Cell (1, 1) is the second-newest DAY1 photo, DAY1 + 1000. In the newest-first list DAY2,
        // DAY1 + 2000, DAY1 + 1000, DAY1 it sits at index 2.
        cell(a, 1, 1).performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(DEFAULT, viewer.getStringExtra("Subject"));
        assertEquals(2, viewer.getIntExtra("Pos", -1));
        @SuppressWarnings("unchecked")
        List<PhotoData> photos = (List<PhotoData>) viewer.getSerializableExtra("list");
        // The viewer receives every photo of the subject in grid order, and Pos points into that
        // list.
        assertEquals(4, photos.size());
        PhotoData photo = photos.get(2);
        assertEquals(tapped.getPath(), photo.getUrl());
        assertEquals("笔记", photo.getNote());
        assertEquals("试卷*重点", photo.getTag());
        assertEquals(DEFAULT, photo.getSubject());
    }
}
