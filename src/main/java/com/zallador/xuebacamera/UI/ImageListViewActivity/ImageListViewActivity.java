/*
 * Shows one subject's photos as a grid whose rows group photos taken at the same time, with a side
 * drawer for switching, adding, renaming, deleting and drag-reordering subjects. Photo records
 * come from PhotoDBManager queries and pass through loadData into the shared list of ImageItemData
 * rows that ImageAdapter draws. Nearly every action writes to the database, then refills that same
 * list and calls notifyDataSetChanged. The fields menuState, viewMode, selectingState and
 * selectNumber together decide the toolbar icons and title. setMenuState stores the state and
 * invalidates the menu, so onPrepareOptionsMenu rewires the icons. Selection lives in each row's
 * isSelected array, which the tag, move, share, PDF and delete actions read.
 */
package com.zallador.xuebacamera.UI.ImageListViewActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.andexert.library.RippleView;
import com.mobeta.android.dslv.DragSortListView;
import com.zallador.xuebacamera.Database.PhotoDBManager;
import com.zallador.xuebacamera.Database.PhotoData;
import com.zallador.xuebacamera.ImageListView.ImageItemData;
import com.zallador.xuebacamera.ImageListView.ImageListView;
import com.zallador.xuebacamera.PDF.PDFCreator;
import com.zallador.xuebacamera.R;
import com.zallador.xuebacamera.UI.ConfigActivity.ConfigActivity;
import com.zallador.xuebacamera.UI.ConfigActivity.TagManagerActivity;
import com.zallador.xuebacamera.UI.CustomWidget.VibratorUtil;
import com.zallador.xuebacamera.UI.ImageViewerActivity.General;
import com.zallador.xuebacamera.UI.ImageViewerActivity.ImageViewerActivity;
import com.zallador.xuebacamera.UI.ImageViewerActivity.ViewerActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives check and tap callbacks from ImageAdapter, and receives a ShareSDK callback fired just
 * before content goes to a platform, which it uses to record that the app has been shared.
 */
public class ImageListViewActivity extends AppCompatActivity implements ImageAdapter.onImageViewItemClickListener, ShareContentCustomizeCallback {

    private PhotoDBManager database;
    private Toolbar mToolbar;
    private TextView mToolBarTitle;
    /**
     * Values used here are 0 normal browsing (search icon), 1 photos selected (cancel, delete,
     * more), 2 search results (cancel search), 3 drawer list in edit mode (cancel edit), and any
     * other value, 4 in practice, which hides all three icons while the drawer is open.
     */
    private int menuState = 0; // 菜单栏状态,0为初始状态，1为编辑状态
    private ImageListView listView;
    /**
     * The same list instance is handed to ImageAdapter in onCreate, so every refresh clears it and
     * adds new rows instead of assigning a new list; a new list would not be seen by the adapter.
     */
    private List<ImageItemData> list;
    private ImageAdapter adapter;
    /**
     * Maximum photos per grid row; loadData splits groups at this width and the adapter receives
     * the same value.
     */
    private int maxColumn = 4;
    private PopupWindow mPopupWindow;// 旋转框
    private RippleView mPopMenubutton1, mPopMenubutton2, mPopMenubutton3;  // 旋转框三个按钮
    private ImageView mMenuIcon1, mMenuIcon2, mMenuIcon3; // menu上三个图标
    private String subjectName; // 科目名
    private DrawerLayout mDrawerLayout;
    /**
     * This one instance backs SubjectListAdapter (for both drawer lists) and the auto-complete
     * adapters in the subject dialogs, so it is mutated in place and followed by
     * notifyDataSetChanged.
     */
    List<String> subjects;  // 存储所有科目
    private DragSortListView mDragListView;  // 拖动排序框
    private ListView mLeftMenu;  // 左侧抽屉
    private ActionBarDrawerToggle mDrawerToggle;
    private RippleView mButtonSort;  // 拖动排序按钮
    private RippleView mButtonSetting;   // 设置按钮
    private TextView mButtonAddSubject;  // 增加科目按钮
    private boolean isSortState = false; // 是否是拖动排序状态
    private boolean selectingState = false; // 是否是已选图片状态
    /**
     * Count of checked photos shown in the title as "N项"; it is reset to 0 whenever selection mode
     * ends.
     */
    private int selectNumber = 0;
    private Activity mActivity;
    /**
     * Lets the first onPostResume skip its reload, since onCreate has just loaded the same data.
     */
    private boolean isFirstEntered = true;
    private SubjectListAdapter subjectListAdapter;
    /**
     * Together with searchType, searchContent and isCurSubject, this lets onPostResume and the
     * delete dialog rerun the last search instead of showing the plain subject list.
     */
    private int viewMode = 0; // 这是查看模式，0为正常模式，1为搜索模式
    private int searchType = 0; // 搜索类型，0为按笔记搜索，1为按标签搜索
    private String searchContent;   // 搜索关键字内容
    /**
     * Kept as a field so the search dialog's checkbox opens in the state last chosen; it changes
     * as soon as the box is toggled, even if the dialog is then cancelled.
     */
    private boolean isCurSubject = true; // 默认为范围内搜索
    /**
     * True while the add-tag dialog shows the text editor and "+" button in place of the "click to
     * add" placeholder; system-tag taps use it to decide which of the two to put back.
     */
    private boolean isEditing = false;
    private TextView tvShare;

    /**
     * Drawer rows report which option was tapped; any id other than the rename item is treated as
     * delete, and position indexes the shared subjects list.
     */
    private SubjectListAdapter.OnListItemOptionClickListener onListItemOptionClickListener = new SubjectListAdapter.OnListItemOptionClickListener() {
        @Override
        public void onOptionClick(int id, int position) {
            if (id == R.id.tv_list_item_rename) {
                showRenameSubjectDialog(subjects.get(position));
            } else {
                showDeleteSubjectDialog(subjects.get(position));
            }
        }
    };

    /**
     * One handler serves the drawer's sort, settings and add-subject controls as well as the three
     * buttons inside the popup menu, dispatching on view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rv_button_sort:
                    // Both drawer lists use the same SubjectListAdapter, so sort mode only swaps
                    // which list is visible and changes the row icon; the item order is shared
                    // between them.
                    if (isSortState) {
                        mToolBarTitle.setText(subjectName);
                        mDragListView.setVisibility(View.GONE);
                        mLeftMenu.setVisibility(View.VISIBLE);
                        subjectListAdapter.setListItemIcon(R.drawable.enter);
                        isSortState = false;
                    } else {
                        mToolBarTitle.setText("排序");
                        subjectListAdapter.setListItemIcon(R.drawable.drag);
                        mLeftMenu.setVisibility(View.GONE);
                        mDragListView.setVisibility(View.VISIBLE);
                        isSortState = true;
                    }
                    break;
                case R.id.rv_button_setting:
                    // ConfigActivity may change subjects or photos; onPostResume reloads them when
                    // this activity comes back.
                    Intent intent = new Intent(ImageListViewActivity.this, ConfigActivity.class);
                    startActivity(intent);
                    ImageListViewActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                case R.id.tv_left_add_subject:
                    showAddSubjectDialog();
                    break;

                case R.id.rv_popmenu_button1:
                    showAddTagDialog();
                    break;

                case R.id.rv_popmenu_button2:
                    showChangeSubjectDialog();
                    break;

                case R.id.rv_popmenu_button3:
                    showShareImageDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs when a dragged subject is dropped; it updates the adapter and then rewrites the whole
     * subject table in the new order.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

        @Override

        public void drop(int from, int to) {
            // A drop on the starting row leaves the order unchanged, so nothing is rewritten.
            if (from != to) {
                String item = (String) subjectListAdapter.getItem(from);
                // Example with [A, B, C] dragged from 0 to 2: removing A leaves [B, C], and
                // inserting at 2 gives [B, C, A].
                subjectListAdapter.remove(from);
                subjectListAdapter.insert(item, to);
                // The table is emptied and refilled row by row, so the stored insertion order
                // matches the adapter order after the drag, B, C, A in the example above.
                database.deleteAllSubject();
                for (int i = 0; i < subjectListAdapter.getCount(); i++) {
                    database.insertSubject((String) subjectListAdapter.getItem(i));
                }
            }
        }
    };

    /**
     * Removes a subject from the adapter only; the database is not touched here.
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            subjectListAdapter.remove(which);
        }
    };

    /**
     * Refreshes the drawer and grid each time the activity returns from another screen, such as
     * the viewer or settings, where photos or subjects may have changed.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (isFirstEntered)
            isFirstEntered = false;
        else {
            // A reload rebuilds every row with no checks, which would discard a selection the
            // title is still counting, so nothing is refreshed while selecting.
            if (!selectingState) {
                subjects.clear();
                subjects.addAll(database.getSubjects());
                subjectListAdapter.notifyDataSetChanged();
                // In normal mode the current subject is simply reloaded; otherwise the last note
                // or tag search is rerun with the same scope.
                if (viewMode == 0) {
                    List<ImageItemData> tempData = loadData(database.getData(subjectName));
                    list.clear();
                    list.addAll(tempData);
                    adapter.notifyDataSetChanged();
                } else {
                    List<ImageItemData> tempData;
                    if (searchType == 0) {
                        tempData = loadData(database.searchNote(searchContent, subjectName, isCurSubject));
                    } else {
                        tempData = loadData(database.searchTag(searchContent, subjectName, isCurSubject));
                    }
                    // If the rerun search now finds nothing, for example because the matching
                    // photos were deleted elsewhere, the screen falls back to the full subject
                    // list and leaves search mode.
                    if (tempData.size() > 0) {
                        list.clear();
                        list.addAll(tempData);
                        adapter.notifyDataSetChanged();
                    } else {
                        tempData = loadData(database.getData(subjectName));
                        list.clear();
                        list.addAll(tempData);
                        adapter.notifyDataSetChanged();
                        setMenuState(0);
                        viewMode = 0;
                        mToolBarTitle.setText(subjectName);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics session tracking is paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tints the status and navigation bars with the toolbar background drawable.
        setContentView(R.layout.activity_photo);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintDrawable(getResources().getDrawable(R.drawable.background_toolbar));
        // One shared database manager, built from the application context, serves every query in
        // this activity.
        database = PhotoDBManager.getInstance(getApplicationContext());
        mActivity = this;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras with a "subject" string, since getExtras is
        // dereferenced directly.
        subjectName = bundle.getString("subject");
        // initUI must run before initDrawer, because the drawer setup uses the DrawerLayout, left
        // list and toolbar found here.
        initUI();   // 初始化界面控件
        initDrawer(); // 初始化抽屉
        viewMode = 0;
        mToolBarTitle.setText(subjectName);
        List<PhotoData> dataList = database.getData(subjectName);

        // 获取截图
        this.list = loadData(dataList);

        // The adapter keeps this.list itself, which is why later refreshes mutate the list in
        // place.
        this.adapter = new ImageAdapter(this, this.list, maxColumn, 80, this);
        adapter.setBottomSpaceHeight(30);
        // Inflating with listView as parent but attachToRoot false gives the header the list's
        // layout params without adding it as a child.
        View headerView = getLayoutInflater().inflate(R.layout.header, this.listView, false);
        listView.setAdapter(adapter);
        listView.setHeaderView(headerView);
        // A "mode" extra of 1 opens the drawer right away; any other value, or none, leaves it
        // closed.
        if (bundle.getInt("mode") == 1)
            mDrawerLayout.openDrawer(Gravity.LEFT);

        Button btnPDF = (Button) findViewById(R.id.pdf);
        btnPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects each checked photo, row by row, into PhotoData records for the current
                // subject.
                List<PhotoData> photoDatas = new ArrayList<>();
                for (ImageItemData itemData : list) {
                    for (int i = 0; i < itemData.imageCount; i++) {
                        if (itemData.isSelected[i]) {
                            PhotoData pd = new PhotoData(subjectName, itemData.getTime(i), itemData.getImageURL(i),
                                    itemData.getNote(i), itemData.getTag(i));
                            photoDatas.add(pd);
                        }
                    }
                }
                // Writes every checked photo into a file named "test.pdf" and shows a toast only
                // when generatePDF reports failure.
                if (!PDFCreator.generatePDF("test.pdf", photoDatas)) {
                    Toast.makeText(ImageListViewActivity.this, "PDF生成失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The PDF button is wired but hidden at once; INVISIBLE keeps its space in the layout.
        btnPDF.setVisibility(View.INVISIBLE);

        setShareLimit();
    }

    /**
     * 初始化界面控件
     */
    private void initUI() {
        this.mToolbar = (Toolbar) findViewById(R.id.tl_custom);    // 初始化toolbar
        this.mToolBarTitle = (TextView) findViewById(R.id.tv_toolbar_title); // 初始化toolbar标题
        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_left); // 初始化drawerlayout布局
        this.mLeftMenu = (ListView) findViewById(R.id.lv_left_menu);    // 初始化左侧listview
        this.mDragListView = (DragSortListView) findViewById(R.id.dslv_left); // 初始化左侧拖动排序栏
        this.mMenuIcon1 = (ImageView) findViewById(R.id.iv_toolbar_icon1);  // 初始化菜单图标1
        this.mMenuIcon2 = (ImageView) findViewById(R.id.iv_toolbar_icon2);  // 初始化菜单图标2
        this.mMenuIcon3 = (ImageView) findViewById(R.id.iv_toolbar_icon3);  // 初始化菜单图标3
        this.mButtonSort = (RippleView) findViewById(R.id.rv_button_sort);
        this.mButtonSetting = (RippleView) findViewById(R.id.rv_button_setting);
        this.mButtonAddSubject = (TextView) findViewById(R.id.tv_left_add_subject);
        this.mButtonSetting.setOnClickListener(this.clickListener);
        this.mButtonSort.setOnClickListener(this.clickListener);
        this.mButtonAddSubject.setOnClickListener(this.clickListener);
        // The toolbar becomes the support action bar, so its home button can act as the drawer
        // toggle set up in initDrawer.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.listView = (ImageListView) findViewById(R.id.imageListView);
        // The popup content has no parent at this point, so it is inflated without a root.
        View popupView = getLayoutInflater().inflate(R.layout.popup_menu, null);// 加载popupWindow布局
        this.mPopMenubutton1 = (RippleView) popupView.findViewById(R.id.rv_popmenu_button1);// 获取按键1
        this.mPopMenubutton2 = (RippleView) popupView.findViewById(R.id.rv_popmenu_button2);// 获取按键2
        this.mPopMenubutton3 = (RippleView) popupView.findViewById(R.id.rv_popmenu_button3);// 获取按键3
        this.mPopMenubutton1.setOnClickListener(this.clickListener);
        this.mPopMenubutton2.setOnClickListener(this.clickListener);
        this.mPopMenubutton3.setOnClickListener(this.clickListener);
        // The popup is 140 dp square and focusable, so it takes key and touch input while shown.
        this.mPopupWindow = new PopupWindow(popupView, General.DPtoPx(getApplicationContext(), 140),
                General.DPtoPx(getApplicationContext(), 140), true);
        this.mPopupWindow.setTouchable(true);
        this.mPopupWindow.setOutsideTouchable(true);
        // An empty BitmapDrawable gives the popup a background, which older platform versions need
        // before an outside touch will dismiss it.
        this.mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
    }

    /**
     * 初始化抽屉
     */
    private void initDrawer() {
        subjects = database.getSubjects();
        subjectListAdapter = new SubjectListAdapter(this, subjects, onListItemOptionClickListener);
        mLeftMenu.setAdapter(this.subjectListAdapter);

        // setup the list view's list item click listener
        mLeftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Tapping a subject loads its photos before updating subjectName, then resets
                // selection and search state, so the grid never shows the old subject's checks.
                List<ImageItemData> tempData = loadData(database.getData(subjects.get(position)));
                list.clear();
                list.addAll(tempData);
                adapter.notifyDataSetChanged();
                // Replays the list's layout animation so the new grid content animates in.
                listView.startLayoutAnimation();
                subjectName = subjects.get(position);
                viewMode = 0;
                mDrawerLayout.closeDrawers();
                selectingState = false;
                selectNumber = 0;
                setMenuState(0);
                mToolBarTitle.setText(subjects.get(position));
            }
        });

        // A long press puts drawer rows into edit mode with rename and delete options, with a 30
        // ms vibration, and switches the toolbar to the cancel-edit icon.
        mLeftMenu.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                subjectListAdapter.enterEditMode(true);
                VibratorUtil.Vibrate(mActivity, 30);
                setMenuState(3);
                return true;
            }
        });

        // set onDrop() listener
        mDragListView.setDropListener(onDrop);
        mDragListView.setAdapter(subjectListAdapter);
        mDragListView.setDragEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        this.mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                this.mDrawerLayout,         /* DrawerLayout object */
                this.mToolbar,
                R.string.open,  /* "open drawer" description for accessibility */
                R.string.close  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // While the drawer is open, menu state 4 falls into the default case, which hides
                // all toolbar icons.
                setMenuState(4);
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Closing the drawer always leaves sort and edit modes and shows the normal list
                // again, whatever state it was opened in.
                mLeftMenu.setVisibility(View.VISIBLE);
                subjectListAdapter.setListItemIcon(R.drawable.enter);
                isSortState = false;
                mDragListView.setVisibility(View.GONE);
                subjectListAdapter.enterEditMode(false);
                // Restores the toolbar for the grid underneath: a selection count takes priority,
                // otherwise the subject name or the search-results title.
                if (viewMode == 0) {
                    if (selectingState) {
                        setMenuState(1);
                        mToolBarTitle.setText(selectNumber + "项");
                    } else {
                        mToolBarTitle.setText(subjectName);
                        setMenuState(0);
                    }
                } else {
                    if (selectingState) {
                        setMenuState(1);
                        mToolBarTitle.setText(selectNumber + "项");
                    } else {
                        mToolBarTitle.setText("\"" + searchContent + "\"" + "的筛选结果");
                        setMenuState(2);
                    }
                }
            }
        };

        // Set the drawer toggle as the DrawerListener
        this.mDrawerToggle.syncState();
        this.mDrawerLayout.setDrawerListener(this.mDrawerToggle);
    }

    /**
     * The share prompt stays visible until the "shared" flag in the "config" preferences is true;
     * onShare sets that flag.
     */
    private void setShareLimit() {
        tvShare = (TextView) findViewById(R.id.tv_share);
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShare();
            }
        });
        SharedPreferences setting = getSharedPreferences("config", MODE_PRIVATE);
        boolean isShared = setting.getBoolean("shared", false);
        if (isShared == true) {
            tvShare.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first cancels a selection, then leaves search mode, then closes the drawer, and
        // finishes the activity only when none of these apply.
        if (selectingState) {
            cancelSelect();
        } else {
            if (viewMode == 1) {
                // Leaving search reloads the subject's full list and clears any check state the
                // adapter kept.
                viewMode = 0;
                List<ImageItemData> tempData = loadData(database.getData(subjectName));
                list.clear();
                list.addAll(tempData);
                selectingState = false;
                selectNumber = 0;
                adapter.setCheckState(false);
                adapter.notifyDataSetChanged();
                listView.startLayoutAnimation();
                setMenuState(0);
                mToolBarTitle.setText(subjectName);
            } else if (mDrawerLayout.isDrawerOpen(mDrawerLayout.getChildAt(1))) {
                mDrawerLayout.closeDrawers();
            } else {
                ImageListViewActivity.this.finish();
                // The closing animation is a counterpart of the zoomin/zoomout used when opening
                // other screens.
                ImageListViewActivity.this.overridePendingTransition(R.anim.zoomin_finish, R.anim.zoomout_finish);
            }
        }
    }

    /**
     * 按时间将数据分组为每行的数据
     *
     * @param pdList：数据库数据
     */
    public List<ImageItemData> loadData(List<PhotoData> pdList) {
        List<ImageItemData> data = new ArrayList<>();
        int count = 0;
        // Parallel per-row arrays; slot k of each describes the k-th photo in the row being built.
        String[] url = new String[maxColumn];
        String[] time = new String[maxColumn];
        String[] note = new String[maxColumn];
        String[] tag = new String[maxColumn];
        boolean[] isSelected = new boolean[maxColumn];
        for (int i = 0; i < pdList.size(); i++) {
            // count 0 means a new row has just begun, so the photo is placed in it without
            // comparing times.
            if (count == 0) {
                isSelected[count] = false;
                url[count] = pdList.get(i).getUrl();
                time[count] = pdList.get(i).getTime();
                note[count] = pdList.get(i).getNote();
                tag[count] = pdList.get(i).getTag();
                count++;
            } else if (count == maxColumn) {
                // The row's label time is taken from the previous record, the last photo placed in
                // the row.
                data.add(new ImageItemData(pdList.get(i - 1).getTime(), url, time, note,
                        maxColumn, isSelected, tag));
                url = new String[maxColumn];
                time = new String[maxColumn];
                note = new String[maxColumn];
                isSelected = new boolean[maxColumn];
                tag = new String[maxColumn];
                count = 0;
                isSelected[count] = false;
                url[count] = pdList.get(i).getUrl();
                time[count] = pdList.get(i).getTime();
                note[count] = pdList.get(i).getNote();
                tag[count] = pdList.get(i).getTag();
                count++;
            } else {
                // Same time as the previous record: the photo joins the current row.
                if (pdList.get(i).getTime().equals(pdList.get(i - 1).getTime())) {
                    isSelected[count] = false;
                    url[count] = pdList.get(i).getUrl();
                    time[count] = pdList.get(i).getTime();
                    note[count] = pdList.get(i).getNote();
                    tag[count] = pdList.get(i).getTag();
                    count++;
                } else {
                    // Time changed: the partial row is flushed with its real count; in the example
                    // "b" arrives with count 1, so [a] is emitted and "b" starts a new row.
                    data.add(new ImageItemData(pdList.get(i - 1).getTime(), url, time, note,
                            count, isSelected, tag));
                    url = new String[maxColumn];
                    time = new String[maxColumn];
                    note = new String[maxColumn];
                    isSelected = new boolean[maxColumn];
                    tag = new String[maxColumn];
                    count = 0;
                    isSelected[count] = false;
                    url[count] = pdList.get(i).getUrl();
                    time[count] = pdList.get(i).getTime();
                    note[count] = pdList.get(i).getNote();
                    tag[count] = pdList.get(i).getTag();
                    count++;
                }
            }
        }
        // The last row is still pending after the loop and is added here; when the input is empty
        // count stays 0 and nothing is added.
        if (count != 0) {
            data.add(new ImageItemData(pdList.get(pdList.size() - 1).getTime(), url, time, note,
                    count, isSelected, tag));
        }
        return data;
    }

    /**
     * Adapter callback when a photo's check changes; position is the row index and count is the
     * column within that row. The first check switches the toolbar into selection mode.
     */
    @Override
    public void onImageCheckChange(int position, int count, boolean state) {
        if (!selectingState) {
            selectingState = true;
            setMenuState(1);
        }

        // Each check adds one to selectNumber and each uncheck subtracts one, keeping the title
        // count in step with the flags.
        if (state) {
            list.get(position).isSelected[count] = true;
            selectNumber++;
            mToolBarTitle.setText(selectNumber + "项");
        } else {
            selectNumber--;
            mToolBarTitle.setText(selectNumber + "项");
            this.list.get(position).isSelected[count] = false;
            adapter.notifyDataSetChanged();
            // When the last check is removed, selection mode ends and the toolbar returns to the
            // subject view or the search-results view, depending on viewMode.
            if (selectNumber == 0) {
                adapter.setCheckState(false);
                adapter.notifyDataSetChanged();
                // 如果为正常模式
                if (viewMode == 0) {
                    setMenuState(0);
                    selectingState = false;
                    mToolBarTitle.setText(subjectName);
                    viewMode = 0;
                } else {
                    selectingState = false;
                    setMenuState(2);
                    mToolBarTitle.setText("\"" + searchContent + "\"" + "的筛选结果");
                }
            }
        }
    }

    /**
     * Opens the viewer with every photo currently displayed, flattened in grid order, starting at
     * the tapped one.
     */
    @Override
    public void onImageListViewItemClick(int position, int count) {
        Intent intent = new Intent(this, ViewerActivity.class);
        Bundle bundle = new Bundle();
        // The subject for each photo is looked up by URL, because search results can mix photos
        // from several subjects.
        List<PhotoData> urls = this.getImageUrlList(this.list);
        bundle.putSerializable("list", (Serializable) urls);
        bundle.putString("Subject", subjectName);
        // The start index is found by file name in the flattened list; for example, tapping the
        // second photo of the second row when the first row holds three photos gives index 4.
        bundle.putInt("Pos", this.getInitPosition(this.list.get(position).getImageURL(count), urls));
        intent.putExtras(bundle);
        this.startActivity(intent);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * Same bundle as onImageListViewItemClick, but targets ImageViewerActivity.
     */
    private void viewImage(int position, int count) {
        Intent intent = new Intent(this, ImageViewerActivity.class);
        Bundle bundle = new Bundle();
        List<PhotoData> urls = this.getImageUrlList(this.list);
        bundle.putSerializable("list", (Serializable) urls);
        bundle.putString("Subject", subjectName);
        bundle.putInt("Pos", this.getInitPosition(this.list.get(position).getImageURL(count), urls));
        intent.putExtras(bundle);
        this.startActivity(intent);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * Returns the index of the first entry whose file name, as extracted by
     * General.getNameFromPath, matches that of path, or 0 when none matches.
     */
    public int getInitPosition(String path, List<PhotoData> paths) {
        String name = General.getNameFromPath(path);
        int i;
        for (i = 0; i < paths.size(); i++) {
            if (name.equals(General.getNameFromPath(paths.get(i).getUrl()))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Flattens the rows in display order, row by row and then by column, so list indices match
     * what getInitPosition returns.
     */
    public List<PhotoData> getImageUrlList(List<ImageItemData> list) {
        List<PhotoData> urls = new ArrayList<>();
        for (ImageItemData data : list) {
            for (int i = 0; i < data.imageCount; i++) {
                urls.add(new PhotoData(
                                database.getSubjectbyUrl(data.getImageURL(i)),
                                data.getTime(i),
                                data.getImageURL(i),
                                data.getNote(i),
                                data.getTag(i))
                );
            }
        }
        return urls;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 20 is used when opening TagManagerActivity from the tag dialog; reopening
        // the dialog rereads the system tags the user may just have edited.
        if (requestCode == 20) {
            showAddTagDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_photo_menu, menu);

        return true;
    }

    /**
     * The toolbar actions are custom ImageViews rather than menu items, so the inflated menu is
     * cleared and the three icons are shown, hidden and given listeners according to menuState.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // 清空当前菜单栏
        menu.clear();
        switch (this.menuState) {
            case 0:
                mMenuIcon1.setVisibility(View.VISIBLE);
                mMenuIcon2.setVisibility(View.INVISIBLE);
                mMenuIcon3.setVisibility(View.INVISIBLE);
                mMenuIcon1.setImageResource(R.drawable.search);     //设置menu图标
                mMenuIcon1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSearchInfoDialog();
                    }
                });
                break;
            case 1:
                mMenuIcon1.setVisibility(View.VISIBLE);
                mMenuIcon2.setVisibility(View.VISIBLE);
                mMenuIcon3.setVisibility(View.VISIBLE);
                mMenuIcon1.setImageResource(R.drawable.cancel);     //设置menu图标
                mMenuIcon2.setImageResource(R.drawable.delete);     //设置menu图标
                mMenuIcon3.setImageResource(R.drawable.more);       //设置menu图标
                // One listener serves all three selection-mode icons, dispatching on view id:
                // cancel the selection, ask to delete, or open the popup menu.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.iv_toolbar_icon1:
                                cancelSelect();
                                break;

                            case R.id.iv_toolbar_icon2:
                                showDeletePhotoDialog();
                                break;

                            case R.id.iv_toolbar_icon3:
                                // The popup is dropped below the "more" icon, shifted 20 dp left
                                // and 3 dp up.
                                mPopupWindow.showAsDropDown(v, General.DPtoPx(getApplicationContext(), -20), General.DPtoPx(getApplicationContext(), -3));
                                break;
                            default:
                                break;
                        }
                    }
                };
                mMenuIcon1.setOnClickListener(listener);
                mMenuIcon2.setOnClickListener(listener);
                mMenuIcon3.setOnClickListener(listener);
                break;

            case 2:
                mMenuIcon1.setVisibility(View.VISIBLE);
                mMenuIcon2.setVisibility(View.INVISIBLE);
                mMenuIcon3.setVisibility(View.INVISIBLE);
                mMenuIcon1.setImageResource(R.drawable.cancel);     //设置menu图标
                mMenuIcon1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling a search reloads the current subject's full list and returns
                        // to normal mode.
                        List<ImageItemData> tempData = loadData(database.getData(subjectName));
                        list.clear();
                        list.addAll(tempData);
                        adapter.notifyDataSetChanged();
                        listView.startLayoutAnimation();
                        setMenuState(0);
                        mToolBarTitle.setText(subjectName);
                        viewMode = 0;
                    }
                });
                break;

            case 3:
                mMenuIcon1.setVisibility(View.VISIBLE);
                mMenuIcon2.setVisibility(View.INVISIBLE);
                mMenuIcon3.setVisibility(View.INVISIBLE);
                mMenuIcon1.setImageResource(R.drawable.cancel);     //设置menu图标
                mMenuIcon1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving drawer edit mode goes to state 4, not 0, because the drawer is
                        // still open and its icons should stay hidden.
                        subjectListAdapter.enterEditMode(false);
                        setMenuState(4);
                    }
                });
                break;

            default:
                mMenuIcon1.setVisibility(View.INVISIBLE);
                mMenuIcon2.setVisibility(View.INVISIBLE);
                mMenuIcon3.setVisibility(View.INVISIBLE);
                break;
        }
        return true;
    }

    /**
     * invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which is where
     * the icons are actually updated.
     */
    public void setMenuState(int menuState) {
        this.menuState = menuState;
        invalidateOptionsMenu();
    }

    /**
     * Clears every check flag and returns the toolbar to normal or search mode; selectNumber is
     * set to 0 at the end whatever the loop counted.
     */
    private void cancelSelect() {
        for (ImageItemData itemData : list) {
            for (int i = 0; i < itemData.imageCount; i++) {
                if (itemData.isSelected[i]) {
                    itemData.isSelected[i] = false;
                    selectNumber--;
                }
            }
        }
        adapter.setCheckState(false);
        adapter.notifyDataSetChanged();
        if (viewMode == 0) {
            setMenuState(0);
            selectingState = false;
            selectNumber = 0;
            mToolBarTitle.setText(subjectName);
            viewMode = 0;
        } else {
            selectingState = false;
            selectNumber = 0;
            setMenuState(2);
            mToolBarTitle.setText("\"" + searchContent + "\"" + "的筛选结果");
        }
    }

    public void showRenameSubjectDialog(final String oldSubjectName) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.dialog).create();// 获取对话框
        alertDialog.show();
        // Clearing these two flags after show lets the text field in an AlertDialog receive focus
        // and bring up the soft keyboard, which the next line keeps visible.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        Window window = alertDialog.getWindow(); // 得到对话框
        window.setContentView(R.layout.add_subject);
        Button bt_ok = (Button) window.findViewById(R.id.bt_ok);
        RelativeLayout bt_cancel = (RelativeLayout) window.findViewById(R.id.bt_cancel);
        TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
        tv_title.setText("重命名科目");
        final AutoCompleteTextView et_lable = (AutoCompleteTextView) window.findViewById(R.id.et_lable);
        // Suggests existing subject names while typing, using the shared subjects list.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, subjects);
        et_lable.setAdapter(arrayAdapter);
        et_lable.requestFocus();
        et_lable.setHint("请输入不多于5个字的科目名");
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        bt_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String newLable = et_lable.getText().toString();
                if (TextUtils.isEmpty(newLable)) {
                    Toast.makeText(ImageListViewActivity.this, "科目不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // A new name must be non-empty, at most 5 characters and different from every
                    // existing subject; otherwise a toast is shown and the dialog stays open.
                    if (newLable.length() <= 5) {
                        boolean isequal = false;
                        for (String string : subjects) {
                            if (newLable.equals(string)) {
                                isequal = true;
                                break;
                            }
                        }
                        if (isequal) {
                            Toast.makeText(ImageListViewActivity.this, "科目不能出现相同", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The old name is removed and the new one appended, so a renamed subject
                        // moves to the end of the drawer list.
                        subjects.remove(oldSubjectName);
                        subjects.add(newLable);
                        database.renameSubject(oldSubjectName, newLable);
                        // If the subject on screen was renamed, the view switches to the first
                        // subject in the list; that is the new name only when it is the only
                        // subject. For example, [A, B] renaming A to C gives [B, C] and shows B.
                        if (oldSubjectName.equals(subjectName))
                            subjectName = subjects.get(0);
                        mToolBarTitle.setText(subjectName);
                        subjectListAdapter.notifyDataSetChanged();
                        // The grid is reloaded for subjectName whether or not it changed.
                        List<ImageItemData> tempData = loadData(database.getData(subjectName));
                        list.clear();
                        list.addAll(tempData);
                        adapter.notifyDataSetChanged();
                        listView.startLayoutAnimation();
                        alertDialog.dismiss();
                    } else {
                        Toast.makeText(ImageListViewActivity.this, "科目最大长度为5", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        });
    }

    /**
     * 添加笔记Dialog
     */
    public void showAddNoteDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.dialog).create();// 获取对话框
        alertDialog.show();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.add_note);
        final EditText text = (EditText) window.findViewById(R.id.et_search);
        TextView remark = (TextView) window.findViewById(R.id.tv_title);
        remark.setText("添加笔记");
        text.setHint("请输入要添加的笔记");
        text.requestFocus();
        Button btOk = (Button) window.findViewById(R.id.btok_search);
        RelativeLayout btCancel = (RelativeLayout) window.findViewById(R.id.btcancel_search);
        btOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String remark = text.getText().toString();
                for (ImageItemData itemData : list) {
                    for (int i = 0; i < itemData.imageCount; i++) {
                        // Flags are cleared while the notes are written; the reload below would
                        // create unchecked rows in any case.
                        if (itemData.isSelected[i]) {
                            itemData.isSelected[i] = false;
                            selectNumber--;
                            database.addNote(subjectName, itemData.getImageURL(i), remark);
                        }
                    }
                }
                selectingState = false;
                List<ImageItemData> tempData = loadData(database.getData(subjectName));
                list.clear();
                list.addAll(tempData);
                adapter.notifyDataSetChanged();
                mDrawerLayout.closeDrawers();
                mToolBarTitle.setText(subjectName);
                setMenuState(0);
                alertDialog.dismiss();
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * 删除科目Dialog
     */
    public void showDeleteSubjectDialog(final String oldSubjectName) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.dialog).create();// 获取对话框
        alertDialog.show();
        Window window = alertDialog.getWindow(); // 得到对话框
        window.setContentView(R.layout.delete_subject);
        Button bt_ok = (Button) window.findViewById(R.id.bt_ok);
        RelativeLayout bt_cancel = (RelativeLayout) window.findViewById(R.id.bt_cancel);
        final TextView view = (TextView) window.findViewById(R.id.tv_title);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        bt_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                subjects.remove(oldSubjectName);
                database.deleteSubject(oldSubjectName);
                alertDialog.dismiss();
                // The subject list is never left empty: deleting the last one creates and selects
                // a default subject in both the database and the list.
                if (subjects.size() != 0)
                    subjectName = subjects.get(0);
                else {
                    database.insertSubject("默认科目");
                    subjectName = "默认科目";
                    subjects.add(subjectName);
                }
                subjectListAdapter.notifyDataSetChanged();
                mToolBarTitle.setText(subjectName);
                List<ImageItemData> tempData = loadData(database.getData(subjectName));
                list.clear();
                list.addAll(tempData);
                adapter.notifyDataSetChanged();
                listView.startLayoutAnimation();
            }
        });
    }

    // 使用ShareSDK
    private void showShare() {
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        oks.setShareContentCustomizeCallback(this);
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle(getString(R.string.app_name));
        // titleUrl是标题的网络链接
        oks.setTitleUrl("http://sharesdk.cn");
        // text是分享文本
        oks.setText("来自学霸相机");
        // imagePath是图片的本地路径
        for (ImageItemData itemData : list) {
            for (int i = 0; i < itemData.imageCount; i++) {
                if (itemData.isSelected[i]) {
                    itemData.isSelected[i] = false;
                    oks.setImagePath(itemData.getImageURL(i));
                }
            }
        }
        // url链接
        oks.setUrl("http://sharesdk.cn");
        // comment是我对这条分享的评论
        oks.setComment("学霸相机");
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl("http://sharesdk.cn");

        // 启动分享GUI
        oks.show(this);
    }

    /**
     * 分享图片Dialog
     */
    private void showShareImageDialog() {
        Intent share_intent = new Intent(Intent.ACTION_SEND_MULTIPLE); // 设置分享行为
        share_intent.setType("image/*"); // 设置分享内容的类型
        ArrayList<Uri> myList = new ArrayList<>();

        // Builds a file URI for each selected image for the multi-image share intent and clears
        // its flag. After the chooser starts, cancelSelect resets the selection UI to the active view.
        for (ImageItemData itemData : list) {
            for (int i = 0; i < itemData.imageCount; i++) {
                if (itemData.isSelected[i]) {
                    itemData.isSelected[i] = false;
                    File fileIn = new File(itemData.getImageURL(i));
                    Uri u = Uri.fromFile(fileIn);
                    myList.add(u);
                }
            }
        }

        // EXTRA_STREAM holds one file URI for each checked photo; with nothing checked the list is
        // empty.
        share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, myList);
        share_intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        share_intent.putExtra(Intent.EXTRA_TEXT, "学霸相机分享 ");
        share_intent.putExtra(Intent.EXTRA_TITLE, "学霸相机");
        // Wrapping the intent in a chooser makes the system show the app picker every time instead
        // of reusing a default target.
        share_intent = Intent.createChooser(share_intent, "分享到应用");
        startActivity(share_intent);
        // The popup is dismissed because share is one of its buttons.
        mPopupWindow.dismiss();
        cancelSelect();
    }

    /**
     * 改变图片属于的科目
     */
    public void showChangeSubjectDialog() {
        final AlertDialog alertDialogChange = new AlertDialog.Builder(
                this, R.style.dialog).create();// 获取对话框
        alertDialogChange.show();
        mPopupWindow.dismiss();

        Window windowChange = alertDialogChange.getWindow(); // 得到对话框
        windowChange.setContentView(R.layout.change_subject);
        final ListView lv_select = (ListView) windowChange.findViewById(R.id.lv_select_in_photos);
        RelativeLayout bt_cancel = (RelativeLayout) windowChange.findViewById(R.id.bt_cancel);

        // A fresh list from the database is used, so removing the current subject from it leaves
        // the drawer's subjects list untouched.
        final List<String> subjectList = database.getSubjects();
        subjectList.remove(subjectName);
        // With no other subject a placeholder row is shown, and tapping it only shows a toast.
        if (subjectList.size() == 0)
            subjectList.add("无其它科目");
        lv_select.setAdapter(new LableSelectAdapter(this, subjectList));
        lv_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (subjectList.get(position).equals("无其它科目")) {
                    Toast.makeText(ImageListViewActivity.this, "无其它科目", Toast.LENGTH_SHORT).show();
                } else {
                    final AlertDialog alertDialog = new AlertDialog.Builder(
                            ImageListViewActivity.this, R.style.dialog).create();// 获取对话框
                    alertDialog.show();
                    Window window = alertDialog.getWindow(); // 得到对话框
                    window.setContentView(R.layout.change_confirm);
                    Button bt_ok = (Button) window.findViewById(R.id.bt_ok);
                    RelativeLayout bt_cancel = (RelativeLayout) window.findViewById(R.id.bt_cancel);
                    TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
                    tv_title.setText("确认要将照片转移到" + subjectList.get(position) + "吗？");

                    bt_cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Cancelling the confirmation also closes the subject list and ends
                            // the selection; reloading gives rows with no checks.
                            List<ImageItemData> tempData = loadData(database.getData(subjectName));
                            list.clear();
                            list.addAll(tempData);
                            adapter.setCheckState(false);
                            adapter.notifyDataSetChanged();
                            listView.startLayoutAnimation();
                            subjectListAdapter.notifyDataSetChanged();
                            selectNumber = 0;
                            mToolBarTitle.setText(subjectName);
                            selectingState = false;
                            setMenuState(0);
                            alertDialogChange.dismiss();
                            alertDialog.dismiss();
                        }
                    });
                    bt_ok.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            alertDialogChange.dismiss();
                            String newSubject = subjectList.get(position);
                            for (ImageItemData itemData : list) {
                                for (int i = 0; i < itemData.imageCount; i++) {
                                    if (itemData.isSelected[i]) {
                                        // Each checked photo is reassigned by URL; reloading the
                                        // current subject then drops the moved photos from the
                                        // grid.
                                        database.moveDataToNewSubject(itemData.getImageURL(i), newSubject);
                                    }
                                }
                            }
                            List<ImageItemData> tempData = loadData(database.getData(subjectName));
                            list.clear();
                            list.addAll(tempData);
                            adapter.setCheckState(false);
                            adapter.notifyDataSetChanged();
                            listView.startLayoutAnimation();
                            subjectListAdapter.notifyDataSetChanged();
                            selectNumber = 0;
                            mToolBarTitle.setText(subjectName);
                            selectingState = false;
                            setMenuState(0);
                            alertDialog.dismiss();
                        }
                    });
                }
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel in the subject list ends the selection the same way, without moving
                // anything.
                List<ImageItemData> tempData = loadData(database.getData(subjectName));
                list.clear();
                list.addAll(tempData);
                adapter.setCheckState(false);
                adapter.notifyDataSetChanged();
                listView.startLayoutAnimation();
                subjectListAdapter.notifyDataSetChanged();
                selectNumber = 0;
                mToolBarTitle.setText(subjectName);
                selectingState = false;
                setMenuState(0);
                alertDialogChange.dismiss();
            }
        });
    }

    /**
     * 添加标签Dialog
     */
    public void showAddTagDialog() {

        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.dialog).create();// 获取对话框
        alertDialog.show();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The keyboard starts hidden because the text field is not shown until the placeholder is
        // tapped.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Window window = alertDialog.getWindow(); // 得到对话框
        window.setContentView(R.layout.add_tag);
        final FlowLayout flowLayout = (FlowLayout) window.findViewById(R.id.fl_tag);
        final FlowLayout flowLayoutBottom = (FlowLayout) window.findViewById(R.id.fl_systag);
        Button buttonOk = (Button) window.findViewById(R.id.bt_ok);
        RelativeLayout buttonCancel = (RelativeLayout) window.findViewById(R.id.bt_cancel);
        TextView buttonTagManager = (TextView) window.findViewById(R.id.tv_tag_manager);
        buttonTagManager.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ImageListViewActivity.this, TagManagerActivity.class);
                alertDialog.dismiss();
                // Code 20 brings the user back into a rebuilt tag dialog through onActivityResult.
                ImageListViewActivity.this.startActivityForResult(intent, 20);
                ImageListViewActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        sharedPreferences.edit();
        // System tags are stored as one "*"-separated string, with a built-in default when none
        // has been saved.
        String tagGet = sharedPreferences.getString("sysTag", "试卷*重点*例题*考点");
        // "*" is a regex metacharacter, so it is matched through a character class; "a*b" splits
        // into [a, b].
        String[] tagGets = tagGet.split("[*]");
        List<String> sysTag = new ArrayList<>();
        for (String str : tagGets) {
            sysTag.add(str);
        }
        // Tags chosen so far, in display order; index i here pairs with index i in tagViewState.
        final List<TextView> tagView = new ArrayList<>();
        final List<Boolean> tagViewState = new ArrayList<>();
        // The editor row pairs the text field with the "+" button; it swaps places with the "click
        // to add" placeholder in the flow layout.
        final LinearLayout addTagLayout = new LinearLayout(getApplicationContext());
        addTagLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addTagLayout.setOrientation(LinearLayout.HORIZONTAL);
        final EditText editText = new EditText(getApplicationContext());
        editText.setHint("标签");
        editText.setMinEms(2);
        editText.setTextSize(13);
        editText.setBackgroundResource(R.drawable.tag_normal_edit);
        editText.setHintTextColor(Color.parseColor("#b4b4b4"));
        editText.setTextColor(Color.parseColor("#000000"));
        TextView addButton = getAddTagButton();
        LinearLayout.LayoutParams addButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A negative 19 dp left margin pulls the 19 dp square "+" back over the right end of the
        // text field. The size is set on the same params object after setLayoutParams, and the
        // view still holds that object when it is laid out.
        addButtonLayoutParams.setMargins(General.DPtoPx(getApplicationContext(), -19), 0, 0, 0);
        addButton.setLayoutParams(addButtonLayoutParams);
        addButtonLayoutParams.width = General.DPtoPx(getApplicationContext(), 19);
        addButtonLayoutParams.height = General.DPtoPx(getApplicationContext(), 19);
        addButton.setGravity(Gravity.CENTER);
        addTagLayout.addView(editText);
        addTagLayout.addView(addButton);


        // The placeholder sits at the end of the chosen tags; tapping it replaces it with the
        // editor row.
        final TextView normalTag = getAddTagNormal();
        flowLayout.addView(normalTag);
        isEditing = false;
        normalTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flowLayout.removeView(normalTag);
                flowLayout.addView(addTagLayout);
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput is used to show the keyboard, since the dialog started with it
                // hidden.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                isEditing = true;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored, and a name equal to an existing tag's text clears the
                // field with a toast instead of adding it.
                String editTextContent = editText.getText().toString();
                if (editTextContent.equals("")) {
                    return;
                }
                for (TextView tag : tagView) {
                    String tempStr = tag.getText().toString();
                    if (tempStr.equals(editTextContent)) {
                        editText.setText("");
                        editText.requestFocus();
                        Toast.makeText(ImageListViewActivity.this, "标签重复", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // A new tag is added unmarked; the editor row is replaced by the placeholder
                // again, so the placeholder stays last.
                final TextView temp = getTag(editText.getText().toString());
                tagView.add(temp);
                tagViewState.add(false);
                temp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is looked up on every tap because earlier removals shift
                        // positions. The first tap marks the tag with " ×", and a second tap on
                        // the marked tag removes it.
                        int curIndex = tagView.indexOf(temp);
                        if (!tagViewState.get(curIndex)) {
                            temp.setText(temp.getText() + " ×");
                            temp.setBackgroundResource(R.drawable.tag_delete);
                            temp.setTextColor(Color.parseColor("#ffffff"));
                            tagViewState.set(curIndex, true);
                        } else {
                            flowLayout.removeView(temp);
                            tagView.remove(curIndex);
                            tagViewState.remove(curIndex);
                        }
                    }
                });
                flowLayout.addView(temp);
                flowLayout.removeView(addTagLayout);
                flowLayout.addView(normalTag);
                isEditing = false;
                editText.setText("");
                editText.requestFocus();
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled, so one press acts once. Enter adds the typed
                // tag with the same checks as the "+" button.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            String editTextContent = editText.getText().toString();
                            if (editTextContent.equals("")) {
                                return true;
                            }
                            for (TextView tag : tagView) {
                                String tempStr = tag.getText().toString();
                                if (tempStr.equals(editTextContent)) {
                                    editText.setText("");
                                    editText.requestFocus();
                                    Toast.makeText(ImageListViewActivity.this, "标签重复", Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                            }
                            final TextView temp = getTag(editText.getText().toString());
                            tagView.add(temp);
                            tagViewState.add(false);
                            temp.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int curIndex = tagView.indexOf(temp);
                                    if (!tagViewState.get(curIndex)) {
                                        temp.setText(temp.getText() + " ×");
                                        temp.setBackgroundResource(R.drawable.tag_delete);
                                        temp.setTextColor(Color.parseColor("#ffffff"));
                                        tagViewState.set(curIndex, true);
                                    } else {
                                        flowLayout.removeView(temp);
                                        tagView.remove(curIndex);
                                        tagViewState.remove(curIndex);
                                    }
                                }
                            });
                            flowLayout.addView(temp);
                            flowLayout.removeView(addTagLayout);
                            flowLayout.addView(normalTag);
                            isEditing = false;
                            editText.setText("");
                            editText.requestFocus();
                            return true;
                        case KeyEvent.KEYCODE_DEL:
                            // Delete acts on the last tag: a marked tag is removed; an unmarked
                            // one is marked only when the field is empty, so deleting typed
                            // characters does not touch tags.
                            int lastIndex = tagView.size() - 1;
                            if (lastIndex < 0) {
                                return false;
                            }
                            TextView prevTag = tagView.get(lastIndex);
                            if (tagViewState.get(lastIndex)) {
                                tagView.remove(prevTag);
                                tagViewState.remove(lastIndex);
                                flowLayout.removeView(prevTag);
                            } else {
                                if (editText.getText().toString().equals("")) {
                                    prevTag.setText(prevTag.getText() + " ×");
                                    prevTag.setBackgroundResource(R.drawable.tag_delete);
                                    prevTag.setTextColor(Color.parseColor("#ffffff"));
                                    tagViewState.set(lastIndex, true);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Returning false for Delete lets the field still delete its own characters.
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the text unmarks every tag, removing the " ×" suffix and restoring
                // the normal style, so a pending deletion is cancelled by typing.
                for (int i = 0; i < tagViewState.size(); i++) {
                    if (tagViewState.get(i)) {
                        TextView tmp = tagView.get(i);
                        tmp.setText(tmp.getText().toString().replace(" ×", ""));
                        tagViewState.set(i, false);
                        tmp.setBackgroundResource(R.drawable.tag_finish);
                        tmp.setTextColor(Color.parseColor("#66CDAA"));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping a system tag adds a copy to the chosen tags unless one with the same text is
        // already there.
        for (String str : sysTag) {
            final TextView textView = getSysTag(str);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (TextView tag : tagView) {
                        if (tag.getText().toString().equals(str)) {
                            Toast.makeText(ImageListViewActivity.this, "标签重复", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    final TextView temp = getTag(str);
                    tagView.add(temp);
                    tagViewState.add(false);
                    temp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int curIndex = tagView.indexOf(temp);
                            if (!tagViewState.get(curIndex)) {
                                temp.setText(temp.getText() + " ×");
                                temp.setBackgroundResource(R.drawable.tag_delete);
                                temp.setTextColor(Color.parseColor("#ffffff"));
                                tagViewState.set(curIndex, true);
                            } else {
                                flowLayout.removeView(temp);
                                tagView.remove(curIndex);
                                tagViewState.remove(curIndex);
                            }
                        }
                    });
                    flowLayout.addView(temp);
                    // If the editor row is open it is swapped back for the placeholder. Otherwise
                    // bringToFront moves the placeholder to the end of the flow layout's children,
                    // after the tag just added.
                    if (isEditing) {
                        flowLayout.removeView(addTagLayout);
                        flowLayout.addView(normalTag);
                        isEditing = false;
                    } else {
                        normalTag.bringToFront();
                    }
                    editText.setText("");
                    editText.requestFocus();
                }
            });
            flowLayoutBottom.addView(textView);
        }

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder sb = new StringBuilder();
                // Joins the tags in order with "*". A marked tag is still saved, after its
                // 2-character " ×" suffix is cut off: "B ×" becomes "B".
                for (int i = 0; i < tagView.size(); i++) {
                    if (!tagViewState.get(i)) {
                        sb.append(tagView.get(i).getText().toString());
                    } else {
                        String text = tagView.get(i).getText().toString();
                        text = text.substring(0, text.length() - 2);
                        sb.append(text);
                    }
                    if (i != tagView.size() - 1) {
                        sb.append("*");
                    }
                }
                // Text still in the field is saved as a last tag, so with tags A and B and pending
                // text C the result is "A*B*C".
                if (!editText.getText().toString().equals("")) {
                    if (!sb.toString().equals("")) {
                        sb.append("*" + editText.getText().toString());
                    } else {
                        sb.append(editText.getText().toString());
                    }
                }
                String tag = sb.toString();
                if (tag.equals("")) {
                    // "#" is written when no tag was chosen, so the stored tag is never an empty
                    // string.
                    tag = "#";
                }
                // The same tag string is written to each checked photo in the current subject, and
                // the flags are cleared as they are read.
                for (ImageItemData itemData : list) {
                    for (int i = 0; i < itemData.imageCount; i++) {
                        if (itemData.isSelected[i]) {
                            itemData.isSelected[i] = false;
                            selectNumber--;
                            database.addTag(subjectName, itemData.getImageURL(i), tag);
                        }
                    }
                }
                // Afterwards the current subject is reloaded and the screen returns to normal
                // mode, leaving any search that was active.
                selectingState = false;
                selectNumber = 0;
                List<ImageItemData> tempData = loadData(database.getData(subjectName));
                list.clear();
                list.addAll(tempData);
                adapter.setCheckState(false);
                adapter.notifyDataSetChanged();
                listView.startLayoutAnimation();
                mDrawerLayout.closeDrawers();
                mToolBarTitle.setText(subjectName);
                setMenuState(0);
                viewMode = 0;
                mPopupWindow.dismiss();
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Placeholder shown at the end of the chosen tags; tapping it opens the editor row.
     */
    private TextView getAddTagNormal() {
        TextView editText = new TextView(getApplicationContext());
        editText.setTextSize(13);
        editText.setBackgroundResource(R.drawable.tag_normal);
        editText.setTextColor(Color.parseColor("#b4b4b4"));
        editText.setText("点击添加");
        return editText;
    }

    /**
     * The "+" control placed beside the tag text field.
     */
    private TextView getAddTagButton() {
        TextView editText = new TextView(getApplicationContext());
        editText.setTextSize(13);
        editText.setBackgroundResource(R.drawable.back_add_tag);
        editText.setTextColor(Color.parseColor("#0198B7"));
        editText.setText("+");
        return editText;
    }

    /**
     * A chosen tag as first added, before it is marked for deletion or restyled after a text
     * change.
     */
    private TextView getTag(String tag) {
        TextView editText = new TextView(getApplicationContext());
        editText.setTextSize(13);
        editText.setBackgroundResource(R.drawable.tag_prepare);
        editText.setTextColor(Color.parseColor("#0198B7"));
        editText.setText(tag);
        return editText;
    }

    /**
     * A system tag offered for tapping in the tag and search dialogs.
     */
    private TextView getSysTag(String tag) {
        TextView editText = new TextView(getApplicationContext());
        editText.setTextSize(13);
        editText.setBackgroundResource(R.drawable.tag_finish);
        editText.setTextColor(Color.parseColor("#BEBEBE"));
        editText.setText(tag);
        return editText;
    }

    /**
     * Adds a subject after the same checks as rename: non-empty, at most 5 characters and not a
     * duplicate. A duplicate name just closes the dialog with a toast.
     */
    private void showAddSubjectDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.dialog).create();// 获取对话框
        alertDialog.show();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        Window window = alertDialog.getWindow(); // 得到对话框
        window.setContentView(R.layout.add_subject);
        Button bt_ok = (Button) window.findViewById(R.id.bt_ok);
        RelativeLayout bt_cancel = (RelativeLayout) window.findViewById(R.id.bt_cancel);
        final AutoCompleteTextView et_lable = (AutoCompleteTextView) window.findViewById(R.id.et_lable);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, subjects);
        et_lable.setAdapter(arrayAdapter);
        et_lable.requestFocus();
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        bt_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences setting = getSharedPreferences("config", MODE_PRIVATE);
                // The "shared" preference, set in onShare, decides whether more than three
                // subjects are allowed.
                boolean isShared = setting.getBoolean("shared", false);
                String newLable = et_lable.getText().toString();
                if (TextUtils.isEmpty(newLable)) {
                    Toast.makeText(ImageListViewActivity.this, "科目不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (newLable.length() <= 5) {
                        boolean isequal = false;
                        for (String string : subjects) {
                            if (newLable.equals(string)) {
                                isequal = true;
                                break;
                            }
                        }
                        if (isequal) {
                            Toast.makeText(ImageListViewActivity.this, "已存在相同科目", Toast.LENGTH_SHORT).show();
                            subjects.indexOf(newLable);
                            alertDialog.dismiss();
                            return;
                        }
                        // With exactly three subjects and the app never shared, the addition is
                        // refused.
                        if (subjects.size() == 3) {
                            if (isShared == false) {
                                Toast.makeText(ImageListViewActivity.this, "分享应用才能解除科目限制哦！", Toast.LENGTH_SHORT).show();
                                alertDialog.dismiss();
                                return;
                            }
                        }
                        // The new subject is appended to the end of both the list and the table;
                        // the subject on screen does not change.
                        subjects.add(newLable);
                        subjectListAdapter.notifyDataSetChanged();
                        database.insertSubject(newLable);
                        alertDialog.dismiss();
                    } else {
                        Toast.makeText(ImageListViewActivity.this, "科目最大长度为5", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        });
    }

    /**
     * 搜索信息
     */
    public void showSearchInfoDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.dialog).create();// 获取对话框
        alertDialog.show();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.search_info);
        final EditText textSearch = (EditText) window.findViewById(R.id.et_search);
        TextView titleSearch = (TextView) window.findViewById(R.id.tv_title);
        RadioGroup radioGroup = (RadioGroup) window.findViewById(R.id.rg_choice);
        final FlowLayout flowLayout = (FlowLayout) window.findViewById(R.id.fl_tag);
        final RelativeLayout relativeLayout = (RelativeLayout) window.findViewById(R.id.rl_tag);
        titleSearch.setText("条件筛选");
        textSearch.setHint("请输入关键字");
        textSearch.requestFocus();
        Button btOkSearch = (Button) window.findViewById(R.id.bt_ok);
        RelativeLayout btCancelSearch = (RelativeLayout) window.findViewById(R.id.btcancel_search);
        RadioButton rbRemark = (RadioButton) window.findViewById(R.id.rb_remark);
        CheckBox cbCurSubject = (CheckBox) window.findViewById(R.id.cb_subject);
        // The checkbox starts from the last choice and writes isCurSubject as soon as it is
        // toggled, even if the dialog is then cancelled.
        cbCurSubject.setChecked(isCurSubject);
        SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        sharedPreferences.edit();
        String tagGet = sharedPreferences.getString("sysTag", "试卷*重点*例题*考点");
        String[] tagGets = tagGet.split("[*]");
        List<String> sysTag = new ArrayList<>();
        for (String str : tagGets) {
            sysTag.add(str);
        }
        for (String str : sysTag) {
            final TextView textView = getSysTag(str);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Appends the tag text to whatever is already typed and moves the cursor to
                    // the end.
                    textSearch.setText(textSearch.getText() + textView.getText().toString());
                    textSearch.setSelection(textSearch.getText().length());
                }
            });
            flowLayout.addView(textView);
        }
        cbCurSubject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCurSubject = isChecked;
            }
        });
        btOkSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty query is refused. Otherwise the query, the search type and viewMode 1
                // are stored so onPostResume and the delete dialog can rerun it.
                String remark = textSearch.getText().toString();
                if (remark.equals("")) {
                    Toast.makeText(ImageListViewActivity.this, "筛选不能为空", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    searchContent = remark;
                    // The note radio button picks searchNote; any other choice uses searchTag,
                    // with the same query and scope.
                    if (rbRemark.isChecked()) {
                        searchType = 0;
                        List<ImageItemData> tempData = loadData(database.searchNote(searchContent, subjectName,
                                isCurSubject));
                        list.clear();
                        list.addAll(tempData);
                        adapter.notifyDataSetChanged();
                        listView.startLayoutAnimation();
                        mDrawerLayout.closeDrawers();
                        viewMode = 1;
                        searchContent = remark;
                        // Unlike a rerun in onPostResume, a first search that finds nothing still
                        // enters search mode and shows an empty grid.
                        mToolBarTitle.setText("\"" + searchContent + "\"" + "的筛选结果");
                        setMenuState(2);
                        alertDialog.dismiss();
                    } else {
                        searchType = 1;
                        List<ImageItemData> tempData = loadData(database.searchTag(searchContent, subjectName,
                                isCurSubject));
                        list.clear();
                        list.addAll(tempData);
                        adapter.notifyDataSetChanged();
                        listView.startLayoutAnimation();
                        mDrawerLayout.closeDrawers();
                        viewMode = 1;
                        searchContent = remark;
                        mToolBarTitle.setText("\"" + searchContent + "\"" + "的筛选结果");
                        setMenuState(2);
                        alertDialog.dismiss();
                    }
                }

            }
        });
        // The system-tag panel is shown only for tag searches.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_remark) {
                    relativeLayout.setVisibility(View.GONE);
                } else {
                    relativeLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        btCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

            }
        });
    }

    /**
     * 删除图片Dialog
     */
    public void showDeletePhotoDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.dialog).create();// 获取对话框
        alertDialog.show();
        Window window = alertDialog.getWindow(); // 得到对话框

        window.setContentView(R.layout.delete_subject);

        Button bt_ok = (Button) window.findViewById(R.id.bt_ok);
        RelativeLayout bt_cancel = (RelativeLayout) window.findViewById(R.id.bt_cancel);
        TextView view = (TextView) (window.findViewById(R.id.tv_title));
        view.setText("要删除所选内容吗？");

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        bt_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (ImageItemData itemData : list) {
                    for (int i = 0; i < itemData.imageCount; i++) {
                        if (itemData.isSelected[i])
                            database.deleteData(itemData.getImageURL(i));
                    }
                }

                // In normal mode the current subject is reloaded and the selection ends.
                if (viewMode == 0) {
                    List<ImageItemData> tempData = loadData(database.getData(subjectName));
                    list.clear();
                    list.addAll(tempData);
                    adapter.setCheckState(false);
                    adapter.notifyDataSetChanged();
                    selectNumber = 0;
                    mToolBarTitle.setText(subjectName);
                    selectingState = false;
                    setMenuState(0);
                } else {
                    List<ImageItemData> tempData;
                    if (searchType == 0) {
                        tempData = loadData(database.searchNote(searchContent, subjectName, isCurSubject));
                    } else {
                        tempData = loadData(database.searchTag(searchContent, subjectName, isCurSubject));
                    }
                    // In search mode the search is rerun; if nothing matches any more, the screen
                    // drops back to the subject list in normal mode.
                    if (tempData.size() > 0) {
                        list.clear();
                        list.addAll(tempData);
                        selectingState = false;
                        selectNumber = 0;
                        adapter.setCheckState(false);
                        adapter.notifyDataSetChanged();
                        setMenuState(2);
                        mToolBarTitle.setText("\"" + searchContent + "\"" + "的筛选结果");
                    } else {
                        tempData = loadData(database.getData(subjectName));
                        list.clear();
                        selectingState = false;
                        selectNumber = 0;
                        list.addAll(tempData);
                        adapter.setCheckState(false);
                        adapter.notifyDataSetChanged();
                        setMenuState(0);
                        viewMode = 0;
                        mToolBarTitle.setText(subjectName);
                    }
                }
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Converts dp to pixels using the display density, truncated to int: 19 dp at density 2.0
     * gives 38 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * ShareSDK calls this before content goes to the chosen platform; the share parameters are
     * left unchanged.
     */
    @Override
    public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
        SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // commit writes the flag at once. From then on setShareLimit hides the share prompt and
        // showAddSubjectDialog stops enforcing the three-subject limit.
        sharedPreferencesEditor.putBoolean("shared", true);
        sharedPreferencesEditor.commit();
        // The prompt is hidden at once as well, without waiting for the activity to restart.
        tvShare.setVisibility(View.GONE);
    }
}
